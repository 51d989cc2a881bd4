/*
 * Stand-in for androidx.appcompat.app.AppCompatDelegate (AndroidX AppCompat, not served here).
 * Only the default night mode is kept; following the system is what the framework does by itself.
 */
package androidx.appcompat.app;

public class AppCompatDelegate {

    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;

    private static int defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM;

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }
}

/*
 * Stand-in for androidx.appcompat.app.AppCompatDelegate (AndroidX AppCompat, not served here).
 * Only the default night mode is kept: the app uses a framework theme, which has no AppCompat night mode to set.
 */
package androidx.appcompat.app;

public class AppCompatDelegate {

    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;

    private static int defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM;

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }
}

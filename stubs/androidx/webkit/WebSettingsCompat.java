/*
 * Stand-in for androidx.webkit.WebSettingsCompat (AndroidX WebKit, not served here).
 * Hands on to the framework's WebSettings.
 */
package androidx.webkit;

import android.webkit.WebSettings;

public class WebSettingsCompat {

    public static final int FORCE_DARK_OFF = WebSettings.FORCE_DARK_OFF;

    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        settings.setForceDark(forceDarkMode);
    }
}

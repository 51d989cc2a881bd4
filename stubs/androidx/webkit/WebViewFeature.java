/*
 * Stand-in for androidx.webkit.WebViewFeature (AndroidX WebKit, not served here).
 * FORCE_DARK is the framework's WebSettings.setForceDark, there since Android 10.
 */
package androidx.webkit;

import android.os.Build;

public class WebViewFeature {

    public static final String FORCE_DARK = "FORCE_DARK";

    public static boolean isFeatureSupported(String feature) {
        return FORCE_DARK.equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}

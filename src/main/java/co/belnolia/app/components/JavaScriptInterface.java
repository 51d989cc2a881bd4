/*
 * Bridge object whose @JavascriptInterface methods are callable from JavaScript in a WebView. Most
 * calls are forwarded to the WebviewActivity held in the public activity field, which must be
 * assigned before any call. WebView invokes these methods on a background thread rather than the
 * UI thread, which is why vibrate posts its work with runOnUiThread. Besides forwarding, it opens
 * web links and mail drafts and vibrates the device.
 */
package co.belnolia.app.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

import co.belnolia.app.WebviewActivity;

public class JavaScriptInterface {
    /**
     * Null until assigned; every method except notifyReady dereferences it.
     */
    public WebviewActivity activity;

    @JavascriptInterface
    public void reportReadyState() {
        activity.reportReadyState();
    }

    @JavascriptInterface
    public void exit() {
        // Closes the activity and also removes its task from the recent tasks list.
        activity.finishAndRemoveTask();
    }

    @JavascriptInterface
    public void vibrate(final int ms) {
        // Posted to the UI thread because bridge calls arrive on a WebView thread; ms is widened
        // to long for Vibrator.vibrate.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Vibrator) (activity.getSystemService(Context.VIBRATOR_SERVICE))).vibrate(ms);
            }
        });
    }

    @JavascriptInterface
    public boolean writeToStorage(String key, String value) {
        return activity.writeToStorage(key, value);
    }

    @JavascriptInterface
    public String readFromStorage(String key) {
        return activity.readFromStorage(key);
    }

    @JavascriptInterface
    public void deleteFromStorage(String key) {
        activity.deleteFromStorage(key);
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        // The "http" prefix also matches https URLs; any scheme other than these two is silently
        // ignored.
        if (url.startsWith("http")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } else if (url.startsWith("mailto:")) {
            // A mailto: link becomes a plain-text send intent with the rest as the single
            // recipient, e.g. mailto:X gives recipient X; replace removes every occurrence of
            // mailto:, not only the prefix.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
            activity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void notifyCourseOpened(String slug) {
        activity.notifyCourseOpened(slug);
    }

    @JavascriptInterface
    public void notifyCourseClosed() {
        activity.notifyCourseClosed();
    }

    @JavascriptInterface
    public void notifySameCourseOpenedAgain(String slug) {
        activity.notifySameCourseOpenedAgain(slug);
    }

    /**
     * Does nothing; the page can call it without any native effect.
     */
    @JavascriptInterface
    public void notifyReady() {
    }

    @JavascriptInterface
    public void openPresentationInStore() {
        activity.openPlayStore();
    }


    @JavascriptInterface
    public void triggerNativeShareWindow(String shareText) {
        activity.triggerNativeShareWindow(shareText);
    }

    @JavascriptInterface
    public void triggerPurchaseFlow(String billingPeriod) {
        activity.triggerPurchaseFlow(billingPeriod);
    }

    @JavascriptInterface
    public void readAvailableSubscriptions() {
        activity.readAvailableSubscriptions();
    }

    @JavascriptInterface
    public boolean hasMicrophonePermission() {
        return activity.hasMicrophonePermission();
    }

    @JavascriptInterface
    public void requestMicrophonePermission() {
        activity.requestMicrophonePermission();
    }

    @JavascriptInterface
    public void startRecording() {
        activity.startRecording();
    }

    @JavascriptInterface
    public void stopRecording() {
        activity.stopRecording();
    }
}

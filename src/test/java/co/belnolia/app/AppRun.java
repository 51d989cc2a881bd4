package co.belnolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import co.belnolia.app.components.JavaScriptInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the app as its launcher does and reads what the page was given. */
final class AppRun {

    final ActivityController<WebviewActivity> controller;
    final WebviewActivity activity;
    final WebView webview;

    private AppRun(ActivityController<WebviewActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webview = activity.findViewById(R.id.webview);
    }

    /** The splash, then the WebviewActivity it starts 2 s later, with the page loaded. */
    static AppRun start() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        AppRun run = new AppRun(Robolectric.buildActivity(WebviewActivity.class, next).setup());
        ShadowLooper.idleMainLooper();
        return run;
    }

    /** The bridge the page calls as window.android. */
    JavaScriptInterface android() {
        return (JavaScriptInterface) shadowOf(webview).getJavascriptInterface("android");
    }

    String page() {
        return shadowOf(webview).getLastLoadDataWithBaseURL().data;
    }

    /** Each javascript: call the native side made, without its prefix. */
    List<String> scripts() {
        ShadowLooper.idleMainLooper();
        List<String> scripts = new ArrayList<>();
        for (String url : ((RecordingWebView) Shadow.extract(webview)).loadedUrls) {
            if (url.startsWith("javascript:")) scripts.add(url.substring("javascript:".length()));
        }
        return scripts;
    }
}

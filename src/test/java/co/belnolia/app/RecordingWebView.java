package co.belnolia.app;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL the WebView is given, so a test can read each javascript: call in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadedUrls.add(url);
        super.loadUrl(url);
    }
}

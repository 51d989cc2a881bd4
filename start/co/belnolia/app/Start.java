/*
 * Launches the app from the package's launch intent, as the launcher does, without naming any
 * activity class. It builds the launcher activity, moves the main looper on two seconds so the
 * delayed start happens, then builds whichever activity was started, with that intent. Finally it
 * prints the HTML the WebView was given.
 */
package co.belnolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its launcher would and prints the page that the WebView was given.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // Both activity classes come from the intents' component names, so nothing here changes
        // when the app's activities are renamed.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity app = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        WebView webview = app.findViewById(R.id.webview);
        System.out.println(shadowOf(webview).getLastLoadDataWithBaseURL().data);
    }
}

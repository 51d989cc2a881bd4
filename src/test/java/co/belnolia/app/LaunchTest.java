/*
 * Launches the splash MainActivity under Robolectric and checks its start-up work: the stored
 * version pair, the framework copied into app storage, the notification channel, and
 * WebviewActivity started two seconds later in a new, cleared task. Each test calls launch() more
 * than once against the same app storage, to show when the copy is done again.
 */
package co.belnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File page = new File(context.getFilesDir(), "framework/app.html");

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String versionDiff() {
        // A JSON pair of the previous and current version names. On a first launch the previous
        // one is the text "null".
        return context.getSharedPreferences("RW_FILE_NAME", 0).getString("liglo::versionDiff", null);
    }

    @Test
    public void launchStoresVersionCopiesFrameworkMakesChannelAndStartsWebviewAfterTwoSeconds() {
        MainActivity splash = launch();

        assertEquals("[\"null\", \"4.2\"]", versionDiff());
        assertTrue(page.isFile());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("DEFAULT"));

        assertNull(shadowOf(splash).getNextStartedActivity());
        // Nothing is started until the main looper has run two seconds of delayed work.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void frameworkIsCopiedAgainOnlyAfterAnUpdateOrWhenMissing() throws Exception {
        launch();
        // Overwriting the page shows whether a later launch copies again.
        Files.writeString(page.toPath(), "kept");

        launch();
        assertEquals("[\"4.2\", \"4.2\"]", versionDiff());
        assertEquals("kept", Files.readString(page.toPath()));

        // An older saved version makes the next launch count as an update, so the copy replaces
        // "kept" with the packaged page, which still holds its [[Platform]] placeholder.
        context.getSharedPreferences("RW_FILE_NAME", 0).edit().putString("LAST_SAVED_VERSION_NAME", "4.1").commit();
        launch();
        assertEquals("[\"4.1\", \"4.2\"]", versionDiff());
        assertTrue(Files.readString(page.toPath()).contains("[[Platform]]"));

        // With the file and its folder gone, the copy is made again even though the version is
        // unchanged.
        page.delete();
        page.getParentFile().delete();
        launch();
        assertTrue(page.isFile());
    }

    @Test
    public void aCopyThatFailsPartwayIsDoneAgainOnTheNextLaunch() throws Exception {
        launch();
        context.getSharedPreferences("RW_FILE_NAME", 0).edit().putString("LAST_SAVED_VERSION_NAME", "4.1").commit();
        page.delete();
        page.mkdir(); // app.html can't be written over a folder
        // This launch is an update from 4.1 to 4.2, but its copy fails on the folder in the way.
        launch();

        // With the folder gone, the next launch copies again although the version is now current,
        // so a failed copy was not counted as done. After that good copy, "kept" is left alone.
        page.delete();
        launch();
        assertTrue(page.isFile());
        Files.writeString(page.toPath(), "kept");
        launch();
        assertEquals("kept", Files.readString(page.toPath()));
    }
}

/*
 * Starts the app with given stored settings and checks the HTML handed to the WebView: each
 * [[...]] placeholder filled from the device, the settings and the last course, and the base URL
 * set to the copied framework folder. Settings go into the preferences file the app reads, before
 * AppRun.start.
 */
package co.belnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void storeSettings(String settings) {
        context.getSharedPreferences("RW_FILE_NAME", 0).edit().putString("liglo::settings", settings).commit();
    }

    @Test
    public void pageIsLoadedWithEveryPlaceholderReplaced() {
        storeSettings("{\"UIMode\": \"darkMode\"}");
        AppRun run = AppRun.start();

        String page = run.page();
        // No "[[" left means every placeholder was filled. The page text is used as the failure
        // message.
        assertFalse(page, page.contains("[["));
        assertTrue(page.contains("platform: \"android\""));
        assertTrue(page.contains("language: \"en\""));
        assertTrue(page.contains("deviceModel: \"Robolectric\""));
        assertTrue(page.matches(".*topWindowInset: \\d+,.*"));
        // The system mode is light here while the stored setting asks for dark, so the two
        // placeholders are filled separately.
        assertTrue(page.contains("systemUIMode: \"lightMode\""));
        assertTrue(page.contains("UIMode: \"darkMode\""));
        assertTrue(page.contains("requestedCourseSlug: null"));
        assertEquals("file:///" + context.getFilesDir() + "/framework/",
                shadowOf(run.webview).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    @Config(qualifiers = "night")
    public void uiModeFallsBackToTheSystemModeOnAnUnknownValueOrBrokenSettings() {
        // The night qualifier makes the system dark, so an unknown mode and settings that do not
        // parse both fall back to it.
        storeSettings("{\"UIMode\": \"sepia\"}");
        assertTrue(AppRun.start().page().contains("UIMode: \"darkMode\""));

        storeSettings("not json");
        assertTrue(AppRun.start().page().contains("UIMode: \"darkMode\""));
    }

    @Test
    public void theLastOpenedCourseIsResumedOnTheNextStart() {
        // The quotes in the slug come back escaped inside the JS string, and each later start
        // reads what the run before it stored.
        AppRun.start().android().notifyCourseOpened("spanish-\"101\"");
        assertTrue(AppRun.start().page().contains("requestedCourseSlug: \"spanish-\\\"101\\\"\""));

        // Closing clears the stored course, so the page gets null.
        AppRun.start().android().notifyCourseClosed();
        assertTrue(AppRun.start().page().contains("requestedCourseSlug: null"));

        AppRun.start().android().notifySameCourseOpenedAgain("french");
        assertTrue(AppRun.start().page().contains("requestedCourseSlug: \"french\""));
    }
}

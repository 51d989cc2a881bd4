/*
 * Calls each bridge method the page reaches as window.android on a started app and checks the
 * effect through Robolectric's shadows: the intents started, the permission asked for, the
 * vibrator time, the toasts, and the javascript: calls sent back. JUnit makes a new instance for
 * each test method, and the fields are set at construction, so every test gets a freshly started
 * app. run.scripts() drains the main looper before reading, so calls the app posted are counted.
 */
package co.belnolia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import co.belnolia.app.components.JavaScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private final AppRun run = AppRun.start();
    private final WebviewActivity activity = run.activity;
    private final JavaScriptInterface bridge = run.android();

    /**
     * An empty list makes get(-1) throw, which fails the test.
     */
    private String last(List<String> scripts) {
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void onlineStateReachesThePageOnceItIsReady() {
        // Before the page reports ready, a connectivity change sends it no script.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(List.of(), run.scripts());

        bridge.reportReadyState();
        // Once ready, the page gets one call with true. The guard in the script skips the call
        // when the page has no setIsOnline.
        assertEquals(List.of("window.setIsOnline && window.setIsOnline(true)"), run.scripts());

        // A null active network is what NetworkReceiver reads as offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("window.setIsOnline && window.setIsOnline(false)", last(run.scripts()));
    }

    @Test
    public void storageWritesReadsAndDeletes() {
        assertTrue(bridge.writeToStorage("liglo::user", "{\"id\": \"7\"}"));
        assertEquals("{\"id\": \"7\"}", bridge.readFromStorage("liglo::user"));
        bridge.deleteFromStorage("liglo::user");
        // A deleted key reads as null.
        assertNull(bridge.readFromStorage("liglo::user"));
    }

    @Test
    public void linksOpenTheBrowserOrTheMailAppAndNothingElse() {
        bridge.openBrowser("https://example.org/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());

        // A mailto link becomes ACTION_SEND with the address, without its scheme, in EXTRA_EMAIL.
        bridge.openBrowser("mailto:someone@example.org");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"someone@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Any other scheme starts nothing.
        bridge.openBrowser("ftp://example.org/file");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storePageOpensTheStoreAppOrElseTheWebPage() {
        bridge.openPresentationInStore();
        assertEquals("market://details?id=co.belnolia.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an intent that nothing resolves throws. Only the web
        // address is made resolvable, so the market: attempt fails and the bridge opens the web
        // page.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=co.belnolia.app"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        bridge.openPresentationInStore();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareOpensAChooserTitledRecommendUs() {
        // The chooser title is fixed by the app; the argument only becomes the shared text.
        bridge.triggerNativeShareWindow("Learn with me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Recommend us", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Learn with me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void vibrateRunsTheVibratorForTheGivenTime() {
        bridge.vibrate(120);
        assertEquals(120, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void exitFinishesTheActivity() {
        bridge.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void microphonePermissionIsAskedForAndTheAnswerReachesThePage() {
        // Robolectric grants no permission by default, so the check is false and starting a
        // recording asks for RECORD_AUDIO.
        assertEquals(false, bridge.hasMicrophonePermission());
        bridge.startRecording();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The answer is fed back by hand with request code 1, and each result reaches the page as
        // false or true.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("androidMicrophoneGetPermissionCallback(false)", last(run.scripts()));
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("androidMicrophoneGetPermissionCallback(true)", last(run.scripts()));
    }

    @Test
    public void recordingIsSentToThePageInChunks() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        byte[] audio = new byte[1000];
        // Because 31 is odd, the bytes run through all 256 values before repeating.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 31);

        bridge.startRecording();
        // The test writes the recording's bytes itself, at the path that stopRecording sends from.
        Files.write(new File(activity.getFilesDir(), "user_recordings/recording.webm").toPath(), audio);
        bridge.stopRecording();

        List<String> scripts = run.scripts();
        assertEquals("window.androidMicrophoneRecordingReady.setMetadata('ogg_opus', '48000', 'audio/ogg')", scripts.get(0));
        assertEquals("window.androidMicrophoneRecordingReady.notifyAudioDataIsReady()", last(scripts));
        StringBuilder joined = new StringBuilder();
        for (String chunk : scripts.subList(1, scripts.size() - 1)) {
            // Strips the call around each chunk, leaving its Base64 text. Unwrapped, 1000 bytes
            // make 1336 characters, so at least three chunks of 500 or fewer.
            String data = chunk.replaceAll("^window\\.androidMicrophoneRecordingReady\\.sendAudioDataChunk\\('(.*)'\\)$", "$1");
            assertTrue(data.length() <= 500);
            joined.append(data);
        }
        assertArrayEquals(audio, Base64.decode(joined.toString(), Base64.DEFAULT));
    }

    // As on a device, stop() fails when no audio has arrived yet.
    @Implements(MediaRecorder.class)
    public static class RecorderWithNoAudioYet extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = RecorderWithNoAudioYet.class)
    public void stoppingBeforeAudioArrivesShowsTheRecorderErrorAndSendsNothing() {
        // With permission granted the recording starts, and the failing stop must end in the
        // recorder-error toast and no script at all, not even the metadata.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startRecording();
        bridge.stopRecording();
        assertEquals(activity.getString(R.string.media_recorder_fked_up), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), run.scripts());
    }

    @Test
    public void recordingDoesNotStartWhileTheMicIsBusy() {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A call in progress makes startRecording show the busy-mic toast and record nothing, so
        // stopRecording then has nothing to send.
        activity.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);

        bridge.startRecording();
        bridge.stopRecording();
        assertEquals(activity.getString(R.string.mic_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), run.scripts());
    }

    @Test
    public void keyboardOpeningAndClosingReachesThePage() {
        // Requesting layout on the content's first child makes the app measure again against the
        // changed display height.
        View parent = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = parent.getRootView().getHeight();

        // Shrinking the display by 200 px reads as an open keyboard of that height, and the height
        // is passed in the script.
        display.setHeight(height - 200);
        parent.requestLayout();
        assertEquals(List.of("notifyKeyboardVisibility(true, 200);"), run.scripts());

        // Back at full height, the keyboard is reported closed with 0.
        display.setHeight(height);
        parent.requestLayout();
        assertEquals("notifyKeyboardVisibility(false, 0);", last(run.scripts()));
    }

    @Test
    public void backButtonGoesBackInThePage() {
        // A back press is a down followed by an up, and the page gets a single back call for the
        // pair, not one per event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("window.back.action()"), run.scripts());
    }

    @Test
    public void darkModeChangesReachThePageAndOtherChangesDoNot() {
        // Adding night and sending a configuration change makes the activity tell the page its new
        // mode.
        RuntimeEnvironment.setQualifiers("+night");
        run.controller.configurationChange();
        assertEquals(List.of("window.notifyUIModeChanged('darkMode')"), run.scripts());

        // The leading '+' adds to the current qualifiers, so night mode stays on and only the
        // orientation changes, which sends nothing new.
        RuntimeEnvironment.setQualifiers("+land");
        run.controller.configurationChange();
        assertEquals(1, run.scripts().size());
    }
}

/*
 * Runs the app under Robolectric against a local BackendStandIn server and PlayStoreStandIn. It
 * checks what the page receives through javascript: calls and which purchase tokens reach the
 * backend for the stored user. Each test starts the server on a free port and points
 * Config.API_URL at it before the app starts. The After step stops the server and resets the
 * store, so held or paid purchases do not carry into the next test. Tests that wait on a backend
 * reply poll with waitFor.
 */
package co.belnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendStandIn;

import com.android.billingclient.api.PlayStoreStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String THANK_YOU = "subscriptionPurchasedThankYou()";

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, and port() reads back the one bound so the URL
        // below names it.
        backend = new BackendStandIn(0);
        Config.API_URL = "http://127.0.0.1:" + backend.port() + "/api/";
    }

    @After
    public void stopBackendAndStore() {
        backend.stop();
        // Clears what the static holdPurchase and payNextBillingFlow set up, so the next test
        // starts with an empty store.
        PlayStoreStandIn.reset();
    }

    private void storeUser(String id) {
        // Writes the user under the key and preferences file the app reads. commit() is
        // synchronous, so the value is stored before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE)
                .edit().putString("liglo::user", "{\"id\": \"" + id + "\"}").commit();
    }

    /** Lets Volley's answer come back to the main looper, moving the clock on for retries. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep plus 100 ms of looper time, which is about 5 s real
        // and 50 s on the looper clock, before the assertion below fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Moving the clock runs posted replies and any delayed retry that falls due within
            // that span.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void availableSubscriptionsReachThePage() throws Exception {
        AppRun run = AppRun.start();
        run.android().readAvailableSubscriptions();

        String call = run.scripts().get(0);
        assertTrue(call.startsWith("window.androidAvailableSubscriptionsCallback("));
        // The callback's single argument is a JSON array. Cutting from after the first '(' to
        // before the last character removes the call around it.
        JSONArray offers = new JSONArray(call.substring(call.indexOf('(') + 1, call.length() - 1));
        assertEquals(2, offers.length());
        assertEquals("P1M", offers.getJSONObject(0).getString("internalId"));
        assertEquals("basic-monthly", offers.getJSONObject(0).getString("id"));
        assertEquals(4.99, offers.getJSONObject(0).getDouble("price"), 0);
        assertEquals("EUR", offers.getJSONObject(0).getString("currency"));
        assertEquals("P1Y", offers.getJSONObject(1).getString("internalId"));
        assertEquals("basic-yearly", offers.getJSONObject(1).getString("id"));
        assertEquals(39.99, offers.getJSONObject(1).getDouble("price"), 0);
    }

    @Test
    public void anUnpaidPurchaseFlowEndsCancelled() {
        AppRun run = AppRun.start();
        run.android().triggerPurchaseFlow("p1y");
        assertEquals(List.of("subscriptionPurchaseCancelledOnOSLevel()"), run.scripts());
    }

    @Test
    public void aPeriodThatNoOfferHasIsABillingError() {
        AppRun run = AppRun.start();
        // No offer has a three-month period, so the page gets a billing error whose text names the
        // step that failed.
        run.android().triggerPurchaseFlow("p3m");
        assertEquals("window.logAndShowBillingServiceErrorIfApplicable(\"execPurchaseFlow/noRelevantSubscriptionOfferDetail / 5\", true)",
                run.scripts().get(0));
    }

    @Test
    public void aHeldPurchaseIsReportedAcknowledgedAndThankedForOnce() throws Exception {
        PlayStoreStandIn.holdPurchase("default.subscription", "token-1", false);
        storeUser("42");
        AppRun run = AppRun.start();
        waitFor(() -> run.scripts().contains(THANK_YOU));
        assertEquals(List.of("token-1"), backend.tokensOf("42"));

        // Pausing and resuming makes the app report the held token a second time (two entries),
        // but the page must still be thanked only once.
        run.controller.pause().resume();
        waitFor(() -> backend.tokensOf("42").size() == 2);
        // Runs anything the second report posted, so a repeated thank-you would show before it is
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(run.scripts(), THANK_YOU));
    }

    @Test
    public void onlyAStoredUserReportsAndAnAcknowledgedPurchaseIsNotAcknowledgedAgain() throws Exception {
        PlayStoreStandIn.holdPurchase("default.subscription", "token-2", true);
        AppRun run = AppRun.start();
        // Without a stored user, nothing is reported at start.
        assertEquals(List.of(), backend.tokensOf("42"));

        storeUser("42");
        run.controller.pause().resume();
        waitFor(() -> backend.tokensOf("42").equals(List.of("token-2")));
        // There is no event to wait for here, so the test waits a fixed 200 ms and drains the
        // looper to give a wrong thank-you time to appear.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(run.scripts().contains(THANK_YOU));
    }

    @Test
    public void aPaidPurchaseFlowIsAcknowledged() throws Exception {
        storeUser("42");
        AppRun run = AppRun.start();
        // Makes the next billing flow end as paid, so triggering it leads to a report and a
        // thank-you.
        PlayStoreStandIn.payNextBillingFlow();
        run.android().triggerPurchaseFlow("p1m");
        waitFor(() -> run.scripts().contains(THANK_YOU));
        assertEquals(1, backend.tokensOf("42").size());
    }

    @Test
    public void aFailedReportIsRetried() throws Exception {
        PlayStoreStandIn.holdPurchase("default.subscription", "token-3", false);
        storeUser("42");
        String backendUrl = Config.API_URL;
        // Binds a free port and closes it when the block ends, leaving an address where nothing
        // listens, so the first report fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            Config.API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/api/";
        }
        AppRun run = AppRun.start();
        // Restored after start, so only a retry can reach the live server, and one recorded token
        // shows that it got through once.
        Config.API_URL = backendUrl;
        waitFor(() -> run.scripts().contains(THANK_YOU));
        assertEquals(List.of("token-3"), backend.tokensOf("42"));
    }
}

package co.belnolia.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import co.belnolia.app.components.JavaScriptInterface;
import co.belnolia.app.components.NetworkReceiver;
import co.belnolia.app.interfaces.OnKeyboardVisibilityListener;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends AppCompatActivity implements OnKeyboardVisibilityListener {

    // Web view
    private WebView webview;
    // Bridge between web content and native side
    JavaScriptInterface jsInterface;

    // React on connectivity changes
    private BroadcastReceiver networkReceiver;

    String TAG = "WebviewActivity";

    protected Configuration previousConfig;

    // Billing
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;

    MediaRecorder mediaRecorder;

    String recordingCacheFilePath, recordingCacheFileName;

    // Shared preferences storage
    SharedPreferences rwPrefs;
    SharedPreferences.Editor rwEditor;

    // Resume last opened course logic
    String requestedCourseSlug = null;

    // Checking if web page is on ready state
    boolean webviewReportedReadyState = false;

    boolean purchaseFlowStartedByUser = false;
    // Second thank you window shown prevention
    boolean thankYouWindowShown = false;

    // User recording permission request ID
    private int RECORD_AUDIO_REQUEST_CODE = 1;

    int audioSamplingRate = 48000;

    boolean isOnline = true;

    /**
     * onCreate main
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** IMPORTANT! You have to have previousConfig defined before you load the content! */
        previousConfig = new Configuration(getResources().getConfiguration());

        setContentView(R.layout.activity_webview);

        // Fullscreen
        findViewById(R.id.webviewLayout).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        // Top resume last course retrieval
        requestedCourseSlug = readFromStorage("lastOpenedCourseSlug");

        webview = findViewById(R.id.webview);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Turn forced dark mode off if available
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(webview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        }

        // Init javascript interface and enable communication between Webview (framework) and Android window manager
        jsInterface = new JavaScriptInterface();
        jsInterface.activity = this;
        webview.addJavascriptInterface(jsInterface,"android");

        webview.clearCache(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebView.setWebContentsDebuggingEnabled(false);

        // Hardware acceleration
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(webview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        }

        new Handler().postDelayed(() -> {
            loadContentWebview();
        }, 1);

        // Listen for soft keyboard visibility
        setKeyboardVisibilityListener(WebviewActivity.this);

        // Google Play billing init
        purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Trigger purchase confirmation
                getAndAcknowledgePurchases();
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Purchase was cancelled by user on OS level
                returnToLockWindow();
            } else {
                // Handle any other error codes.
                logAndShowBillingServiceErrorIfApplicable("purchasesUpdatedListener", billingResult.getResponseCode(), true);
            }
        };
        billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.v(TAG, "Billing ready!");
                } else {
                    logAndShowBillingServiceErrorIfApplicable("startConnection", billingResult.getResponseCode(), false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection after 2 seconds
                new Handler().postDelayed(() -> { billingClient.startConnection(this); },2000);
            }
        });

        // Getting recording cache file params ready
        recordingCacheFilePath = getFilesDir() + File.separator + "user_recordings";
        recordingCacheFileName = "recording.webm";

        // React on internet connectivity changes
        networkReceiver = new NetworkReceiver(this);
        registerNetworkBroadcast();

        rwPrefs = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);
        rwPrefs.getAll();
    }

    @Override
    protected void onResume() {
        // Check if there are any outstanding purchases and acknowledge
        getAndAcknowledgePurchases();
        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkBroadcast();
    }

    @Override
    public void onBackPressed() {
        executeJavascript("window.back.action()");
    }

    /**
     * SOFT KEYBOARD actions
     */
    // Calls the listener back once the keyboard is opened or closed
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean alreadyOpen; // State initial
            private final int defaultKeyboardHeightDP = 100; // Keyboard height overflow
            private final int estimatedKeyboardDP = defaultKeyboardHeightDP + 48;
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, estimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                int keyboardHeight = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isOpen = keyboardHeight >= estimatedKeyboardHeight;
                if (isOpen == alreadyOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                    return;
                }
                alreadyOpen = isOpen;
                // User interface callback
                onKeyboardVisibilityListener.onVisibilityChanged(isOpen, keyboardHeight);
            }
        });
    }
    @Override
    public void onVisibilityChanged(boolean visible, int keyboardHeight) {
        // Passing keyboard visibility state to the web content
        webview.loadUrl("javascript:notifyKeyboardVisibility(" + (visible ? "true" : "false") + ", " + keyboardHeight + ");");
    }

    // Capitalize first letter
    private String capitalize(String str) {
        if (str == null || str.length() == 0) return "";
        char first = str.charAt(0);
        return Character.isUpperCase(first) ? str : Character.toUpperCase(first) + str.substring(1);
    }

    /**
     * JAVASCRIPT communication
     */
    /**
     * Get device name
     * @return Capitalized device name
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Load framework html file and inject needed data
     */
    private void loadContentWebview() {
        try {
            InputStream inputStream = new FileInputStream(getFilesDir() + File.separator + "framework/app.html");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            bufferedReader.close();
            String finalHTMLString = stringBuilder.toString();

            // Replace data pieces in html template
            String oldPiece[] = {"[[Platform]]", "[[AppLanguage]]", "[[DeviceModel]]",
                    "'[[TopWindowInset]]'", "[[SystemUIMode]]", "[[UIMode]]",
                    "'[[REQUESTED_COURSE_SLUG]]'"};

            rwPrefs = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);

            // UI mode detection
            String systemUIMode = "lightMode", uiMode = "lightMode";
            if (isOnDarkMode(previousConfig)) {
                systemUIMode = "darkMode";
                uiMode = "darkMode";
            }
            // Get value from UIMode settings, falling back to the system mode
            String settingString = rwPrefs.getString("liglo::settings", null);
            if (settingString != null) {
                // Get value from local storage
                JSONObject settingJsonObject;
                try {
                    settingJsonObject = new JSONObject(settingString);
                    if (settingJsonObject.has("UIMode")) {
                        uiMode = settingJsonObject.getString("UIMode");
                        if (!uiMode.equals("lightMode") && !uiMode.equals("darkMode")) {
                            uiMode = systemUIMode;
                        }
                    }
                } catch (JSONException err) {
                    Log.v(TAG, "JSON Exception: " + err.getLocalizedMessage());
                    uiMode = systemUIMode;
                }
            }
            // Replacement values
            String newPiece[] = {"android", getResources().getString(R.string.language_code), getDeviceName(),
                    getStatusBarHeight() + "",
                    systemUIMode, uiMode, requestedCourseSlug == null ? "null" : JSONObject.quote(requestedCourseSlug)};

            for (int x = 0; x < oldPiece.length; x ++) {
                finalHTMLString = finalHTMLString.replace(oldPiece[x], newPiece[x]);
            }

            // Load string
            webview.loadDataWithBaseURL(
                    "file:///" + getFilesDir() + File.separator + "framework/", finalHTMLString, "text/html", "UTF-8",
                    getFilesDir() + File.separator + "framework/app.html"
            );

        } catch (Exception err) {
            Log.v(TAG, err.getLocalizedMessage());
        }
    }

    /**
     * Run javascript code inside webview on the UI thread
     * @param javascriptFunction String javascript code to run
     *
     *  If passing HTML data please be sure to javascript only uses single quotes (')
     */
    private void executeJavascript(String javascriptFunction) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl("javascript:" + javascriptFunction);
            }
        });
    }

    /**
     * Tell native side webview listening is active
     */
    public void reportReadyState() {
        webviewReportedReadyState = true;
        reactToConnectivityChange(isOnline);
    }

    /**
     * WRITING directly to storage
     */
    public boolean writeToStorage(String key, String value) {
        try {
            rwPrefs = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);
            rwEditor = rwPrefs.edit();
            rwEditor.putString(key, value);
            return rwEditor.commit();
        } catch (Exception err) {
            Log.v(TAG, err.getLocalizedMessage());
            err.printStackTrace();
        }
        return false;
    }

    /**
     * READING directly from storage
     */
    public String readFromStorage(String key) {
        rwPrefs = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);
        return rwPrefs.getString(key, null);
    }

    /**
     * Deleting directly from storage
     */
    public void deleteFromStorage(String key) {
        try {
            rwPrefs = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);
            rwEditor = rwPrefs.edit();
            rwEditor.remove(key);
            rwEditor.apply();
        } catch (Exception err) {
            Log.v(TAG, err.getLocalizedMessage());
            err.printStackTrace();
        }
    }

    /**
     * Save course opened state
     * @param slug Slug of a course which was just opened by a user
     */
    public void notifyCourseOpened(String slug) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE).edit();
            editor.putString("lastOpenedCourseSlug", slug);
            editor.commit();
        } catch (Exception err) {
            Log.v(TAG, err.getLocalizedMessage());
            err.printStackTrace();
        }
    }

    /**
     * Clears the last opened course once the user leaves it, so it is not resumed on the next start.
     */
    public void notifyCourseClosed() {
        try {
            SharedPreferences.Editor editor = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE).edit();
            editor.putString("lastOpenedCourseSlug", null);
            editor.commit();
        } catch (Exception err) {
            Log.v(TAG, err.getLocalizedMessage());
            err.printStackTrace();
        }
    }

    /**
     * Saves the course opened state again when the same course is opened once more.
     * @param slug Slug of a course which was just opened by a user
     */
    public void notifySameCourseOpenedAgain(String slug) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE).edit();
            editor.putString("lastOpenedCourseSlug", slug);
            editor.commit();
        } catch (Exception err) {
            Log.v(TAG, err.getLocalizedMessage());
            err.printStackTrace();
        }
    }

    /**
     * Native activity to share your app
     */
    public void triggerNativeShareWindow(String shareText) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.recommendUs)));
        } catch (Exception err) {
            Log.v(TAG, err.getLocalizedMessage());
            err.printStackTrace();
        }
    }

    /**
     * Open the app page in the Play Store, falling back to the web page.
     */
    public void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.belnolia.app")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=co.belnolia.app")));
        }
    }

    /**
     * BILLING
     */
    private String billingPeriodToFrameworkId(String billingPeriod) {
        if (billingPeriod.toUpperCase().equals("P1M")) {
            return "basic-monthly";
        } else if (billingPeriod.toUpperCase().equals("P1Y")) {
            return "basic-yearly";
        } else {
            return "?";
        }
    }

    /**
     * Read available subscriptions and pass them to the web content:
     * ```[{
     *   internalId, // billing period
     *   id, // framework id
     *   price,
     *   currency,
     * }]```
     */
    public void readAvailableSubscriptions() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("default.subscription")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        QueryProductDetailsParams.Builder queryProductDetailsParams = QueryProductDetailsParams.newBuilder();
        queryProductDetailsParams.setProductList(productList);

        billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(),
                (billingResult, productDetailsList) -> {
                    if (productDetailsList.size() > 0) {
                        ProductDetails productDetails = productDetailsList.get(0);
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                        try {
                            JSONArray pricingPhases = new JSONArray();
                            for (int x = 0; x < subscriptionOfferDetails.size(); x ++) {
                                // Only the first pricing phase of each offer is used
                                List<ProductDetails.PricingPhase> phases = subscriptionOfferDetails.get(x).getPricingPhases().getPricingPhaseList();
                                if (phases.size() > 0) {
                                    ProductDetails.PricingPhase phase = phases.get(0);
                                    JSONObject pricing = new JSONObject();
                                    double price = phase.getPriceAmountMicros() / 1000000d;
                                    pricing.put("internalId", phase.getBillingPeriod());
                                    pricing.put("id", billingPeriodToFrameworkId(phase.getBillingPeriod()));
                                    pricing.put("price", price);
                                    pricing.put("currency", phase.getPriceCurrencyCode());
                                    pricingPhases.put(pricing);
                                }
                            }
                            executeJavascript("window.androidAvailableSubscriptionsCallback(" + pricingPhases.toString() + ")");
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Purchase subscription
     * @param billingCycle "P1Y" or P1M or P3M etc
     */
    public void triggerPurchaseFlow(String billingCycle) {
        purchaseFlowStartedByUser = true;
        readSubscriptionAndStartPurchaseFlowForSelectedPricingPhase(billingCycle);
    }

    /**
     * Queries subscription purchases and acknowledges each of them.
     * Retries after 2 seconds if the query fails.
     */
    public void getAndAcknowledgePurchases() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    acknowledgePurchase(purchase.getPurchaseToken(), purchase.isAcknowledged());
                }
            } else {
                // Retry later
                new Handler().postDelayed(() -> { getAndAcknowledgePurchases(); },2000);
            }
        });
    }
    /* Reports the purchase to the backend for the stored user. When the backend accepts it and the purchase is not
       acknowledged yet, it is acknowledged to Google. Failed requests are retried after 2 seconds. */
    void acknowledgePurchase(String purchaseToken, boolean purchaseAcknowledged) {
        String userString = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE).getString("liglo::user", null);
        if (userString != null) {
            try {
                RequestQueue queue = Volley.newRequestQueue(this);
                final String URL = Config.API_URL + "purchases/acknowledge_internally_google_purchase/";
                JSONObject user  = new JSONObject(userString);
                final String userId = user.getString("id");
                StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                        response -> {
                            if (!purchaseAcknowledged) {
                                acknowledgePurchaseToGoogle(purchaseToken);
                            }
                        },
                        error -> {
                            // Retry due the poor connection
                            new Handler().postDelayed(() -> { acknowledgePurchase(purchaseToken, purchaseAcknowledged); },2000);
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", purchaseToken);
                        params.put("user_id", userId);
                        return params;
                    }
                };
                queue.add(postRequest);
            } catch (JSONException err) {
                // Stored user could not be parsed
            }
        }
    }
    /* Acknowledges the purchase to Google and shows the thank you window once. */
    private void acknowledgePurchaseToGoogle(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (!thankYouWindowShown) {
                    executeJavascript("subscriptionPurchasedThankYou()");
                    thankYouWindowShown = true;
                }
            }
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Read the subscription and start the purchase flow for the needed billing period
     */
    private void readSubscriptionAndStartPurchaseFlowForSelectedPricingPhase(String billingPeriod) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("default.subscription")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        QueryProductDetailsParams.Builder queryProductDetailsParams = QueryProductDetailsParams.newBuilder();
        queryProductDetailsParams.setProductList(productList);

        /* Query the subscription period offers available for the product. */
        billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(),
                (billingResult, productDetailsList) -> {
                    if (productDetailsList.size() > 0) {
                        /* Launch the subscription purchase flow. */
                        execPurchaseFlow(productDetailsList.get(0), billingPeriod);
                    } else {
                        logAndShowBillingServiceErrorIfApplicable("queryProductDetailsAsync", 0, true);
                    }
                });
    }
    /**
     * Execute purchase flow for the offer matching the billing period
     */
    private void execPurchaseFlow(ProductDetails productDetails, String billingPeriod) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        /* Find the offer whose first pricing phase has the requested billing period. */
        try {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            ProductDetails.SubscriptionOfferDetails selectedOffer = null;
            billingPeriod = billingPeriod.toUpperCase();
            for (int x = 0; x < subscriptionOfferDetails.size(); x ++) {
                ProductDetails.SubscriptionOfferDetails offer = subscriptionOfferDetails.get(x);
                ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
                // Subscription offer details
                if (phase.getBillingPeriod().toUpperCase().equals(billingPeriod)) {
                    selectedOffer = offer;
                }
            }
            if (selectedOffer == null) {
                logAndShowBillingServiceErrorIfApplicable("execPurchaseFlow/noRelevantSubscriptionOfferDetail", 5, true);
                throw new Exception("No offer details found");
            } else {
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setOfferToken(selectedOffer.getOfferToken())
                                .setProductDetails(productDetails)
                                .build()
                );
            }
        } catch (Exception err) { Log.v(TAG, err.getLocalizedMessage()); }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Purchase was cancelled by user on OS level
            returnToLockWindow();
        } else if (responseCode != BillingClient.BillingResponseCode.OK) {
            logAndShowBillingServiceErrorIfApplicable("execPurchaseFlow", responseCode, true);
        }
    }

    private void returnToLockWindow() {
        // Notify web content
        executeJavascript("subscriptionPurchaseCancelledOnOSLevel()");
    }

    private void logAndShowBillingServiceErrorIfApplicable(String source, int errorCode, boolean showDialogWindow) {
        String message = source + " / " + errorCode;
        executeJavascript("window.logAndShowBillingServiceErrorIfApplicable(\"" + message + "\", " + (showDialogWindow ? "true" : "false") + ")");
    }

    /**
     * MICROPHONE
     */
    // check if microphone permissions are given
    public boolean hasMicrophonePermission() {
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    // request permission for recording purposes
    public void requestMicrophonePermission() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
        }
    }

    // Permission result callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
                // If user has granted permission
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    executeJavascript("androidMicrophoneGetPermissionCallback(true)");
                    // If user has just denied permission
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    executeJavascript("androidMicrophoneGetPermissionCallback(false)");
                }
            }
        }
    }

    // Start recording
    public void startRecording() {
        if (!hasMicrophonePermission()) {
            requestMicrophonePermission();
            return;
        }
        // Do not record while the audio mode is not normal (e.g. during a call)
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
            Toast
                    .makeText(getApplicationContext(),
                            R.string.mic_not_available, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        try {
            // Records mono Opus audio in an OGG container
            File recordingCacheDirectory = new File(recordingCacheFilePath);
            if (!recordingCacheDirectory.exists()) recordingCacheDirectory.mkdirs();

            // Prepare recording file
            File file = new File(recordingCacheFilePath + File.separator + recordingCacheFileName);
            if (file.exists()) {
                file.delete();
            }
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            mediaRecorder.setAudioSamplingRate(audioSamplingRate);
            mediaRecorder.setAudioChannels(1); // 1-mono and 2-stereo
            mediaRecorder.setOutputFile(recordingCacheFilePath + File.separator + recordingCacheFileName);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | IllegalStateException e) {
            Log.v(TAG, "MediaRecorder exception: " + e.getMessage());
            Toast
                    .makeText(getApplicationContext(),
                            R.string.media_recorder_fked_up, Toast.LENGTH_SHORT).
                    show();
        }
    }

    // Stop recording and send recording data
    public void stopRecording() {
        if (mediaRecorder == null) return;
        try {
            // Stop recording
            mediaRecorder.stop();
            String encodedData = convertRecordingToBase64();

            // Broadcast metadata
            executeJavascript("window.androidMicrophoneRecordingReady.setMetadata('ogg_opus', '" + audioSamplingRate + "', 'audio/ogg')");

            // Broadcast recording - if less than 500 chars no need for chunks
            if (encodedData.length() < 500) {
                executeJavascript("window.androidMicrophoneRecordingReady.sendAudioDataChunk('" + encodedData + "')");
            } else {
                // Broadcast all the chunks to framework
                for (String chunk : splitStringToChunks(encodedData, 500)) {
                    executeJavascript("window.androidMicrophoneRecordingReady.sendAudioDataChunk('" + chunk + "')");
                }
            }
            // Once all chunks are sent this command should be broadcasted.
            executeJavascript("window.androidMicrophoneRecordingReady.notifyAudioDataIsReady()");
        } catch (RuntimeException err) {
            Toast
                    .makeText(getApplicationContext(),
                            R.string.media_recorder_fked_up, Toast.LENGTH_SHORT)
                    .show();
            err.printStackTrace();
        } finally {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    // Reads the recording file and encodes it as a single-line Base64 string
    private String convertRecordingToBase64() {
        String encoded = "";
        try {
            File recordingFile = new File(recordingCacheFilePath + File.separator + recordingCacheFileName);
            byte[] buffer = new byte[(int) recordingFile.length() + 100]; // extra buffer space
            try (FileInputStream in = new FileInputStream(recordingFile)) {
                encoded = Base64.encodeToString(buffer, 0, in.read(buffer), Base64.DEFAULT);
            }
        } catch (IOException e) {
            // Handle the exception.
            e.printStackTrace();
        }
        // Remove extra lines created by Base64
        return encoded
                .replace("\n", "").replace("\r", "");
    }

    // Splits string by chunks
    private List<String> splitStringToChunks(String finalString, int chunkSize) {
        List<String> finalStringChunks = new ArrayList<>();
        int finalStringLength = finalString.length();
        for (int finalStringOffset = 0; finalStringOffset < finalStringLength; finalStringOffset += chunkSize) {
            finalStringChunks.add(finalString.substring(finalStringOffset, Math.min(finalStringLength, finalStringOffset + chunkSize)));
        }
        return finalStringChunks;
    }

    /**
     * NETWORK CONNECTIVITY
     */
    /**
     * Registers the receiver for connectivity changes.
     */
    private void registerNetworkBroadcast() {
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void reactToConnectivityChange(boolean isConnected){
        isOnline = isConnected;
        /** The state is only passed once the content window has reported it is ready; otherwise it is sent
         * from reportReadyState later. */
        if (webviewReportedReadyState) {
            executeJavascript("window.setIsOnline && window.setIsOnline(" + (isConnected ? "true" : "false") + ")");
        }
    }

    private void unregisterNetworkBroadcast() {
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException err) {
            err.printStackTrace();
        }
    }

    /**
     *  DARK MODE trigger
     */
    @Override
    public void onConfigurationChanged(Configuration changedConfig) {
        super.onConfigurationChanged(changedConfig);
        configurationChanged(changedConfig);
        previousConfig = new Configuration(changedConfig);
    }
    // Function which actually does the changes
    private void configurationChanged(Configuration configuration) {
        // Just ensure it changed in UI mode value.
        if (isNightConfigChanged(configuration)) {
            // Tell the web content about the new theme.
            String themeName = "lightMode";
            if (isOnDarkMode(configuration)) themeName = "darkMode";
            executeJavascript("window.notifyUIModeChanged('" + themeName + "')"); // Native says there is a change in the theme
        }
    }
    // Function to test if UI mode has changed
    private boolean isNightConfigChanged(Configuration configuration) {
        boolean isChanged = false;
        boolean isNightModeChanged = (configuration.diff(previousConfig) & ActivityInfo.CONFIG_UI_MODE) != 0;
        if (isNightModeChanged) {
            // Get current dark mode and check it was toggled
            isChanged = isOnDarkMode(configuration) != isOnDarkMode(previousConfig);
        }
        return isChanged;
    }
    // Function which defines dark mode from Configuration object
    private static boolean isOnDarkMode(Configuration configuration) {
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}

/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), which no registry
 * here serves. It talks to PlayStoreStandIn, the store on this machine, and answers on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Ignores the context; build() accepts a null listener, whereas Play Billing's build() throws
     * without one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always answers OK and never calls onBillingServiceDisconnected; other calls here skip the
     * connected check the real client makes.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.productList) {
            ProductDetails product = PlayStoreStandIn.product(asked.productId, asked.productType);
            if (product != null) found.add(product);
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> held = PlayStoreStandIn.purchasesOfType(params.productType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = PlayStoreStandIn.purchase(params.purchaseToken);
        if (purchase != null) purchase.acknowledge();
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    /** Nobody pays here: the flow ends cancelled unless a test let it be paid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.productDetailsParamsList.isEmpty()) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        // Uses only the first product, ignoring the activity and offer token, and opens no
        // purchase screen.
        String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        Purchase purchase = PlayStoreStandIn.pay(productId);
        mainHandler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}

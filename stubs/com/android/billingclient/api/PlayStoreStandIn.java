/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
 * This is the store on this machine behind the stand-in BillingClient: a shipped catalog and the
 * purchases the user holds. It answers unpaid: purchases start empty, and only a test's own call
 * adds one or lets the next billing flow be paid.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PlayStoreStandIn {

    static final List<ProductDetails> CATALOG = List.of(
            new ProductDetails("default.subscription", BillingClient.ProductType.SUBS, List.of(
                    new ProductDetails.SubscriptionOfferDetails("offer-basic-monthly",
                            new ProductDetails.PricingPhase("P1M", 4_990_000L, "EUR")),
                    new ProductDetails.SubscriptionOfferDetails("offer-basic-yearly",
                            new ProductDetails.PricingPhase("P1Y", 39_990_000L, "EUR")))));

    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean nextFlowPaid;

    private PlayStoreStandIn() {}

    /** For tests only: the user holds a purchase of this product. */
    public static synchronized void holdPurchase(String productId, String purchaseToken, boolean acknowledged) {
        purchases.add(new Purchase(productId, purchaseToken, acknowledged));
    }

    /** For tests only: the next billing flow is paid instead of cancelled. */
    public static synchronized void payNextBillingFlow() {
        nextFlowPaid = true;
    }

    /** For tests only: back to the shipped state, nothing held and nothing paid. */
    public static synchronized void reset() {
        purchases.clear();
        nextFlowPaid = false;
    }

    static ProductDetails product(String productId, String productType) {
        for (ProductDetails product : CATALOG) {
            if (product.productId.equals(productId) && product.productType.equals(productType)) return product;
        }
        return null;
    }

    static synchronized List<Purchase> purchasesOfType(String productType) {
        List<Purchase> held = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (product(purchase.productId, productType) != null) held.add(purchase);
        }
        return held;
    }

    static synchronized Purchase purchase(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    /** Ends a billing flow: a new held purchase when this flow was let through, else null. */
    static synchronized Purchase pay(String productId) {
        if (!nextFlowPaid) return null;
        nextFlowPaid = false;
        Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(), false);
        purchases.add(purchase);
        return purchase;
    }
}

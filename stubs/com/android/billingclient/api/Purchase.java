/* Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves: a store on this machine, see PlayStoreStandIn. */
package com.android.billingclient.api;

public final class Purchase {

    final String productId;
    private final String purchaseToken;
    private boolean acknowledged;

    Purchase(String productId, String purchaseToken, boolean acknowledged) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }
}

/* Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves: a store on this machine, see PlayStoreStandIn. */
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

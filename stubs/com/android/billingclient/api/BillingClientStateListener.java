/* Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves: a store on this machine, see PlayStoreStandIn. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

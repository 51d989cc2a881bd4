/* Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves: a store on this machine, see PlayStoreStandIn. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}

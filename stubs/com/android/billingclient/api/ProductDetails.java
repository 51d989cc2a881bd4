/* Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves: a store on this machine, see PlayStoreStandIn. */
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {

    /**
     * Package-private here, with no getProductId or getProductType getters, which Play Billing's
     * ProductDetails has.
     */
    final String productId, productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase... phases) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(List.of(phases));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * Only period, micros and currency here; Play Billing's PricingPhase also gives
     * getFormattedPrice, getRecurrenceMode and getBillingCycleCount.
     */
    public static final class PricingPhase {
        private final String billingPeriod, priceCurrencyCode;
        private final long priceAmountMicros;

        PricingPhase(String billingPeriod, long priceAmountMicros, String priceCurrencyCode) {
            this.billingPeriod = billingPeriod;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}

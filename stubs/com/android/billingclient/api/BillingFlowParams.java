// Billing stand-in: the Play billing library is not served here, so this plain replacement,
// written from UpgradeBillingManager's calls only, lets the app run. It answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** A new builder. */
    public static Builder j() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** Builds the parameters. */
        public BillingFlowParams a() {
            return new BillingFlowParams(skuDetails);
        }
    }
}

// Billing stand-in: the Play billing library is not served here, so this plain replacement,
// written from UpgradeBillingManager's calls only, lets the app run. It answers unpaid.
package com.android.billingclient.api;

/** The parameters that acknowledge a purchase. */
public class a {
    final String purchaseToken;

    private a(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** A new builder. */
    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        /** Sets the purchase token. */
        public Builder a(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** Builds the parameters. */
        public a a() {
            return new a(purchaseToken);
        }
    }
}

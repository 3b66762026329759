// Billing stand-in: the Play billing library is not served here, so this plain replacement,
// written from UpgradeBillingManager's calls only, lets the app run. It answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** The purchases found. */
        public List<Purchase> a() {
            return purchases;
        }
    }

    private final String sku;
    private final boolean acknowledged;

    Purchase(String sku, boolean acknowledged) {
        this.sku = sku;
        this.acknowledged = acknowledged;
    }

    static String tokenOf(String sku) {
        return "stand-in:" + sku;
    }

    /** The SKU bought. */
    public String a() {
        return sku;
    }

    /** The purchase token. */
    public String b() {
        return tokenOf(sku);
    }

    /** The purchase state. */
    public int c() {
        return PurchaseState.PURCHASED;
    }

    /** Whether the purchase is acknowledged. */
    public boolean d() {
        return acknowledged;
    }
}

// Billing stand-in: the Play billing library is not served here, so this plain replacement,
// written from UpgradeBillingManager's calls only, lets the app run. It answers unpaid.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code, one of BillingClient.BillingResponseCode. */
    public int a() {
        return responseCode;
    }
}

// Billing stand-in: the Play billing library is not served here, so this plain replacement,
// written from UpgradeBillingManager's calls only, lets the app run. It answers unpaid.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}

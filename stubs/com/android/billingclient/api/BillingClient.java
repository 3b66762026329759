// Billing stand-in: the Play billing library is not served here, so this plain replacement,
// written from UpgradeBillingManager's calls only, lets the app run. It answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    private static final Set<String> boughtSkus = new HashSet<>();
    private static final Set<String> acknowledgedTokens = new HashSet<>();

    /** Only a test calls this: marks an in-app SKU bought (not yet acknowledged) or not bought. */
    public static synchronized void setBought(String sku, boolean bought) {
        acknowledgedTokens.remove(Purchase.tokenOf(sku));
        if (bought) {
            boughtSkus.add(sku);
        } else {
            boughtSkus.remove(sku);
        }
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, while the real library's builder keeps it to reach the Play
        // billing service.
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases: nothing to do here. */
        public Builder a() {
            return this;
        }

        /** Builds the client. */
        public BillingClient b() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Here the client is ready at once and setup is reported OK inside this call; the real
        // client binds to the Play service and answers later.
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /** Whether the client is ready. */
    public boolean a() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        if ("inapp".equals(params.type)) {
            for (String sku : params.skus) {
                details.add(new SkuDetails(sku, "none (billing stand-in)"));
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = null;
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        synchronized (BillingClient.class) {
            if (params.skuDetails != null && boughtSkus.contains(params.skuDetails.a())) {
                purchases = Collections.singletonList(purchaseOf(params.skuDetails.a()));
                result = new BillingResult(BillingResponseCode.OK);
            }
        }
        // The listener hears the outcome before this returns, with no purchase screen; the real
        // client shows Google Play's purchase flow and reports later.
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    /** Queries the purchases of a SKU type. */
    public Purchase.PurchasesResult a(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            if ("inapp".equals(skuType)) {
                for (String sku : boughtSkus) {
                    purchases.add(purchaseOf(sku));
                }
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /** Acknowledges a purchase. */
    public void a(a params, b acknowledgeListener) {
        synchronized (BillingClient.class) {
            acknowledgedTokens.add(params.purchaseToken);
        }
        acknowledgeListener.a(new BillingResult(BillingResponseCode.OK));
    }

    private static Purchase purchaseOf(String sku) {
        return new Purchase(sku, acknowledgedTokens.contains(Purchase.tokenOf(sku)));
    }
}

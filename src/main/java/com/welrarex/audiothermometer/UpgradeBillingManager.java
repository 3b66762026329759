/*
 * Connects to the billing library for a single in-app upgrade product and reports ownership
 * through UpgradeListener. The constructor builds the client with itself as purchase listener and
 * starts the connection; once setup reports OK it asks for the product's details and checks
 * existing purchases. Purchases come in either through onPurchasesUpdated after launchPurchaseFlow
 * or through restorePurchases, and both call notifyUpgraded for the matching id and pass purchased
 * items to consumePurchase. The stored details must arrive before launchPurchaseFlow can use them.
 */
package com.welrarex.audiothermometer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.a;
import com.android.billingclient.api.b;

import java.util.ArrayList;
import java.util.List;

public class UpgradeBillingManager implements b, PurchasesUpdatedListener {
    private BillingClient billingClient;
    UpgradeListener listener;
    private final SharedPreferences preferences;
    interface UpgradeListener {
        void onUpgradeUnlocked();
    }
    /**
     * Setup is asynchronous; nothing is queried until onBillingSetupFinished reports OK.
     */
    UpgradeBillingManager(Activity context, UpgradeListener listener) {
        this.listener = listener;
        preferences = context.getPreferences(Context.MODE_PRIVATE);
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .a()
                .b();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.e("LOG_TAG", "disconnected");
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e("LOG_TAG", "IAB setup finished");
                // The details query and the purchase check run only after a successful setup
                // result.
                if(billingResult.a() == BillingClient.BillingResponseCode.OK) {
                    Log.e("LOG_TAG", "Updating sku list..");
                    querySkuDetails();
                    Log.e("LOG_TAG", "Updating purchase list..");
                    restorePurchases();
                }
            }
        });
    }

    private String upgradeDescription;
    private SkuDetails upgradeDetails;
    /**
     * Keeps the entry for the upgrade id; upgradeDescription and upgradeDetails stay null until
     * the query returns OK with that id.
     */
    private void storeSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.a() != BillingClient.BillingResponseCode.OK || skuDetailsList == null)
            return;
        for (SkuDetails skuDetails : skuDetailsList) {
            String sku = skuDetails.a();
            String serverPrice = skuDetails.c();
            if ("precision_and_confidence_interval".equals(sku)) {
                upgradeDescription = serverPrice;
                upgradeDetails = skuDetails;
            }
        }
    }
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<> ();
        skuList.add("precision_and_confidence_interval");
        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.a(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                storeSkuDetails(billingResult, skuDetailsList);
            }
        });
    }
    /**
     * Builds the flow from upgradeDetails, which is null until storeSkuDetails has seen the
     * upgrade entry.
     */
    public void launchPurchaseFlow(final Activity activity) {
        BillingFlowParams billingFlowParams = BillingFlowParams.j()
                .setSkuDetails(upgradeDetails)
                .a();
        Log.e("LOG_TAG", " built..");
        billingClient.launchBillingFlow(activity, billingFlowParams);
        Log.e("LOG_TAG", " launched..");
    }
    /**
     * Callback for the consume call in consumePurchase; results are ignored.
     */
    @Override
    public void a(BillingResult billingResult) {

    }
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.a() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.a() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e("LOG_TAG", "user cancelled..");
        } else {
            Log.e("LOG_TAG", "something else wrong..");
        }
    }
    /**
     * Only purchases in PURCHASED state are handled; the listener fires just for the upgrade id,
     * but every purchased item is passed to consumePurchase.
     */
    void handlePurchase(Purchase purchase) {
        if(purchase.c() == Purchase.PurchaseState.PURCHASED) {
            if(purchase.a().equals("precision_and_confidence_interval"))
                notifyUpgraded();
            Log.e("LOG_TAG", "handling..");
            consumePurchase(purchase);
        }
    }

    public boolean isReady() {
        // restorePurchases returns early unless this reports true.
        return billingClient.a();
    }

    public String getUpgradeDescription() {
        return upgradeDescription;
    }

    void consumePurchase(Purchase purchase) {
        // Skipped when purchase.d() is true; otherwise the consume call passes this class as its b
        // callback.
        if (!purchase.d()) {
            a consumeParams =
                    a.c()
                            .a(purchase.b())
                            .a();
            billingClient.a(consumeParams, this);
        }
    }
    /**
     * Reads the purchase list synchronously and notifies the listener once for each purchased
     * entry matching the upgrade id.
     */
    public void restorePurchases() {
        if(!isReady())
            return;
        Log.e("LOG_TAG", "updating purchases..");
        List<Purchase> purchases = billingClient.a("inapp").a();
        for(Purchase purchase : purchases)
            if("precision_and_confidence_interval".equals(purchase.a())) {
                if(purchase.c() == Purchase.PurchaseState.PURCHASED) {
                    consumePurchase(purchase);
                    Log.e("LOG_TAG", "precision_and_confidence_interval is bought");
                    notifyUpgraded();
                }
            }
    }

    void notifyUpgraded() {
        // listener is assumed non-null; a null listener throws NullPointerException here.
        listener.onUpgradeUnlocked();
    }
}

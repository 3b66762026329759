/*
 * Robolectric tests of the help and upgrade dialogs, reached through MainActivity's buttons. Each
 * test starts the app with TestApp.start, clicks a button, takes the newest dialog from
 * ShadowAlertDialog, and checks its views, the stored preferences and the gauge text. Purchases
 * come from the billing client in stubs, where BillingClient.setBought marks the product bought.
 * That bought state is static, so it outlives a single test and is cleared after each one.
 */
package com.welrarex.audiothermometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The in-app product the app sells; setBought, the purchase query and the acknowledgement are
     * all keyed by this value.
     */
    static final String SKU = "precision_and_confidence_interval";

    /**
     * Runs after every test so that a purchase made in one test cannot unlock the next; setBought
     * with false also drops the product's acknowledgement.
     */
    @After
    public void notBought() {
        BillingClient.setBought(SKU, false);
    }

    @Test
    public void helpDialogPicksTheUnit() {
        MainActivity activity = TestApp.start().get();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // The unit is stored before the dialog opens, so the dialog must read it back:
        // radioButton2 is expected checked, and the later --°F text ties it to Fahrenheit.
        preferences.edit().putBoolean("usesFahrenheit", true).apply();
        activity.infoButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton2)).isChecked());
        // help_upgrade stays hidden until the upgrade is unlocked.
        assertEquals(View.GONE, dialog.findViewById(R.id.help_upgrade).getVisibility());

        // A unit click both saves the preference and changes the first text the gauge draws, at
        // once and without reopening anything.
        dialog.findViewById(R.id.radioButton1).performClick();
        assertFalse(preferences.getBoolean("usesFahrenheit", true));
        assertEquals("--°C", TestApp.textsDrawn(activity.netView).get(0));
        dialog.findViewById(R.id.radioButton2).performClick();
        assertTrue(preferences.getBoolean("usesFahrenheit", false));
        assertEquals("--°F", TestApp.textsDrawn(activity.netView).get(0));
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());

        // Unlocking directly, without billing, is enough for a newly opened help dialog to show
        // help_upgrade.
        activity.onUpgradeUnlocked();
        activity.infoButton.performClick();
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.help_upgrade).getVisibility());
    }

    @Test
    public void upgradeDialogLaunchesAPurchaseThatStaysUnpaid() {
        MainActivity activity = TestApp.start().get();
        // With nothing bought, the stub's purchase flow answers BILLING_UNAVAILABLE, so the dialog
        // closes while the gauge stays locked and the upgrade button stays visible.
        activity.upgradeButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The text built from the price that the stub's SKU query returns for the in-app product.
        assertEquals("Price: none (billing stand-in)", ((TextView) dialog.findViewById(R.id.price_text)).getText().toString());
        Button buy = dialog.findViewById(R.id.upgrade_button);
        assertTrue(buy.isEnabled());
        buy.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.netView.upgraded);
        assertEquals(View.VISIBLE, activity.upgradeButton.getVisibility());

        // A second opening of the dialog checks that cancel also closes it.
        activity.upgradeButton.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void boughtUpgradeUnlocksAndIsAcknowledged() {
        MainActivity activity = TestApp.start().get();
        // The product is marked bought only after start, so only the purchase flow launched from
        // the dialog can unlock it here.
        BillingClient.setBought(SKU, true);
        activity.upgradeButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.upgrade_button).performClick();
        assertUnlocked(activity);
    }

    @Test
    public void boughtUpgradeIsRestoredOnResume() {
        ActivityController<MainActivity> controller = TestApp.start();
        assertFalse(controller.get().netView.upgraded);
        BillingClient.setBought(SKU, true);
        // Nothing else happens between these calls, so the unlock must come from the purchase
        // query the activity makes when it resumes.
        controller.pause().resume();
        assertUnlocked(controller.get());
    }

    /**
     * Checks the three effects of a bought upgrade: the gauge is upgraded, the upgrade button is
     * hidden, and the purchase is acknowledged.
     */
    static void assertUnlocked(MainActivity activity) {
        assertTrue(activity.netView.upgraded);
        assertEquals(View.GONE, activity.upgradeButton.getVisibility());
        // A new client reads the same static sets, so its query returns the purchase the app
        // acknowledged: b() builds the client, a("inapp") queries, a() lists the purchases, and
        // d() gives the acknowledgement.
        List<Purchase> purchases = BillingClient.newBuilder(activity).b().a("inapp").a();
        assertTrue(purchases.get(0).d());
    }
}

/*
 * Runs the remove-ads purchase. PurchaseItem starts the billing flow for the single SKU, and the
 * client reports back through onPurchasesUpdated on this object. On a paid answer it sets the
 * removed_ads flag; otherwise it tells the user the purchase did not complete.
 */
package com.downloader.mobialldownloader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

import java.util.List;

/**
 * Buys the "remove ads" item. Only a paid answer from billing stores removed_ads, which
 * Utils.isInAppPurchased reads.
 */
public class BillingLibrary implements BillingClient.PurchasesUpdatedListener {

    static final String ITEM_SKU = "remove_ads";

    private final Activity activity;
    private final BillingClient billingClient;

    public BillingLibrary(Activity activity) {
        this.activity = activity;
        // Registers this object as the client's listener, so each result of launchBillingFlow
        // arrives in onPurchasesUpdated.
        billingClient = new BillingClient(this);
    }

    public void PurchaseItem(Activity activity) {
        billingClient.launchBillingFlow(activity, ITEM_SKU);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<String> purchasedSkus) {
        // A null list, a list without this SKU, or any code other than OK all count as not paid.
        if (responseCode == BillingClient.OK && purchasedSkus != null && purchasedSkus.contains(ITEM_SKU)) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(Utils.MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putBoolean("removed_ads", true);
            editor.apply();
            Toast.makeText(activity, "Ads removed. Restart the app to see it without ads.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "Purchase not completed", Toast.LENGTH_SHORT).show();
        }
    }
}

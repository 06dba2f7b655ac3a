/*
 * Stand-in for Google Play billing, which no registry here serves and which is not rebuilt. It
 * answers every purchase unpaid; only a test's own call to setPaidForTest can make it answer paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<String> purchasedSkus);
    }

    private static boolean paid = false;
    private final PurchasesUpdatedListener listener;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    /** Answers on the main thread, as Play billing does. */
    public void launchBillingFlow(Activity activity, String sku) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
                paid ? OK : USER_CANCELED, paid ? Collections.singletonList(sku) : null));
    }
}

/*
 * Static helpers checked before ads are tried: one reads the stored ad-removal purchase flag, the
 * other checks for an active network.
 */
package com.downloader.mobialldownloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class Utils {
    public static final String MY_PREFS_NAME = "MyPrefsFile";

    public static boolean isInAppPurchased(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME,
                Context.MODE_PRIVATE);

        // A missing key yields false, so a fresh install counts as not purchased.
        return prefs.getBoolean("removed_ads", false);
    }

    public static Boolean isNetworkAvaialable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // With no active network the user is warned by a toast, a side effect of this check, and
        // false is returned.
        if (networkInfo == null) {
            Toast.makeText(context, "Please turn on Internet ", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}

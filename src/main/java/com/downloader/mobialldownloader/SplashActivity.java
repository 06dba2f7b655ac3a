/*
 * Shows a splash screen, may play a Unity interstitial ad, then opens HomeActivity and finishes
 * itself. An ad is tried only when ad removal has not been bought and a network is present;
 * otherwise HomeActivity opens after 3000 ms. The load callbacks and the 10000 ms timeout share
 * the isDone flag: whichever comes first sets it, and later ones see it set and do nothing.
 * startActivityWithDelay acts only once isDone is true.
 */
package com.downloader.mobialldownloader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;

public class SplashActivity extends AppCompatActivity {

    /**
     * Kept so it can be removed from UnityAds just before leaving; stays null when no ad is tried.
     */
    UnityAdsListener myAdsListener;

    /**
     * Set by whichever of load success, load failure or timeout comes first; for example a load
     * failure at 2 s opens HomeActivity at about 2.5 s, and the timeout at 10 s then finds the
     * flag set.
     */
    boolean isDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (!Utils.isInAppPurchased(SplashActivity.this) && Utils.isNetworkAvaialable(SplashActivity.this)) {
            myAdsListener = new UnityAdsListener();
            UnityAds.addListener(myAdsListener);

            // On load a ready ad is shown, and the move to HomeActivity then waits for the
            // listener's finish or error callback. An ad that is not ready moves on at once.
            UnityAds.load("Interstitial", new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    if (!isDone) {
                        isDone = true;
                        if (UnityAds.isReady("Interstitial")) UnityAds.show(SplashActivity.this, "Interstitial");
                        else startActivityWithDelay(500l);
                    }
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    if (!isDone) {
                        isDone = true;
                        startActivityWithDelay(500l);
                    }
                }
            });

            // Fallback in case the ad neither loads nor fails in time
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDone) {
                        isDone = true;
                        startActivityWithDelay(50l);
                    }
                }
            }, 10000);
        } else {
            isDone = true;
            startActivityWithDelay(3000l);
        }
    }

    /**
     * Calls made while isDone is still false are dropped, so an ad finish or error reported before
     * the flag is set opens nothing.
     */
    private void startActivityWithDelay(long delayMillis) {
        if (isDone) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (myAdsListener != null) UnityAds.removeListener(myAdsListener);
                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                    finish();
                }
            }, delayMillis);
        }
    }

    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsFinish(String surfacingId, UnityAds.FinishState finishState) {
            startActivityWithDelay(500l);
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            startActivityWithDelay(500l);
        }

        @Override
        public void onUnityAdsReady(String surfacingId) {
        }

        @Override
        public void onUnityAdsStart(String surfacingId) {
        }
    }
}

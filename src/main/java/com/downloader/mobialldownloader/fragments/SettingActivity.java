/*
 * Fills two labels once, when the screen is created: the save folder from
 * DownloadService.getVideoFolder, which differs above Android Q, and the ad state from
 * Utils.isInAppPurchased. Nothing refreshes them while the screen stays open.
 */
package com.downloader.mobialldownloader.fragments;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.downloader.mobialldownloader.DownloadService;
import com.downloader.mobialldownloader.R;
import com.downloader.mobialldownloader.Utils;

/**
 * Shows what the app's settings hold: where videos are saved and whether ads are removed.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain tvFolder and tvAds, which the next lines cast to TextView.
        setContentView(R.layout.activity_setting);
        ((TextView) findViewById(R.id.tvFolder)).setText(DownloadService.getVideoFolder(this).getAbsolutePath());
        ((TextView) findViewById(R.id.tvAds)).setText(Utils.isInAppPurchased(this) ? "Removed" : "Shown");
    }
}

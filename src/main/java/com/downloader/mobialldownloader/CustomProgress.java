/*
 * Wraps one ProgressDialog that cannot be cancelled and whose message changes from finding a link
 * to a download percentage.
 */
package com.downloader.mobialldownloader;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The progress dialog HomeActivity shows while a link is resolved.
 */
public class CustomProgress {

    private ProgressDialog mDialog;

    /**
     * Must run before the other methods, because they use mDialog without a null check.
     */
    public void initliazeDialog(Activity activity) {
        mDialog = new ProgressDialog(activity);
        mDialog.setCancelable(false);
    }

    public void findlinkProgress() {
        mDialog.setMessage("Finding link...");
        mDialog.show();
    }

    public void updateProgress(int progress) {
        mDialog.setMessage("Downloading " + progress + "%");
    }

    public void hideProgress() {
        // Makes a second hide, or a hide before any show, do nothing.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}

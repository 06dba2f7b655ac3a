/*
 * A started service watches the clipboard and, when copied text begins with one of a fixed set of
 * video-site URL prefixes, opens HomeActivity with that text as EXTRA_TEXT. The listener is
 * registered on the first start command and unregistered in onDestroy. START_STICKY asks the
 * system to recreate the service after it is killed.
 */
package com.downloader.mobialldownloader;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Objects;

public class WTF_Service extends Service {

    /** Added on the first start only, and removed when the service is destroyed. */
    ClipboardManager.OnPrimaryClipChangedListener listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The null check keeps repeated start commands from adding a second listener.
        if (clipboardManager != null && listener == null) {
            // Opens the home screen when a supported video link is copied
            listener = () -> {
                try {
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    Objects.requireNonNull(clipData);
                    String text = clipData.getItemAt(0).getText().toString();
                    if (text.startsWith("https://www.facebook.com") || text.startsWith("https://www.instagram.com") ||
                            text.startsWith("https://www.dailymotion.com") || text.startsWith("https://twitter.com") ||
                            text.startsWith("https://vimeo.com") || text.startsWith("https://l.likee")) {
                        Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
                        homeIntent.putExtra(Intent.EXTRA_TEXT, text);
                        // Needed because the activity is started from a service rather than from
                        // an activity.
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                    }
                } catch (Exception e) {
                }
            };
            clipboardManager.addPrimaryClipChangedListener(listener);
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (listener != null) ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Downloads files from a started foreground service. Each start command names a url, gets its own
 * notification keyed by startId, and queues a task on a single-thread executor, so transfers run
 * one at a time in arrival order. The task streams the response into the video folder and updates
 * the notification whenever the percentage changes. It then posts back to the main thread to leave
 * the foreground, show the final state and stop for that startId.
 */
package com.downloader.mobialldownloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves the address in the "url" extra into the video folder, one download after another, and
 * shows each one's progress in its notification. It stops itself once the last one is done.
 */
public class DownloadService extends Service {

    private static final String CHANNEL_ID = "downloads";

    /**
     * One worker thread, so a second command's download waits until the first one finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler; the worker posts its final notification and its stop call through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Above Q the app-specific external folder, which needs no storage permission; older versions
     * use the shared path from FileUtils.
     */
    public static File getVideoFolder(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return new File(context.getExternalFilesDir(null), "MobiVideos");
        }
        return FileUtils.downloadPath;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra("url");
        final File file = new File(getVideoFolder(this), HomeActivity.getFilenameFromURL(url));
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(file.getName())
                .setProgress(100, 0, false);
        // startId also serves as the notification id, so each queued download keeps its own
        // notification.
        startForeground(startId, builder.build());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    file.getParentFile().mkdirs();
                    final URLConnection connection = new URL(url).openConnection();
                    // This is -1 when the server sends no length; progress then stays at 0%.
                    final int lengthOfFile = connection.getContentLength();
                    try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                        final byte[] data = new byte[8192];
                        long total = 0;
                        // Starts at -1 so the first chunk always posts a notification, even at 0%.
                        int reported = -1;
                        for (int count; (count = input.read(data)) != -1; ) {
                            output.write(data, 0, count);
                            total += count;
                            // total is a long because total * 100 as an int would overflow past
                            // about 21 MB. For example, 4,096 of 8,192 bytes gives 50.
                            final int progress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
                            // Notifies only when the whole percentage changes, not once for every
                            // 8 KB chunk.
                            if (progress != reported) {
                                reported = progress;
                                manager.notify(startId, builder.setProgress(100, progress, false).setContentText(progress + "%").build());
                            }
                        }
                    }
                } catch (final IOException e) {
                    // Removes the partial file, so a failed download leaves no truncated video
                    // behind.
                    file.delete();
                    // A max and progress of zero remove the bar; the final notify then shows only
                    // the failure text.
                    builder.setProgress(0, 0, false).setContentText("Download failed");
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The last report stays on screen as a plain notification.
                        stopForeground(STOP_FOREGROUND_DETACH);
                        manager.notify(startId, builder.build());
                        // Stops the service only if no later start command has arrived since this
                        // startId.
                        stopSelf(startId);
                    }
                });
            }
        });
        // The service is not restarted after being killed, so a lost download is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run; no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

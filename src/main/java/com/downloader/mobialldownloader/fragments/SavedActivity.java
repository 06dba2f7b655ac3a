/*
 * Shows the videos saved in the app's download folder as a list with thumbnails, after the user
 * grants storage-read permission. At startup and on each swipe-to-refresh, the same permission
 * check runs. On each grant it starts a new FetchData task, which scans the folder off the main
 * thread through getVideoDetailArrayList. Back on the main thread, it shows either the list or an
 * empty-state message, and stops the refresh spinner. Users who have not purchased see a banner,
 * and a video ad is shown on back press if one has loaded.
 */
package com.downloader.mobialldownloader.fragments;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.downloader.mobialldownloader.FileUtils;
import com.downloader.mobialldownloader.R;
import com.downloader.mobialldownloader.Utils;
import com.downloader.mobialldownloader.VideoDetail;
import com.downloader.mobialldownloader.adapter.MyAdapter;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SavedActivity extends AppCompatActivity {
    RecyclerView mRecyclerView;
    Context context;
    TextView noVideo;
    SwipeRefreshLayout swipeRefreshLayout;
    ArrayList<VideoDetail> videoDetailArrayList;
    MyAdapter myAdapter;
    FrameLayout bannerContainer;
    /**
     * Shared by the startup check and the refresh check, so both paths end in the same two
     * outcomes.
     */
    PermissionListener permissionlistener = new PermissionListener() {

        @Override
        public void onPermissionGranted() {
            // A new task is built on every grant because an AsyncTask instance can only be
            // executed once.
            new FetchData().execute();
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            Toast.makeText(SavedActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            // No FetchData runs on denial, so the spinner has to be stopped here or it keeps
            // spinning.
            swipeRefreshLayout.setRefreshing(false);

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_fb_video);
        // The application context is kept for getVideoDetailArrayList, which calls
        // getExternalFilesDir on it from the background thread.
        context = getApplicationContext();
        bannerContainer = findViewById(R.id.banner_container);
        mRecyclerView = findViewById(R.id.fbRecyler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        noVideo = findViewById(R.id.noVideo);
        swipeRefreshLayout=findViewById(R.id.swiperefresh);
        // Ads load only for users who have not purchased: a 320x50 banner, plus a preload of the
        // "video" placement that onBackPressed later shows.
        if (!Utils.isInAppPurchased(this)) {
            BannerView bottomBanner = new BannerView(this, "Banner", new UnityBannerSize(320, 50));
            bottomBanner.load();
            bannerContainer.addView(bottomBanner);
            UnityAds.load("video");

        }else{
            bannerContainer.setVisibility(View.GONE);
        }

        // Installs a VM policy built from an empty builder, so no VM-level StrictMode checks stay
        // enabled.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not fetch downloaded videos\n\nPlease turn on permissions")
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();

        // Refreshing repeats the permission check instead of scanning directly, so a permission
        // revoked mid-session is caught again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                TedPermission.with(SavedActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage("If you reject permission,you can not fetch downloaded videos\n\nPlease turn on permissions")
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .check();

            }
        });
    }

    /**
     * Rebuilds the field list on every call. It returns null when the folder has no entries or
     * cannot be listed, and a possibly empty list when files exist but none are videos. It runs
     * inside doInBackground because it reads the disk and decodes thumbnails.
     */
    public ArrayList<VideoDetail> getVideoDetailArrayList() {
        videoDetailArrayList = new ArrayList<>();
        File mediaStorageDir;
        // Above Android 10 it reads the app-specific external folder MobiVideos; otherwise it
        // reads FileUtils.downloadPath.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
            mediaStorageDir = new File(context.getExternalFilesDir(null) + File.separator + "MobiVideos"+ File.separator);
        }else {
           mediaStorageDir= FileUtils.downloadPath;
        }

        // mkdir creates only the last path segment and its result is ignored; if the folder still
        // does not exist, listFiles returns null and the method returns null.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }
        File[] fileList = mediaStorageDir.listFiles();
        if (fileList != null && fileList.length > 0) {
            for (File fl : fileList) {
                if (fl.exists() && fl.getAbsolutePath().endsWith("mp4") || fl.getAbsolutePath().endsWith("3gp")) {
                    VideoDetail videoDetail = new VideoDetail();

                    videoDetail.setFile_name(fl.getName());
                    videoDetail.setFile_path(fl.getAbsolutePath());
                    // Builds a small MICRO_KIND thumbnail; the result can be null when the file
                    // cannot be decoded, and it is stored as is.
                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(
                            fl.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                    videoDetail.setmBtimap(thumbnail);
                    videoDetailArrayList.add(videoDetail);
                }
            }
            // Reverses the order that listFiles returned, an order the File API does not
            // guarantee.
            Collections.reverse(videoDetailArrayList);
            return videoDetailArrayList;
        }
        // onPostExecute treats null the same as an empty list and shows the empty-state message.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // The ad is shown only if the preloaded placement is ready; super.onBackPressed then
        // finishes the activity either way.
        if (UnityAds.isReady("video")) {
            UnityAds.show(SavedActivity.this, "video");
        }
        super.onBackPressed();
    }

    /**
     * Finds videos through the MediaStore rather than the file system, keeping rows whose stored
     * path contains the folder pattern, sorted by display name A to Z. Each row's real path is
     * resolved through FileUtils.getPath.
     */
    ArrayList<VideoDetail> getVideos(){
        ArrayList<VideoDetail> videoList = new ArrayList<>();
        Uri collection;
        // From Android 10 the collection URI comes from the named external volume; older versions
        // use the fixed external content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection =
                    MediaStore.Video.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL);
        } else {
            collection =
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE
        };
        // With % on both sides of the argument, LIKE matches any path that contains that folder
        // string anywhere.
        String selection = MediaStore.Video.Media.DATA + " LIKE ? ";
        String[] selectionArgs = new String[]{
                "%/storage/emulated/0/All Video Downloader%"
        };
        String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";
        try (Cursor cursor = getApplicationContext().getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            // Cache column indices.
            int idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            // Column indices are looked up once, outside the loop, and the lookup throws if a
            // projected column is missing.
            int nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int sizeColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);

            while (cursor.moveToNext()) {
                // Get values of columns for a given video.
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                int size = cursor.getInt(sizeColumn);

                // Appends the row id to the external video URI, for example id 42 gives that URI
                // ending in /42.
                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);


                VideoDetail videoDetail = new VideoDetail();
                videoDetail.setFile_name(name);
                // The same URI is resolved to a path here and again for the thumbnail on the next
                // statement.
                videoDetail.setFile_path(FileUtils.getPath(SavedActivity.this, contentUri));

                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(
                        FileUtils.getPath(SavedActivity.this, contentUri), MediaStore.Images.Thumbnails.MICRO_KIND);
                videoDetail.setmBtimap(thumbnail);
                videoList.add(videoDetail);

            }
            Log.e("TAG", "getVideos: " + videoList.size());
        }
        return videoList;
    }

    /**
     * Moves the folder scan off the main thread: the HUD appears before the scan, and the result
     * is applied to the views after it.
     */
    class FetchData extends AsyncTask<String, String, ArrayList<VideoDetail>> {
        KProgressHUD progressHUD;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Because the HUD is cancellable, the user can dismiss it while the scan keeps
            // running.
            progressHUD = KProgressHUD.create(SavedActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Loading...")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected ArrayList<VideoDetail> doInBackground(String... link) {
            return getVideoDetailArrayList();
        }

        @Override
        protected void onPostExecute(ArrayList<VideoDetail> videoDetails) {
            progressHUD.dismiss();
            if (videoDetails != null && videoDetails.size() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                noVideo.setVisibility(View.GONE);
                // A fresh adapter is created on every fetch, replacing the previous one together
                // with its list.
                myAdapter = new MyAdapter(SavedActivity.this, videoDetails);
                mRecyclerView.setAdapter(myAdapter);
            } else {
                noVideo.setText("No video downloaded yet");
                noVideo.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
           // Reached in both branches, so every fetch ends the swipe-refresh animation.
           swipeRefreshLayout.setRefreshing(false);
        }

    }
}

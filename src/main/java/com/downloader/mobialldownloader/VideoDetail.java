/*
 * Plain mutable holder for one saved video: its file name, its path and a Bitmap. Nothing is
 * checked; each getter returns what its setter last stored, or null before that.
 */
package com.downloader.mobialldownloader;

import android.graphics.Bitmap;

/**
 * One saved video in SavedActivity's list.
 */
public class VideoDetail {
    private String file_name;
    private String file_path;
    private Bitmap mBtimap;

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public Bitmap getmBtimap() {
        return mBtimap;
    }

    public void setmBtimap(Bitmap mBtimap) {
        this.mBtimap = mBtimap;
    }
}

/*
 * Plain mutable holder for one quality of a video; all four values are strings and stay null until
 * set.
 */
package com.downloader.mobialldownloader.browser;

/**
 * One quality of a video in QualityDialogActivity's list.
 */
public class VideoModel {
    private String name;
    private String url;
    /**
     * A decimal byte count as text; QualityAdapter parses it with Long.parseLong before formatting
     * it.
     */
    private String size;
    private String quality;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}

package com.downloader.mobialldownloader.model;

import java.util.List;

/**
 * The Twitter video API's answer: {"videos": [{"url": "...", "type": "video" or "image"}, ...]}.
 */
public class TwitterResponse {

    private List<Video> videos;

    public List<Video> getVideos() {
        return videos;
    }

    public static class Video {
        private String url;
        private String type;

        public String getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }
    }
}

/*
 * Small working replacement for the Facebook URL extractor library, which no registry here serves.
 * It fetches the link's page off the main thread and takes the video's address from its og:video
 * meta tag or, failing that, from the page's hd_src, sd_src or playable_url value.
 */
package com.ashudevs.facebookurlextractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FacebookExtractor {

    private static final Pattern SOURCE = Pattern.compile("\"(?:hd_src|sd_src|playable_url)\":\"([^\"]+)\"");

    protected abstract void onExtractionComplete(FacebookFile facebookFile);

    protected abstract void onExtractionFail(String error);

    public void Extractor(Context context, String link) {
        Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            String url = "";
            String error = "No video found";
            try {
                Document page = Jsoup.connect(link).get();
                url = page.select("meta[property=og:video], meta[property=og:video:url]").attr("content");
                if (url.isEmpty()) {
                    Matcher matcher = SOURCE.matcher(page.html());
                    if (matcher.find()) {
                        url = matcher.group(1).replace("\\/", "/");
                    }
                }
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            String videoUrl = url;
            String failure = error;
            handler.post(() -> {
                if (videoUrl.isEmpty()) {
                    onExtractionFail(failure);
                } else {
                    onExtractionComplete(new FacebookFile(videoUrl));
                }
            });
        });
    }
}

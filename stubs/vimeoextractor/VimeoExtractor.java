/*
 * Small working replacement for the Vimeo extractor library, which no registry here serves. It
 * reads the video id from the link, fetches the video's public player configuration and hands the
 * title and the progressive files (quality -> direct address) to the listener, off the main thread.
 */
package vimeoextractor;

import org.json.JSONArray;
import org.json.JSONObject;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VimeoExtractor {

    private static final Pattern VIDEO_ID = Pattern.compile("vimeo\\.com/(?:.*/)?(\\d+)");
    private static VimeoExtractor instance;

    public static VimeoExtractor getInstance() {
        if (instance == null) {
            instance = new VimeoExtractor();
        }
        return instance;
    }

    public void fetchVideoWithURL(String url, String referrer, OnVimeoExtractionListener listener) {
        Executors.newSingleThreadExecutor().execute(() -> {
            VimeoVideo video;
            try {
                Matcher matcher = VIDEO_ID.matcher(url);
                if (!matcher.find()) {
                    throw new IOException("No video id in " + url);
                }
                JSONObject config = new JSONObject(read("https://player.vimeo.com/video/" + matcher.group(1) + "/config", referrer));
                JSONArray files = config.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
                Map<String, String> streams = new LinkedHashMap<>();
                for (int i = 0; i < files.length(); i++) {
                    streams.put(files.getJSONObject(i).getString("quality"), files.getJSONObject(i).getString("url"));
                }
                video = new VimeoVideo(config.getJSONObject("video").getString("title"), streams);
            } catch (Exception e) {
                listener.onFailure(e);
                return;
            }
            listener.onSuccess(video);
        });
    }

    private static String read(String address, String referrer) throws IOException {
        Connection connection = Jsoup.connect(address).ignoreContentType(true);
        if (referrer != null) {
            connection.referrer(referrer);
        }
        return connection.execute().body();
    }
}

/*
 * Shows download choices for one Dailymotion or Vimeo page URL, which arrives in the "list" intent
 * extra, with a short preview of the first choice. Ads are added when Utils.isInAppPurchased
 * returns false. onCreate picks a parser by URL: Vimeo streams come from VimeoExtractor, while a
 * Dailymotion embed page is scraped on a background executor for a playlist URL that ParseM3u8
 * then reads for variants with progressive links. Both paths build VideoModel entries, probe each
 * link with getFileSize, and pass the list to LoadAdapter on the main thread. Tapping an entry
 * calls DownloadFile, which starts DownloadService; a playlist with no usable size leads to
 * ShowDialogExit.
 */
package com.downloader.mobialldownloader.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.mobialldownloader.DownloadService;
import com.downloader.mobialldownloader.R;
import com.downloader.mobialldownloader.Utils;
import com.downloader.mobialldownloader.listener.ClickListener;
import com.github.ybq.android.spinkit.SpinKitView;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import vimeoextractor.OnVimeoExtractionListener;
import vimeoextractor.VimeoExtractor;
import vimeoextractor.VimeoVideo;

public class QualityDialogActivity extends AppCompatActivity {
    /**
     * Loading spinner; it is hidden only once a parser posts its results, so it stays visible when
     * parsing fails or no parser runs.
     */
    SpinKitView spinKitView;
    RecyclerView mRecyclerView;
    VideoView ivThumbnail;
    TextView tvName;
    /**
     * The URL last tapped in the quality list, set by clickListener before DownloadFile runs.
     */
    String url;
    String vidUrl;
    /**
     * Entries shown by the list. The Vimeo path appends to this list, while the playlist paths
     * replace it with a newly built list.
     */
    ArrayList<VideoModel> videoModelArrayList;
    Context context;
    QualityAdapter qualityAdapter;
    RelativeLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.quality_dialog);
        spinKitView = findViewById(R.id.spin_kit);
        mRecyclerView = findViewById(R.id.recyclerview);
        ivThumbnail = findViewById(R.id.ivThumbnail);
        tvName = findViewById(R.id.tvName);
        // The source page URL. Only the two substring checks below read it, so a URL matching
        // neither starts no parsing and leaves the spinner showing.
        vidUrl = getIntent().getStringExtra("list");
        videoModelArrayList = new ArrayList<>();
        adContainer = findViewById(R.id.framelayoutAds);
        // Users without the purchase get a banner now and an interstitial loaded under the "video"
        // placement, which clickListener shows later if it is ready.
        if (!Utils.isInAppPurchased(this)) {
            loadStartAppNative();
            UnityAds.load("video");
        } else {
            adContainer.setVisibility(View.GONE);
        }
        // A URL containing "google" never reaches either parser, even when it also names one of
        // the two sites.
        if (!vidUrl.contains("google") && vidUrl.contains("dailymotion")) {
            ParseDailymotion(vidUrl);
        } else if (!vidUrl.contains("google") && vidUrl.contains("vimeo")) {
            ParseVimeo(vidUrl);
        }


    }

    /**
     * Shows an empty or null list as a toast only. Otherwise the first entry supplies both the
     * title and the preview video, and the adapter reports taps through clickListener.
     */
    void LoadAdapter(ArrayList<VideoModel> videoModelArrayList) {
        if (videoModelArrayList != null && videoModelArrayList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            tvName.setText(videoModelArrayList.get(0).getName());
            // The preview streams straight from the first variant's remote URL, so playback starts
            // only after the player prepares.
            ivThumbnail.setVideoPath(videoModelArrayList.get(0).getUrl());
            ivThumbnail.requestFocus();

            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            qualityAdapter = new QualityAdapter(this, videoModelArrayList, clickListener);
            mRecyclerView.setAdapter(qualityAdapter);
            ivThumbnail.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(final MediaPlayer mp) {
                    ivThumbnail.start();

                    // The controller is attached only once the video reports a size, which also
                    // anchors it to a view that has been laid out. Each size change builds a new
                    // controller and schedules another pause.
                    mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                            MediaController mediaController = new MediaController(QualityDialogActivity.this);
                            ivThumbnail.setMediaController(mediaController);
                            mediaController.setAnchorView(ivThumbnail);
                            // Pausing one second (1000 ms) after the size is known leaves the
                            // preview on a brief clip instead of playing it through.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ivThumbnail.pause();
                                }
                            }, 1000);

                        }
                    });
                }
            });
        } else {
            Toast.makeText(context, "No video founded..", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Builds a 320x50 banner for the "Banner" placement, starts loading it, and replaces whatever
     * the ad container held before.
     */
    private void loadStartAppNative() {
        BannerView bannerView = new BannerView(this, "Banner", new UnityBannerSize(320, 50));
        bannerView.load();
        adContainer.removeAllViews();
        adContainer.addView(bannerView);

    }


    /**
     * Receives the URL of the tapped variant from QualityAdapter.
     */
    ClickListener clickListener = new ClickListener() {
        @Override
        public void OnClick(String string) {
            try {
                url = string;
                // Both branches start the download. The branch without the purchase also shows the
                // interstitial, but only if it has finished loading; otherwise no ad appears.
                if (Utils.isInAppPurchased(QualityDialogActivity.this)) {
                    DownloadFile(url);
                } else {
                    DownloadFile(string);
                    if (UnityAds.isReady("video")) {
                        UnityAds.show(QualityDialogActivity.this,"video");
                    }
                }
            } catch (Exception ignored) {
                // Any exception raised in the steps above falls back to starting the download with
                // the tapped URL.
                DownloadFile(string);

            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void DownloadFile(String url) {
        Log.e("TAG", "DownloadFile: " + url);
        if (url.contains("dailymotion"))
            url = url.split("#")[0];
        // Creates the MobiVideos folder under the app's external files directory. mkdir makes only
        // this last level, so the parent must already exist.
        String root = context.getExternalFilesDir(null) + File.separator + "MobiVideos" + File.separator;
        File file = new File(root);
        if (!file.exists()) {
            file.mkdir();
        }
        // The service receives only the URL under the "url" key. It runs as a foreground service
        // so the download can continue after this activity closes.
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("url", url);
        Bundle bundle = intent.getExtras();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        ContextCompat.startForegroundService(context, intent);

    }


    /**
     * The listener collects every stream the extractor reports. Failures are only logged, so the
     * spinner stays and the list stays empty.
     */
    public void ParseVimeo(String url) {
        VimeoExtractor.getInstance().fetchVideoWithURL(url, null, new OnVimeoExtractionListener() {
            @Override
            public void onSuccess(VimeoVideo video) {

                // There is one entry per stream. The map key becomes the quality label, and every
                // entry shares the name "title.mp4".
                for (Map.Entry<String, String> stringStringEntry : video.getStreams().entrySet()) {
                    Log.e("TAG", "onSuccess: " + stringStringEntry.getKey() + "/" + stringStringEntry.getValue());
                    VideoModel model = new VideoModel();
                    model.setName(video.getTitle() + ".mp4");
                    model.setUrl(stringStringEntry.getValue());
                    // A blocking size probe per stream, run here on whatever thread delivers the
                    // extractor callback.
                    model.setSize(String.valueOf(getFileSize(stringStringEntry.getValue())));
                    model.setQuality(stringStringEntry.getKey());
                    videoModelArrayList.add(model);
                }

                // UI updates are posted to the main looper so they run on the main thread
                // whichever thread delivered onSuccess.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        spinKitView.setVisibility(View.GONE);
                        LoadAdapter(videoModelArrayList);
                    }
                });


            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("TAG", "onFailure: " + throwable.getMessage());

            }
        });
    }

    /**
     * An AsyncTask form of the Dailymotion scrape. It runs the same steps as the ParseDailymotion
     * method and hands its playlist URL on in onPostExecute.
     */
    public class ParseDailyMotion extends AsyncTask<Object, Integer, Object> {
        String DailyMotionUrl;
        private JSONObject metadata = null;
        private Document doc;
        private Elements scriptElements;


        ParseDailyMotion(String DailyMotionUrl) {
            this.DailyMotionUrl = DailyMotionUrl;
        }

        @Override
        protected String doInBackground(Object... params) {

            try {
                String url = null;
                if (DailyMotionUrl.contains("https://www.dailymotion.com/video/")) {
                    String videoid = null;

                    String[] parts = DailyMotionUrl.split("/");
                    if (parts[4] != null) {
                        videoid = parts[4];
                        Log.e("TAG", "doInBackground: " + videoid);
                        doc = Jsoup.connect("https://www.dailymotion.com/embed/video/" + videoid + "?autoplay=1").get();
                        scriptElements = doc.getElementsByTag("script");

                        try {
                            // The second script tag of the embed page is taken to hold the player
                            // config. The text after the first " = " is parsed as the JSON object.
                            Elements configScript = scriptElements.eq(1);
                            String data[] = configScript.toString().split(" = ");
                            Log.e("DailyMotionParsing ", "split: " + data[0]);
                            metadata = new JSONObject(data[1]).getJSONObject("metadata");
                            Log.e("DailyMotionParsing", "meta data" + metadata.toString());
                            // Only the first entry of metadata.qualities.auto is used, and its url
                            // field is the playlist handed on. A missing array throws, which the
                            // catch below turns into a log line and a null result.
                            JSONArray getVideoAutoArray = metadata.getJSONObject("qualities").optJSONArray("auto");
                            Objects.requireNonNull(getVideoAutoArray);
                            JSONObject getVideoObject = getVideoAutoArray.getJSONObject(0);
                            Log.e("DailyMotionParsing", "qualities: " + getVideoObject.optString("url"));
                            url = getVideoObject.optString("url");
                            Log.e("TAG", "doInBackground: " + url);

                        } catch (Exception e) {
                            Log.e("DailyMotionParsingError", "error exception" + e.getMessage());
                        }
                    }
                }

                return url;
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null result stops here without further work. This calls the ParseM3u8 method, not
            // the nested class of the same name, because there is no new.
            if (result != null)
                ParseM3u8(result.toString());
        }
    }

    /**
     * An AsyncTask form of the playlist parser. It follows the same line rules as the ParseM3u8
     * method and sets the activity's list in onPostExecute.
     */
    public class ParseM3u8 extends AsyncTask<Object, Integer, ArrayList<VideoModel>> {
        String playlistUrl;
        /**
         * Holds the size of the last variant probed; onPostExecute uses it to decide whether to
         * offer a retry.
         */
        String fileSize;


        ParseM3u8(String playlistUrl) {
            this.playlistUrl = playlistUrl;
        }

        @Override
        protected ArrayList<VideoModel> doInBackground(Object... params) {
            // This local list shadows the activity field of the same name; the field is replaced
            // only in onPostExecute.
            ArrayList<VideoModel> videoModelArrayList = new ArrayList<>();

            try {
                URL mURL = new URL(playlistUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) mURL.openConnection();
                urlConnection.setConnectTimeout(60000);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream(), StandardCharsets.UTF_8));
                String tempString;
                Map<String, Integer> videoUrlDetailItemMap = null;
                Pattern regex = Pattern.compile("\\d+");
                while ((tempString = in.readLine()) != null) {
                    if (tempString.equals("#EXTM3U")) {
                        videoUrlDetailItemMap = new HashMap<>();
                        continue;
                    }

                    if (tempString.contains("#EXT-X-STREAM-INF")) {
                        Matcher matcher = regex.matcher(tempString);
                        matcher.find();

                        if (videoUrlDetailItemMap != null) {
                            videoUrlDetailItemMap.put(tempString, Integer.parseInt(matcher.group(0)));
                            VideoModel model = new VideoModel();
                            if (tempString.contains("PROGRESSIVE-URI")) {
                                String VideoInfo[] = tempString.split(",");
                                String reso[] = VideoInfo[3].split("=");
                                String url[] = VideoInfo[5].split("=");

                                model.setName(Uri.parse(url[1].substring(1)).getLastPathSegment());
                                model.setQuality(reso[1].replace("\"",""));
                                model.setUrl(url[1].substring(1));
                                fileSize=String.valueOf(getFileSize( url[1].substring(1)));
                                model.setSize(String.valueOf(getFileSize( url[1].substring(1))));
                                videoModelArrayList.add(model);
                            }
                        }
                    }
                }

                in.close();

            } catch (IOException e) {
                Log.e("TAG", "doInBackground: " + e.getMessage());
                e.printStackTrace();
            }
            return videoModelArrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoModel> result) {
            super.onPostExecute(result);
            if (result != null) {
                // Here the name refers to the activity's field, because the task declares no field
                // of that name.
                videoModelArrayList = result;
                spinKitView.setVisibility(View.GONE);
                LoadAdapter(result);
                // The retry dialog appears when no progressive variant was found (size still null)
                // or the last probed size is -1 or 0.
                if(fileSize == null || Integer.parseInt(fileSize)<=0)
                {
                    ShowDialogExit();
                }


            }

        }
    }

    /**
     * Fetches and scrapes the embed page on a single-thread executor. If a playlist URL is found,
     * it posts a ParseM3u8 call back to the main thread.
     */
    void ParseDailymotion(String dailymotionurl) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the background task store a result that the posted runnable
        // then reads, since lambdas and anonymous classes capture only effectively final locals.
        final String[] playlistUrl = new String[1];
        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    String url = null;
                    // Any exception from the split, the page fetch or the JSON steps leaves url
                    // null, so nothing is posted onward and the spinner keeps showing.
                    if (dailymotionurl.contains("https://www.dailymotion.com/video/")) {
                        String videoid;

                        String[] parts = dailymotionurl.split("/");
                        if (parts[4] != null) {
                            videoid = parts[4];
                            Log.e("TAG", "doInBackground: " + videoid);
                            Document doc = Jsoup.connect("https://www.dailymotion.com/embed/video/" + videoid + "?autoplay=1").get();
                            Elements scriptElements = doc.getElementsByTag("script");

                            try {
                                // Uses the same config lookup as the AsyncTask form: the second
                                // script tag, the JSON after " = ", and
                                // metadata.qualities.auto[0].url.
                                Elements configScript = scriptElements.eq(1);
                                String data[] = configScript.toString().split(" = ");
                                Log.e("DailyMotionParsing ", "split: " + data[0]);
                                JSONObject config = new JSONObject(data[1]);
                                Log.e("DailyMotionParsing", "meta data" + config.getJSONObject("metadata").toString());
                                JSONArray getVideoAutoArray = config.getJSONObject("metadata").getJSONObject("qualities").optJSONArray("auto");
                                Objects.requireNonNull(getVideoAutoArray);
                                JSONObject getVideoObject = getVideoAutoArray.getJSONObject(0);
                                Log.e("DailyMotionParsing", "qualities: " + getVideoObject.optString("url"));
                                url = getVideoObject.optString("url");
                                Log.e("TAG", "doInBackground: " + url);

                            } catch (Exception e) {
                                Log.e("DailyMotionParsingError", "error exception" + e.getMessage());
                            }
                        }
                    }
                    // This is set before the post below, so the main-thread runnable sees the URL
                    // that was found.
                    playlistUrl[0] = url;
                } catch (Exception ignored) {

                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playlistUrl[0] != null)
                            ParseM3u8(playlistUrl[0]);

                    }
                });
            }
        });
        // shutdown lets the one queued task finish and then ends the executor thread; no further
        // tasks are accepted.
        executor.shutdown();

    }

    /**
     * Downloads the playlist on a background thread and keeps each stream-info line that carries a
     * progressive link. It then updates the list and spinner on the main thread and offers a retry
     * when no usable size was found.
     */
    void ParseM3u8(String url) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // Records the probed size of the most recent variant; only the last value decides whether
        // the retry dialog appears.
        final String[] fileSize = new String[1];

        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<VideoModel> videoModels = new ArrayList<>();
                HttpURLConnection urlConnection = null;

                try {
                    URL mURL = new URL(url);

                    urlConnection = (HttpURLConnection) mURL.openConnection();
                    urlConnection.setConnectTimeout(60000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream(), StandardCharsets.UTF_8));
                    String tempString;
                    Map<String, Integer> videoUrlDetailItemMap = null;
                    // find takes the first run of digits in a stream-info line. For example,
                    // "#EXT-X-STREAM-INF:BANDWIDTH=1280000,..." yields 1280000, stored keyed by
                    // the whole line.
                    Pattern regex = Pattern.compile("\\d+");
                    while ((tempString = in.readLine()) != null) {
                        // The map stays null until the #EXTM3U header is read, so stream-info
                        // lines before the header, or in a file without one, are skipped.
                        if (tempString.equals("#EXTM3U")) {
                            videoUrlDetailItemMap = new HashMap<>();
                            continue;
                        }

                        if (tempString.contains("#EXT-X-STREAM-INF")) {
                            Matcher matcher = regex.matcher(tempString);
                            matcher.find();

                            if (videoUrlDetailItemMap != null) {
                                videoUrlDetailItemMap.put(tempString, Integer.parseInt(matcher.group(0)));
                                VideoModel model = new VideoModel();
                                // Only variants that carry a direct progressive download link are listed
                                if (tempString.contains("PROGRESSIVE-URI")) {
                                    String VideoInfo[] = tempString.split(",");
                                    String reso[] = VideoInfo[3].split("=");
                                    String url[] = VideoInfo[5].split("=");

                                    model.setName(Uri.parse(url[1].substring(1)).getLastPathSegment());
                                    // The quality is whatever follows the first "=" in the fourth
                                    // field, with quotes removed; for example, NAME="720" gives
                                    // 720.
                                    model.setQuality(reso[1].replace("\"",""));
                                    model.setUrl(url[1].substring(1));
                                    // Each variant is probed twice, once for this flag and once
                                    // for the model, and each probe is its own blocking request.
                                    fileSize[0] = String.valueOf(getFileSize(url[1].substring(1)));
                                    model.setSize(String.valueOf(getFileSize(url[1].substring(1))));
                                    videoModels.add(model);
                                }
                            }
                        }
                    }

                    in.close();

                } catch (IOException e) {
                    Log.e("TAG", "doInBackground: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Disconnecting in finally releases the playlist connection whether reading
                    // succeeded or threw an IOException.
                    if (urlConnection != null) urlConnection.disconnect();
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On an IOException the list is still posted, holding only the variants
                        // read before the failure, possibly none.
                        if (videoModels != null) {
                            videoModelArrayList = videoModels;
                            spinKitView.setVisibility(View.GONE);
                            LoadAdapter(videoModels);
                            // The retry dialog appears when no variant carried a progressive link
                            // or the last variant's size was -1 (no length sent) or 0 (probe
                            // failed). An empty list shows the toast in LoadAdapter as well.
                            if (fileSize[0] == null || Integer.parseInt(fileSize[0])<=0) {
                                ShowDialogExit();
                            }


                        }

                    }
                });
            }
        });
        executor.shutdown();

    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Yes recreates the activity, which
     * reruns onCreate with the same intent and parses again; No closes it.
     */
    void ShowDialogExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(QualityDialogActivity.this);
        builder.setMessage("URL may be corrupted! Try again?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        QualityDialogActivity.this.recreate();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        QualityDialogActivity.this.finish();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.setTitle("Alert");
        alert.show();

    }

    /**
     * This is a blocking network request, so it must run off the main thread. It returns -1 when
     * the server sends no length and 0 on IOException. Each call opens a new connection and
     * disconnects it.
     */
    public  long getFileSize(String myUrl)  {
        // Calls connect before reading the length, so the server's response headers are available.
        // The connection is cast to HttpURLConnection only in order to disconnect it.
        URLConnection conn = null;
        URL mURL= null;
        try {
            mURL = new URL(myUrl);
             conn = mURL.openConnection();
            conn.connect();
            // The length comes from the response's content length as an int and is widened to long
            // on return.
            long file_size = conn.getContentLength();
            ((HttpURLConnection) conn).disconnect();
            Log.e("sasa","file_size = "+file_size);
            return file_size;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

}

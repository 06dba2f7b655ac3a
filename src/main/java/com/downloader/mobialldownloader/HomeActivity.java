/*
 * Takes a video link that is typed, shared into the app or found on the clipboard, picks the site
 * by substring, and sends it down one of several paths. Instagram and Likee pages are fetched with
 * Jsoup on a one-thread executor, Facebook links go through FacebookExtractor, and Twitter links
 * become a tweet id passed to an API call whose answer lands in the shared observer. Dailymotion
 * and Vimeo links go to QualityDialogActivity, and any other text is opened as a search in the
 * in-app web view. Each path that finds a direct URL ends in DownloadFile, which starts
 * DownloadService in the foreground. The customProgress dialog is shown before a lookup and hidden
 * by its callback, and Utils.isInAppPurchased decides whether banners, interstitials and the
 * purchase button appear.
 */
package com.downloader.mobialldownloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ashudevs.facebookurlextractor.FacebookExtractor;
import com.ashudevs.facebookurlextractor.FacebookFile;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.downloader.mobialldownloader.api.CommonClassForAPI;
import com.downloader.mobialldownloader.browser.ActivityWebView;
import com.downloader.mobialldownloader.browser.QualityDialogActivity;
import com.downloader.mobialldownloader.fragments.SavedActivity;
import com.downloader.mobialldownloader.fragments.SettingActivity;
import com.downloader.mobialldownloader.model.TwitterResponse;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import io.reactivex.observers.DisposableObserver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Implements View.OnClickListener so a single onClick method can dispatch all eight buttons by
 * view id.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {


    private EditText etSearch;
    /**
     * Holds the application context, set in onCreate; it is used for toasts, system services and
     * starting services, so it outlives this activity.
     */
    Context context;
    private CustomProgress customProgress;


    Button btnDownload, btnPaste;


    ConstraintLayout rootLayout;


    /**
     * Null means no shared text is waiting; onResume copies it into the field only when it names a
     * supported site.
     */
    public static String receivedText = null;

    ImageView btnInsta, btnFb, btnTwitter, btnLikee, btnDailymotion, btnVimeo;


    CommonClassForAPI commonClassForAPI;

    /**
     * Holds the last resolved direct video URL; the Facebook, Likee and Twitter callbacks write
     * it, and DownloadFileFromURL reads it to name the output file.
     */
    public String VideoUrl;

    /**
     * Each path in DownloadVideo clears this clipboard after taking a link, so the PasteText call
     * in onResume does not put the same link back into the field.
     */
    private ClipboardManager cm;
    FrameLayout bannerContainer, bottombannerContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_default_);

        context = this.getApplicationContext();

        bannerContainer = findViewById(R.id.banner_container);
        bottombannerContainer = findViewById(R.id.banner_container_bottom);

        // Banners load only for users who have not purchased; purchasers get both containers and
        // the purchase button hidden instead.
        if (!Utils.isInAppPurchased(this)) {

            // Two separate BannerView objects are built because an Android view can have only one
            // parent, and each container needs its own.
            final BannerView topBanner = new BannerView(this, "Banner", new UnityBannerSize(320, 50));
            topBanner.load();
            bannerContainer.removeAllViews();
            bannerContainer.addView(topBanner);


            final BannerView bottomBanner = new BannerView(this, "Banner", new UnityBannerSize(320, 50));
            bottomBanner.load();
            bottombannerContainer.addView(bottomBanner);


        } else {
            bannerContainer.setVisibility(View.GONE);
            bottombannerContainer.setVisibility(View.GONE);
            findViewById(R.id.btnPurchase).setVisibility(View.GONE);
        }
        // Shows the first-run dialog, which only appears while the "isFirstTime" preference is
        // still true.
        showAlertDialog();

        etSearch = findViewById(R.id.et_link);

        rootLayout = findViewById(R.id.rootlayout);


        btnFb = findViewById(R.id.btn_fb);
        btnInsta = findViewById(R.id.btn_insta);
        btnTwitter = findViewById(R.id.btn_twitter);
        btnLikee = findViewById(R.id.btn_likee);
        btnDailymotion = findViewById(R.id.btn_dailymotion);
        btnVimeo = findViewById(R.id.btn_vimeo);
        btnDownload = findViewById(R.id.btn_download);
        btnPaste = findViewById(R.id.btn_paste);


        btnInsta.setOnClickListener(this);
        btnFb.setOnClickListener(this);
        btnTwitter.setOnClickListener(this);
        btnLikee.setOnClickListener(this);
        btnDailymotion.setOnClickListener(this);
        btnVimeo.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
        btnPaste.setOnClickListener(this);


        commonClassForAPI = CommonClassForAPI.getInstance(this);

        // Text arrives here when the app is opened through a share action; it is copied into the
        // field only if it contains one of these markers, so a shared link with vimeo.com in it is
        // kept and plain text is dropped.
        final String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            if (sharedText.contains("www.instagram.com") || sharedText.contains("likee") || sharedText.contains("vimeo.com") || sharedText.contains("twitter") || sharedText.contains("dailymotion") || sharedText.contains("facebook")) {
                etSearch.setText(sharedText);
            }

        }

        cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);


        customProgress = new CustomProgress();
        // The dialog is set up with the activity rather than the application context, because
        // dialogs need a window owned by an activity.
        customProgress.initliazeDialog(this);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!s.toString().startsWith("https://")) {
                    btnDownload.setText("Search");
                } else {
                    btnDownload.setText("Download");
                }

            }
        });


        // API 23 to 28 request both storage permissions, API 30 and up request read only, and API
        // 29 requests nothing; 100 is the request code passed back with the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//android 11 support
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        }


        // A new RatingDialog is built and shown on every creation of this activity.
        final RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .threshold(3)
                .session(3)
                .build();

        ratingDialog.show();


        // The service is started only below API 29, and onDestroy stops it under the same check,
        // so every start has a matching stop.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            Intent intent = new Intent(HomeActivity.this, WTF_Service.class);
            intent.setAction("startforeground");
            startService(intent);
        }


    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Stored in a static field so that onResume, which runs after onNewIntent, can read it.
        // onResume clears it once applied.
        receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
    }


    @Override
    protected void onDestroy() {
        // Uses the same API check as the start in onCreate, so the stop is only sent when a start
        // was sent.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            Intent intent = new Intent(HomeActivity.this, WTF_Service.class);
            stopService(intent);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so Back never closes the activity unless the user
        // picks "Yes" in the dialog.
        showExitDialog();
    }

    private void showExitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // This message is replaced by the later alert.setMessage call; setCancelable(false) means
        // only the two buttons can close the dialog.
        builder.setMessage("Exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.setTitle("Confirm exit..!!");
        alert.setMessage("Are you sure, You want to exit?");
        alert.show();
    }

    @Override
    public void onClick(final View view) {

        // The first matching id wins; clicks from views without a listed id fall to default and do
        // nothing.
        switch (view.getId()) {

            case R.id.btn_insta:
                openInstaApp();
                break;
            case R.id.btn_fb:
                openFbApp();
                break;
            case R.id.btn_twitter:
                OpenTwitter();
                break;
            case R.id.btn_likee:
                OpenLikee();
                break;
            case R.id.btn_dailymotion:
                OpenDaiymotion();
                break;
            case R.id.btn_vimeo:
                OpenVimeo();
                break;
            case R.id.btn_download:
                DownloadVideo();
                break;
            case R.id.btn_paste:
                PasteText();
                break;

            default:
                break;

        }
    }

    /**
     * Opens the installed app through its launch intent. The launch intent is null when the
     * package is not installed, and in that case the app's Play Store page is opened with
     * ACTION_VIEW; a failing launch is caught and ends on the same store page.
     */
    private void OpenVimeo() {
        final String Packagename = "com.vimeo.android.videoapp";
        final PackageManager pm = context.getPackageManager();
        final Intent launchIntent = pm.getLaunchIntentForPackage(Packagename);
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);

            } catch (final ActivityNotFoundException e) {
                final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } else {

            final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Same launch-or-store fallback as OpenVimeo, for the Dailymotion package.
     */
    private void OpenDaiymotion() {
        final String Packagename = "com.dailymotion.dailymotion";
        final PackageManager pm = context.getPackageManager();
        final Intent launchIntent = pm.getLaunchIntentForPackage(Packagename);
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);

            } catch (final ActivityNotFoundException e) {
                final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } else {

            final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Same launch-or-store fallback as OpenVimeo, for the Likee package.
     */
    private void OpenLikee() {
        final String Packagename = "video.like";
        final PackageManager pm = context.getPackageManager();
        final Intent launchIntent = pm.getLaunchIntentForPackage(Packagename);
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);

            } catch (final ActivityNotFoundException e) {
                final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } else {

            final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }


    /**
     * Same launch-or-store fallback as OpenVimeo, for the Instagram package.
     */
    private void openInstaApp() {
        final String Packagename = "com.instagram.android";
        final PackageManager pm = context.getPackageManager();
        final Intent launchIntent = pm.getLaunchIntentForPackage(Packagename);
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (final ActivityNotFoundException e) {
                final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } else {

            final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Same launch-or-store fallback as OpenVimeo, for the Facebook package.
     */
    public void openFbApp() {

        final String Packagename = "com.facebook.katana";
        final PackageManager pm = context.getPackageManager();
        final Intent launchIntent = pm.getLaunchIntentForPackage(Packagename);
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);

            } catch (final ActivityNotFoundException e) {
                final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } else {

            final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Same launch-or-store fallback as OpenVimeo, for the Twitter package.
     */
    public void OpenTwitter() {

        final String Packagename = "com.twitter.android";
        final PackageManager pm = context.getPackageManager();

        final Intent launchIntent = pm.getLaunchIntentForPackage(Packagename);
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);

            } catch (final ActivityNotFoundException e) {
                final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } else {

            final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + Packagename);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }


    @Override
    public void onResume() {
        super.onResume();


        // Shared text is applied first and then cleared, so it is used at most once.
        if (receivedText != null) {
            if (receivedText.contains("www.instagram.com") || receivedText.contains("likee") || receivedText.contains("vimeo.com") || receivedText.contains("twitter") || receivedText.contains("dailymotion") || receivedText.contains("facebook")) {
                etSearch.setText(receivedText);
            }
            receivedText = null;
        }


        // Runs after the shared text is applied, so a supported link on the clipboard replaces any
        // shared link; the field is refilled from the clipboard every time the activity resumes.
        PasteText();


    }


    /**
     * Its marker list differs from DownloadVideo's: an fb.watch link is not picked up here, and it
     * looks for likee.com while DownloadVideo needs l.likee.
     */
    public void PasteText() {

        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            try {


                // Matches against the clip's text (the ClipData's string form hides it on newer
                // Android). A clip without text makes requireNonNull throw, and that is swallowed,
                // so the field is left unchanged.
                if (Objects.requireNonNull(clipboard.getText()).toString().contains("www.facebook.com") || Objects.requireNonNull(clipboard.getText()).toString().contains("www.instagram.com") || Objects.requireNonNull(clipboard.getText()).toString().contains("dailymotion.com") || Objects.requireNonNull(clipboard.getText()).toString().contains("likee.com") || Objects.requireNonNull(clipboard.getText()).toString().contains("vimeo.com") || Objects.requireNonNull(clipboard.getText()).toString().contains("twitter.com")) {

                    etSearch.setText(clipboard.getText().toString());

                }


            } catch (final Exception e) {


            }
        }


    }


    public void DownloadVideo() {


        if (Utils.isNetworkAvaialable(context)) {
            if (!etSearch.getText().toString().isEmpty()) {

                // A field holding only spaces is not empty, so it skips the toast and reaches the
                // web-view search branch.
                final String SearchQuery = etSearch.getText().toString();


                if (SearchQuery.contains("www.instagram.com")) {
                    try {
                        // If showing the dialog throws, a fresh CustomProgress is built and shown,
                        // so the lookup always starts with a visible progress dialog.
                        customProgress.findlinkProgress();
                    } catch (final Exception ex) {
                        customProgress = new CustomProgress();
                        customProgress.initliazeDialog(this);
                        customProgress.findlinkProgress();
                    }
                    // The lookup runs in the background, so the field and clipboard are cleared
                    // right away without waiting for its result.
                    findInstaLink(SearchQuery);
                    etSearch.setText("");
                    cm.setText(null);

                    if (!Utils.isInAppPurchased(this)) {
                        // Preloads the interstitial so the UnityAds.isReady check in DownloadFile
                        // can pass once the download starts.
                        UnityAds.load("Interstitial");
                    }
                } else if (SearchQuery.contains("www.facebook.com") || SearchQuery.contains("fb.watch")) {


                    try {
                        customProgress.findlinkProgress();
                    } catch (final Exception ex) {
                        customProgress = new CustomProgress();
                        customProgress.initliazeDialog(this);
                        customProgress.findlinkProgress();
                    }


                    // An anonymous FacebookExtractor subclass; Extractor(context, SearchQuery) at
                    // the end starts the extraction, and one of the two callbacks finishes the job
                    // by downloading or showing a toast.
                    new FacebookExtractor() {
                        @Override
                        protected void onExtractionComplete(final FacebookFile FbFile) {

                            // Stored in the shared VideoUrl before the download is handed off.
                            VideoUrl = FbFile.getUrl();

                            DownloadFile(VideoUrl);

                            customProgress.hideProgress();

                        }

                        @Override
                        protected void onExtractionFail(final String error) {
                            customProgress.hideProgress();
                            Toast.makeText(context, "Invalid url", Toast.LENGTH_SHORT).show();
                        }
                    }.Extractor(context, SearchQuery);


                    etSearch.setText("");
                    cm.setText(null);
                    if (!Utils.isInAppPurchased(this)) {
                        UnityAds.load("Interstitial");
                    }
                } else if (SearchQuery.contains("l.likee")) {


                    try {
                        customProgress.findlinkProgress();
                    } catch (final Exception ex) {
                        customProgress = new CustomProgress();
                        customProgress.initliazeDialog(this);
                        customProgress.findlinkProgress();
                    }

                    callGetLikeeData(SearchQuery);

                    etSearch.setText("");
                    cm.setText(null);

                    if (!Utils.isInAppPurchased(this)) {
                        UnityAds.load("Interstitial");
                    }
                } else if (SearchQuery.contains("twitter.com")) {


                    try {
                        customProgress.findlinkProgress();
                    } catch (final Exception ex) {
                        customProgress = new CustomProgress();
                        customProgress.initliazeDialog(this);
                        customProgress.findlinkProgress();
                    }

                    GetTwitterData(SearchQuery);

                    etSearch.setText("");
                    cm.setText(null);

                    if (!Utils.isInAppPurchased(this)) {
                        UnityAds.load("Interstitial");
                    }
                } else if (SearchQuery.contains("dailymotion.com")) {


                    // Dailymotion and Vimeo links skip the progress dialog and the ad preload; the
                    // raw link goes to QualityDialogActivity under the "list" extra.
                    final Intent myIntent = new Intent(HomeActivity.this, QualityDialogActivity.class);
                    myIntent.putExtra("list", SearchQuery);
                    HomeActivity.this.startActivity(myIntent);


                    etSearch.setText("");
                    cm.setText(null);


                } else if (SearchQuery.contains("vimeo.com")) {

                    final Intent myIntent = new Intent(HomeActivity.this, QualityDialogActivity.class);
                    myIntent.putExtra("list", SearchQuery);
                    HomeActivity.this.startActivity(myIntent);


                    etSearch.setText("");
                    cm.setText(null);

                } else {

                    etSearch.setText("");
                    cm.setText(null);

                    // The query reaches ActivityWebView under the "searchquery" extra; it was read
                    // into SearchQuery before the field was cleared.
                    final Intent intent = new Intent(context, ActivityWebView.class);
                    intent.putExtra("searchquery", SearchQuery);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(context, "Paste video link", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Public, void and taking one View, which is the form Android needs for a handler named in a
     * layout onClick attribute; the same holds for the next three methods.
     */
    public void savedVideos(View view) {
        startActivity(new Intent(HomeActivity.this, SavedActivity.class));
    }

    public void Settings(View view) {
        startActivity(new Intent(HomeActivity.this, SettingActivity.class));
    }

    /**
     * The purchase dialog opens only for users who have not bought yet; for others the click does
     * nothing.
     */
    public void PurcaseNow(View view) {
        if (!Utils.isInAppPurchased(this)) {
            showPurcaseDialog();
        }
    }


    /**
     * Takes the last path segment, so a URL whose path is /v/abc.mp4, with or without a query
     * string, gives "abc.mp4". A malformed URL gets the current epoch milliseconds plus ".mp4".
     */
    public static String getFilenameFromURL(final String url) {
        try {
            return new File(new URL(url).getPath()).getName();
        } catch (final MalformedURLException e) {
            e.printStackTrace();
            return System.currentTimeMillis() + ".mp4";
        }
    }


    void findInstaLink(final String link) {
        // One-element arrays let the anonymous Runnables write results, because captured locals
        // must be effectively final; the worker fills them and the main-thread Runnable reads them
        // after the post.
        final Boolean[] isVideo = new Boolean[1];
        final String[] vid = new String[1];


        // A new single-thread executor is made for each call; shutdown right after execute still
        // lets the queued task run and then ends the thread.
        final ExecutorService service = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Document document = Jsoup.connect(link).get();

                    // The og:video:secure_url meta tag holds the direct video address; with no
                    // such tag, attr returns an empty string and the page is treated as having no
                    // video.
                    final Elements elementsM = document.select("meta[property=og:video:secure_url]");

                    vid[0] = elementsM.attr("content");
                    final String inTitle = document.select("meta[property=og:description]").attr("content").split("@")[1].split("•")[0].trim();
                    isVideo[0] = !vid[0].equals("");

                } catch (final Exception e) {
                    isVideo[0] = false;
                    e.printStackTrace();

                }

                // The result goes back to the main looper because toasts and the progress dialog
                // must be touched on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (isVideo[0]) {

                            // The scraped URL is passed straight to DownloadFile; VideoUrl is not
                            // updated on this path.
                            DownloadFile(vid[0]);
                            customProgress.hideProgress();

                        } else {
                            customProgress.hideProgress();

                            Toast.makeText(context, "Url is not valid", Toast.LENGTH_SHORT).show();

                        }

                    }
                });


            }
        });
        service.shutdown();

    }


    public void callGetLikeeData(final String search_link) {

        // Stays null if the fetch throws; likeeDoc[0].toString() then throws inside the
        // main-thread Runnable, and the outer catch only hides the progress dialog.
        final Document[] likeeDoc = new Document[1];

        final ExecutorService service = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    likeeDoc[0] = Jsoup.connect(search_link).get();

                } catch (final IOException e) {
                    e.printStackTrace();
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The pattern needs "window.data" and one space, then optional spaces,
                            // "=", and a non-greedy {...} ending at the first "};" on the same
                            // line, because "." does not match newlines.
                            final Matcher matcher = pattern.matcher(likeeDoc[0].toString());


                            String videoLink = "";
                            // When there are several matches the loop keeps the last one; with
                            // none, videoLink stays "" and the JSONObject constructor below
                            // throws, which lands in the outer catch.
                            while (matcher.find()) {
                                // For example, window.data = {"video_url":"…"}; becomes
                                // {"video_url":"…"}. Every semicolon in the match is removed, not
                                // only the final one.
                                videoLink = matcher.group().replaceFirst("window.data = ", "").replace(";", "");
                            }

                            videoLink = new JSONObject(videoLink).getString("video_url");
                            // Removes every "_4" in the URL, so a path ending abc_4.mp4 becomes
                            // abc.mp4.
                            VideoUrl = videoLink.replace("_4", "");


                            Log.e("onPostExecute: ", VideoUrl);
                            if (!VideoUrl.equals("")) {

                                try {
                                    DownloadFile(VideoUrl);

                                    // Cleared once the download has been handed to the service, so
                                    // the next lookup starts from an empty value.
                                    VideoUrl = "";
                                    customProgress.hideProgress();
                                } catch (final Exception ex) {
                                    ex.printStackTrace();
                                    customProgress.hideProgress();
                                    Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                customProgress.hideProgress();
                            }


                        } catch (final Exception e) {
                            customProgress.hideProgress();
                            e.printStackTrace();
                        }

                    }
                });


            }
        });
        service.shutdown();


    }

    // Matches the "window.data = {...};" JSON block embedded in Likee pages
    Pattern pattern = Pattern.compile("window\\.data \\s*=\\s*(\\{.+?\\});");


    /**
     * An AsyncTask that streams a URL into app storage and reports whole-number percentages to
     * customProgress through publishProgress.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... f_url) {
            int count;
            try {
                File dir = null;
                // API 30 and up write to a MobiVideos folder in app-specific external storage;
                // older versions use FileUtils.downloadPath.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

                    dir = new File(context.getExternalFilesDir(null) + File.separator + "MobiVideos" + File.separator);
                } else {
                    dir = FileUtils.downloadPath;
                }

                // mkdir creates only the last folder, so the parent folder must already exist.
                if (!dir.exists()) {
                    dir.mkdir();
                }

                // The first connection is used only to read the content length; url.openStream
                // then opens a second connection for the bytes.
                final URL url = new URL(f_url[0]);
                final URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                final int lengthOfFile = connection.getContentLength();

                // download the file
                final InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                final OutputStream output = new FileOutputStream(new File(dir, getFilenameFromURL(VideoUrl)));

                // Bytes are read in 1024-byte chunks through an 8192-byte buffered stream.
                final byte[] data = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // total is a long, so total * 100 does not overflow on large files; after
                    // 524288 of 2097152 bytes the published value is "25".
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    //writing data to file
                    output.write(data, 0, count);
                }

                //flushing output
                output.flush();

                //closing streams
                output.close();
                input.close();

            } catch (final Exception e) {
                Log.e("Error: ", Objects.requireNonNull(e.getMessage()));
            }

            return null;
        }


        @Override

        protected void onProgressUpdate(final String... values) {

            // The percentage was sent as a String through AsyncTask's progress type and is turned
            // back into an int here.
            customProgress.updateProgress(Integer.parseInt(values[0]));


        }


        @Override
        protected void onPostExecute(final String file_url) {
            // Hides the dialog whether or not the download succeeded.
            customProgress.hideProgress();


            if (file_url != null) {
                if (!Utils.isInAppPurchased(HomeActivity.this)) {
                    if (UnityAds.isReady("Interstitial")) {
                        UnityAds.show(HomeActivity.this, "Interstitial");

                    }
                }
            }


        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelling also hides the dialog, so it is not left on screen.
            customProgress.hideProgress();
        }
    }

    // Hands the video url to the download service

    public void DownloadFile(final String videoUrl) {

        // The URL is passed to DownloadService under the "url" key.
        // ContextCompat.startForegroundService calls startForegroundService on API 26 and up,
        // where the service must then call startForeground promptly.
        final Intent intent = new Intent(context, DownloadService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("url", videoUrl);
        intent.putExtras(bundle);
        ContextCompat.startForegroundService(context, intent);


        // The interstitial is shown only to non-purchasers and only when one has finished loading;
        // otherwise nothing is shown.
        if (!Utils.isInAppPurchased(HomeActivity.this)) {
            if (!Utils.isInAppPurchased(HomeActivity.this)) {
                if (UnityAds.isReady("Interstitial")) {
                    UnityAds.show(HomeActivity.this, "Interstitial");
                }
            }
        }

    }


//Twitter response callback
    private final DisposableObserver<TwitterResponse> observer = new DisposableObserver<TwitterResponse>() {
        // One shared observer receives every Twitter API result sent by callGetTwitterData.
        @Override
        public void onNext(final TwitterResponse tweetData) {

            try {

                // The first entry's type decides the case: a first entry typed "image" ends with a
                // toast, and any other type downloads the last entry.
                VideoUrl = tweetData.getVideos().get(0).getUrl();


                if (tweetData.getVideos().get(0).getType().equals("image")) {
                    Toast.makeText(context, "Image not supported", Toast.LENGTH_SHORT).show();
                    customProgress.hideProgress();
                } else {
                    // Takes the last entry in the list; with three variants this is index 2. An
                    // empty list throws earlier at get(0), and the catch shows "No media found".
                    VideoUrl = tweetData.getVideos().get(tweetData.getVideos().size() - 1).getUrl();

                    customProgress.hideProgress();

                    DownloadFile(VideoUrl);

                }

            } catch (final Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "No media found", Toast.LENGTH_SHORT).show();
                customProgress.hideProgress();
            }


        }

        @Override
        public void onError(final Throwable e) {
            // Errors from the API only hide the progress dialog; no message is shown.
            customProgress.hideProgress();
            e.printStackTrace();
        }

        @Override
        public void onComplete() {

        }
    };

//Follow redirects to get the final link
    public static String getFinalURL(final String url) throws IOException {
        // Automatic redirects are turned off so each hop can be followed by hand. Only 301 and 302
        // are followed, by recursing on the Location header, and any other status returns the
        // current URL.
        final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        con.connect();
        con.getInputStream().close();

        if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            final String redirectUrl = con.getHeaderField("Location");
            return getFinalURL(redirectUrl);
        }
        return url;
    }


    // Fetch the video for a twitter link
    private void GetTwitterData(final String link) {

        try {
            final URL url = new URL(link);

            // The host must contain twitter.com, so mobile.twitter.com also passes; a link that
            // has twitter.com only outside its host is refused with a toast.
            if (url.getHost().contains("twitter.com")) {

                // A null id means the link could not be parsed, and no API call is made.
                final Long tweetID = getTweetId(link);

                if (tweetID != null) {
                    callGetTwitterData(String.valueOf(tweetID));

                }

            } else {
                Toast.makeText(context, "Enter url", Toast.LENGTH_SHORT).show();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    //Get id from twitter link
    private Long getTweetId(final String link) {
        try {
            return Long.parseLong(link.split("\\/")[5].split("\\?")[0]);

        } catch (final Exception e) {
            Log.d("TAG", "getTweetId: " + e.getLocalizedMessage());
            return null;
        }
    }

    // Call on Api for twitter data
    private void callGetTwitterData(final String twitterId) {
        try {
            if (commonClassForAPI != null) {

                // Sends the id to the download API endpoint; the answer comes back through the
                // shared observer.
                commonClassForAPI.callTwitterApi(observer, "https://twittervideodownloaderpro.com/twittervideodownloadv2/index.php", twitterId);

            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the activity's options menu from a view click.
     */
    public void OpenOptionBar(View view) {
        openOptionsMenu();
    }

    void showAlertDialog() {


        // The first-run flag lives in the "MyPrefsFile" preferences under "isFirstTime" and
        // defaults to true.
        SharedPreferences preferences = getSharedPreferences("MyPrefsFile",
                MODE_PRIVATE);
        boolean isFirstTime = preferences.getBoolean("isFirstTime", true);
        if (isFirstTime) {

            final Dialog mDialog = new Dialog(this);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            @SuppressLint("InflateParams") final View dialog = LayoutInflater.from(this).inflate(R.layout.yt_dialog, null);

            final Button btnSubmit = dialog.findViewById(R.id.btnSubmit);


            mDialog.setContentView(dialog);
            // The dialog cannot be cancelled or closed by tapping outside, so the submit button is
            // the only way to close it and clear the flag; if the app closes before that, the
            // dialog appears again on the next launch.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();


            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SharedPreferences preferences = getSharedPreferences("MyPrefsFile",
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isFirstTime", false);
                    // apply writes the preference asynchronously, and the dialog closes without
                    // waiting for the write.
                    editor.apply();
                    mDialog.dismiss();
                }
            });

        }
    }


    /**
     * Unlike the first-run dialog, this one can be dismissed with Back or by tapping outside.
     */
    void showPurcaseDialog() {


        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        @SuppressLint("InflateParams") final View dialog = LayoutInflater.from(this).inflate(R.layout.premium_dialog, null);

        final Button btnSubmit = dialog.findViewById(R.id.btnSubmit);


        mDialog.setContentView(dialog);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A new BillingLibrary is made on each click and starts the purchase flow, and the
                // dialog then closes.
                final BillingLibrary billingLibrary = new BillingLibrary(HomeActivity.this);

                billingLibrary.PurchaseItem(HomeActivity.this);
                mDialog.dismiss();

            }
        });


    }


}

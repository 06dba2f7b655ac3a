/*
 * Robolectric tests that hand links of several sites to the home screen and check what gets
 * downloaded, with the FakeWeb rule serving pages, playlists and video bodies and recording
 * requests. Each test first sets up fake responses, then passes a link to
 * HomeActivityTest.download, and then either compares download() with the body served at the video
 * path or waits for a toast. Dailymotion and Vimeo links instead open QualityDialogActivity, built
 * from the intent the home screen started, where tapping a row starts the download.
 */
package com.downloader.mobialldownloader;

import static com.downloader.mobialldownloader.FakeWeb.download;
import static com.downloader.mobialldownloader.FakeWeb.started;
import static com.downloader.mobialldownloader.FakeWeb.until;
import static com.downloader.mobialldownloader.HomeActivityTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.mobialldownloader.browser.QualityDialogActivity;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LinkDownloadTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own FakeWeb with its own
     * pages and request log.
     */
    @Rule
    public FakeWeb web = new FakeWeb();

    private void toast(String text) throws InterruptedException {
        // Polls until the newest toast has exactly this text; calling equals on the expected text
        // keeps a null latest toast (none shown yet) from throwing.
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Serves body at videoPath and, at path, a page whose og:video and og:video:secure_url tags
     * both point at it, so either tag leads to the same file.
     */
    private void videoPage(String path, String videoPath, String body) {
        web.page(videoPath, body);
        web.page(path, "<html><head><meta property=\"og:video\" content=\"" + web.url(videoPath) + "\">"
                + "<meta property=\"og:video:secure_url\" content=\"" + web.url(videoPath) + "\">"
                + "<meta property=\"og:description\" content=\"3 likes - @someone on Reels\"></head></html>");
    }

    @Test
    public void instagramLinkSavesTheOgVideoAndAPageWithoutOneIsNotValid() throws Exception {
        videoPage("/www.instagram.com/reel/abc/", "/v/insta.mp4", "insta video");
        HomeActivity home = home(null);
        HomeActivityTest.download(home, web.url("/www.instagram.com/reel/abc/"));
        assertEquals("insta video", download());

        // This page has only an og:description and no video tag, so the same home screen must
        // refuse it with a toast instead of downloading.
        web.page("/www.instagram.com/p/photo/", "<html><head><meta property=\"og:description\" content=\"@someone\"></head></html>");
        HomeActivityTest.download(home, web.url("/www.instagram.com/p/photo/"));
        toast("Url is not valid");
    }

    @Test
    public void facebookLinkSavesTheExtractedVideoAndAFailureIsAnInvalidUrl() throws Exception {
        // The stub FacebookExtractor takes the og:video tag served here as the video address.
        videoPage("/www.facebook.com/watch/", "/v/fb.mp4", "fb video");
        HomeActivity home = home(null);
        HomeActivityTest.download(home, web.url("/www.facebook.com/watch/"));
        assertEquals("fb video", download());

        // No page is set up for this path, and the expected outcome is the failure toast, not a
        // download.
        HomeActivityTest.download(home, web.url("/fb.watch/gone/"));
        toast("Invalid url");
    }

    @Test
    public void likeeLinkSavesWindowDataVideoUrlWithoutTheUnderscoreFour() throws Exception {
        web.page("/v/likee.mp4", "likee video");
        // Only likee.mp4 is served while window.data names likee_4.mp4, so the download succeeds
        // only if the _4 is removed from video_url.
        web.page("/l.likee.video/v/abc", "<html><script>window.data = {\"video_url\":\"" + web.url("/v/likee_4.mp4") + "\"};</script></html>");
        HomeActivityTest.download(home(null), web.url("/l.likee.video/v/abc"));
        assertEquals("likee video", download());
    }

    private void tweet(HomeActivity home, String id, String answer) {
        // put replaces the earlier answer for this path, so each call of tweet changes what the
        // next lookup receives.
        web.pages.put("/twittervideodownloadv2/index.php", new MockResponse().setBody(answer));
        HomeActivityTest.download(home, "https://twitter.com/someone/status/" + id + "?s=20");
    }

    @Test
    public void twitterLinksSendTheTweetIdAndSaveTheLastVideoEachTimeOnOneHomeScreen() throws Exception {
        web.page("/v/t2.mp4", "tweet video");
        web.page("/v/t3.mp4", "second tweet video");
        HomeActivity home = home(null);
        // Two videos come back but only t2 is served, so expecting its body means the last entry
        // of the list is the one saved.
        tweet(home, "1234567", "{\"videos\":[{\"type\":\"video\",\"url\":\"" + web.url("/v/t1.mp4") + "\"},"
                + "{\"type\":\"video\",\"url\":\"" + web.url("/v/t2.mp4") + "\"}]}");
        assertEquals("tweet video", download());
        // The lookup is sent as form text id=<tweet id>, taken from the status link without its
        // ?s=20 query.
        assertEquals("id=1234567", web.requests.get("/twittervideodownloadv2/index.php").getBody().readUtf8());
        tweet(home, "7654321", "{\"videos\":[{\"type\":\"video\",\"url\":\"" + web.url("/v/t3.mp4") + "\"}]}");
        assertEquals("second tweet video", download());
        // The recorded request for a path must be the newest one, since this expects the second
        // tweet's id.
        assertEquals("id=7654321", web.requests.get("/twittervideodownloadv2/index.php").getBody().readUtf8());

        // A lone entry of type image gives a toast instead of a download; an empty videos list
        // gives a different toast.
        tweet(home, "1", "{\"videos\":[{\"type\":\"image\",\"url\":\"" + web.url("/v/t.jpg") + "\"}]}");
        toast("Image not supported");
        tweet(home, "2", "{\"videos\":[]}");
        toast("No media found");
    }

    @Test
    public void progressDialogShowsWhileALinkIsResolvedAndTheServiceReportsProgress() throws Exception {
        videoPage("/fb.watch/big/", "/v/big.mp4", "");
        // Replaces the empty video body set just above with 100000 zero bytes.
        web.pages.put("/v/big.mp4", new MockResponse().setBody(new Buffer().write(new byte[100000])));
        HomeActivityTest.download(home(null), web.url("/fb.watch/big/"));
        // Right after the link is handed over, the latest dialog is the progress dialog; it must
        // be showing now and hidden once the file is saved.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Each zero byte decodes to one character, so the saved text has length 100000.
        assertEquals(100000, download().length());
        assertFalse(progress.isShowing());

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The service's notification must end at progress 100 with the text 100%.
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("100%", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aDownloadThatFailsLeavesNoFileAndSaysSo() throws Exception {
        Intent intent = new Intent().putExtra("url", web.url("/v/missing.mp4"));
        // The service is started directly with a url extra for a path never served;
        // startCommand(0, 1) passes no flags and start id 1.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // The download finishes asynchronously, so the test polls until the service stops itself
        // before checking.
        until(() -> shadowOf(service).isStoppedBySelf());
        // A failed download must leave no file named after the url's last path segment.
        assertFalse(new File(DownloadService.getVideoFolder(service), "missing.mp4").exists());
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Download failed", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Hands the link to a fresh home screen, builds QualityDialogActivity from the intent it
     * started, and polls for the first row, which appears only after the link is resolved.
     */
    private RecyclerView qualities(String link) throws InterruptedException {
        HomeActivityTest.download(home(null), link);
        QualityDialogActivity dialog = Robolectric.buildActivity(QualityDialogActivity.class, started(QualityDialogActivity.class)).setup().get();
        RecyclerView list = dialog.findViewById(R.id.recyclerview);
        until(() -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Row indexes are child positions of the RecyclerView, so they match data positions only while
     * every row is laid out on screen.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private String variant(String name, String quality) {
        // One HLS stream entry: NAME carries the quality label, PROGRESSIVE-URI points at
        // /dm/<name> with a #cell=core fragment, and the following line names a /dm/<quality>.m3u8
        // playlist that no test here serves.
        return "#EXT-X-STREAM-INF:BANDWIDTH=1280000,CODECS=\"avc1\",RESOLUTION=1280x720,NAME=\"" + quality
                + "\",FRAME-RATE=25,PROGRESSIVE-URI=\"" + web.url("/dm/" + name) + "#cell=core\"\n" + web.url("/dm/" + quality + ".m3u8") + "\n";
    }

    private void dailymotion(String id, String playlist) {
        // The embed page holds the config in its second script tag, after one without it;
        // metadata.qualities.auto[0].url is the master playlist, served below with the #EXTM3U
        // header before the given entries.
        web.page("/embed/video/" + id + "?autoplay=1", "<html><script>var a = 1;</script><script>var config = {\"metadata\":{\"qualities\":"
                + "{\"auto\":[{\"url\":\"" + web.url("/dm/" + id + ".m3u8") + "\"}]}}};</script></html>");
        web.page("/dm/" + id + ".m3u8", "#EXTM3U\n" + playlist);
    }

    @Test
    public void dailymotionLinkListsQualitiesWithSizesAndSavesTheTappedOne() throws Exception {
        web.page("/dm/hd.mp4", "dailymotion hd");
        web.page("/dm/sd.mp4", "sd");
        // Two variants: quality 720 for hd.mp4 and 380 for sd.mp4.
        dailymotion("x7", variant("hd.mp4", "720") + variant("sd.mp4", "380"));
        RecyclerView list = qualities("https://www.dailymotion.com/video/x7");
        assertEquals(2, list.getChildCount());
        assertEquals("720", text(list, 0, R.id.tvQuality));
        assertEquals("hd.mp4", text(list, 0, R.id.tvName));
        // The size is the served body's length: dailymotion hd is 14 bytes, shown as 14 B.
        assertEquals("14 B", text(list, 0, R.id.tvSize));
        VideoView preview = list.getRootView().findViewById(R.id.ivThumbnail);
        // The preview plays row 0's progressive file; its URI ends in #cell=core and the expected
        // path keeps only #cell, so everything from the = on is dropped.
        assertEquals(web.url("/dm/hd.mp4") + "#cell", shadowOf(preview).getVideoPath());
        list.getChildAt(0).performClick();
        assertEquals("dailymotion hd", download());
    }

    @Test
    public void dailymotionPlaylistWithUnknownSizesAsksToTryAgainAndNoCloses() throws Exception {
        // A chunked body carries no Content-Length, so this file's size is unknown ahead; live is
        // sent in chunks of 2 bytes.
        web.pages.put("/dm/live.mp4", new MockResponse().setChunkedBody("live", 2));
        dailymotion("x8", variant("live.mp4", "720"));
        // The list's context is the quality dialog activity itself, which the cast requires.
        QualityDialogActivity dialog = (QualityDialogActivity) qualities("https://www.dailymotion.com/video/x8").getContext();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("URL may be corrupted! Try again?", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work queued on the main thread by pressing No, after which the quality dialog
        // must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void vimeoLinkListsTheConfigsProgressiveFilesAndSavesTheTappedOne() throws Exception {
        web.page("/vm/720.mp4", "vimeo 720");
        // Config JSON: title Cats names the file, and progressive lists 360p before 720p, so 720p
        // is row 1; only the 720 file is served.
        web.page("/video/123/config", "{\"video\":{\"title\":\"Cats\"},\"request\":{\"files\":{\"progressive\":["
                + "{\"quality\":\"360p\",\"url\":\"" + web.url("/vm/360.mp4") + "\"},"
                + "{\"quality\":\"720p\",\"url\":\"" + web.url("/vm/720.mp4") + "\"}]}}}");
        RecyclerView list = qualities("https://vimeo.com/123");
        assertEquals("720p", text(list, 1, R.id.tvQuality));
        assertEquals("Cats.mp4", text(list, 1, R.id.tvName));
        list.getChildAt(1).performClick();
        assertEquals("vimeo 720", download());
    }

    @Test
    public void vimeoConfigThatFailsLeavesNoList() throws Exception {
        // No config is served for id 999, so the lookup of /video/999/config is expected to fail.
        HomeActivityTest.download(home(null), "https://vimeo.com/999");
        QualityDialogActivity dialog = Robolectric.buildActivity(QualityDialogActivity.class, started(QualityDialogActivity.class)).setup().get();
        until(() -> web.requests.containsKey("/video/999/config"));
        // Waits for the failing answer to arrive, then the next line runs queued main-thread work;
        // the list must stay hidden and the spinner keep showing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dialog.findViewById(R.id.recyclerview).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.spin_kit).getVisibility());
    }
}

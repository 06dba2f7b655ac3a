/*
 * Drives HomeActivity and the screens around it through Robolectric. Each test builds activities
 * or services, clicks their views, and checks started intents, toasts, dialogs, shared preferences
 * and field text. The FakeWeb rule sets up local servers and clears HomeActivity's static state
 * before every test. Two nested shadows change outside behaviour only for the test that declares
 * each one: one makes the UnityAds load report success, the other makes the billing flow answer
 * paid.
 */
package com.downloader.mobialldownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.downloader.mobialldownloader.browser.ActivityWebView;
import com.downloader.mobialldownloader.fragments.SettingActivity;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Public because JUnit requires rule fields to be public.
     */
    @Rule
    public FakeWeb web = new FakeWeb();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

    /**
     * setup runs create, start, post-create, resume and visible, so resume-time work such as
     * clipboard pasting has already happened.
     */
    static HomeActivity home(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    static String field(HomeActivity home) {
        return ((EditText) home.findViewById(R.id.et_link)).getText().toString();
    }

    /** Types the text into the link field and taps Download. */
    static void download(HomeActivity home, String text) {
        ((EditText) home.findViewById(R.id.et_link)).setText(text);
        home.findViewById(R.id.btn_download).performClick();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Utils.MY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes the intent it returns, so each call sees the next start, or null.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchGoesFromSplashToHomeThroughTheAdPathOnlineAndAfterThreeSecondsOffline() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // 600 ms is enough when the default network is connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());

        // No active network makes the splash screen take its offline path.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Just under three seconds, nothing may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(nextActivity());
        // The next 100 ms reach 3,000 ms, where home must have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /** Makes the ad stand-in report a load, while its ad is still not ready to show. */
    @Implements(UnityAds.class)
    public static class ShadowLoadedUnityAds {
        @Implementation
        protected static void load(String placementId, IUnityAdsLoadListener listener) {
            // Calls back at once with success for the same placement.
            listener.onUnityAdsAdLoaded(placementId);
        }
    }

    @Test
    @Config(shadows = ShadowLoadedUnityAds.class)
    public void anAdThatLoadsButIsNotReadyStillLeadsHome() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunNoticeIsShownOnceAndOnlyItsButtonClosesIt() {
        home(null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Not cancelable, so back or a tap outside cannot close it; only btnSubmit does.
        assertFalse(shadowOf(notice).isCancelable());
        notice.findViewById(R.id.btnSubmit).performClick();
        assertFalse(notice.isShowing());
        // The button stores isFirstTime as false, which the next creation reads.
        assertFalse(prefs().getBoolean("isFirstTime", true));
        home(null);
        // No new dialog was created, so the latest one is still the first notice.
        assertSame(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharedTextWithASiteMarkerFillsTheFieldAndOtherTextIsIgnored() {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, share).setup();
        // "hello" carries no supported site marker, so the field stays empty.
        assertEquals("", field(controller.get()));
        // The whole shared text is kept, not only the link inside it.
        assertEquals("see https://vimeo.com/123", field(home(share.putExtra(Intent.EXTRA_TEXT, "see https://vimeo.com/123"))));

        // Pausing, sending a new intent and resuming delivers a share to a screen that is already
        // running.
        controller.pause().newIntent(share.putExtra(Intent.EXTRA_TEXT, "https://www.instagram.com/p/abc/")).resume();
        assertEquals("https://www.instagram.com/p/abc/", field(controller.get()));
    }

    @Test
    public void aSupportedLinkOnTheClipboardIsPastedOnResumeAndByPaste() {
        // Set before the activity exists, so the paste happens on resume without any tap.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.dailymotion.com/video/x7"));
        HomeActivity home = home(null);
        assertEquals("https://www.dailymotion.com/video/x7", field(home));

        ((EditText) home.findViewById(R.id.et_link)).setText("");
        home.findViewById(R.id.btn_paste).performClick();
        assertEquals("https://www.dailymotion.com/video/x7", field(home));

        // A link to an unsupported site stays on the clipboard and is not pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.com/a"));
        ((EditText) home.findViewById(R.id.et_link)).setText("");
        home.findViewById(R.id.btn_paste).performClick();
        assertEquals("", field(home));
    }

    @Test
    public void downloadButtonSaysDownloadForHttpsTextAndSearchOtherwise() {
        HomeActivity home = home(null);
        Button button = home.findViewById(R.id.btn_download);
        ((EditText) home.findViewById(R.id.et_link)).setText("https://vimeo.com/1");
        assertEquals("Download", button.getText().toString());
        ((EditText) home.findViewById(R.id.et_link)).setText("http://vimeo.com/1");
        // The same link over http counts as a search.
        assertEquals("Search", button.getText().toString());
    }

    @Test
    public void siteButtonsLaunchTheInstalledAppOrOpenItsStorePage() throws Exception {
        HomeActivity home = home(null);
        // Discards anything started during setup, so the loop checks only what each tap starts.
        nextActivity();
        int[] buttons = {R.id.btn_insta, R.id.btn_fb, R.id.btn_twitter, R.id.btn_likee, R.id.btn_dailymotion, R.id.btn_vimeo};
        String[] apps = {"com.instagram.android", "com.facebook.katana", "com.twitter.android", "video.like",
                "com.dailymotion.dailymotion", "com.vimeo.android.videoapp"};
        // No site app is installed yet, so each button opens its Play Store page.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals("https://play.google.com/store/apps/details?id=" + apps[i], nextActivity().getDataString());
        }

        ComponentName vimeo = new ComponentName("com.vimeo.android.videoapp", "com.vimeo.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity registered for the Vimeo package makes the app look installed, so
        // the tap starts it instead.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vimeo);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(vimeo, launcher);
        home.findViewById(R.id.btn_vimeo).performClick();
        assertEquals(vimeo, nextActivity().getComponent());
    }

    @Test
    public void textThatIsNoSupportedLinkOpensTheInAppBrowserOnASearch() {
        HomeActivity home = home(null);
        nextActivity();
        download(home, "funny cats");
        Intent search = nextActivity();
        assertEquals(ActivityWebView.class.getName(), search.getComponent().getClassName());
        WebView webView = Robolectric.buildActivity(ActivityWebView.class, search).setup().get().findViewById(R.id.webView);
        // Uri.encode turns the space into %20.
        assertEquals("https://www.google.com/search?q=funny%20cats", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadWithAnEmptyFieldAsksForALink() {
        download(home(null), "");
        assertEquals("Paste video link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeExitingAndOnlyYesFinishes() {
        HomeActivity home = home(null);
        home.onBackPressed();
        // Back is intercepted: it shows a confirmation dialog instead of finishing.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure, You want to exit?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dialog's click handling and dismissal run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void settingsShowWhereVideosAreSavedAndThatAdsAreShown() {
        HomeActivity home = home(null);
        nextActivity();
        home.findViewById(R.id.btnSettings).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, nextActivity()).setup().get();
        // The assertion expects the app-specific folder, so this SDK level is above Q.
        assertEquals(new File(app.getExternalFilesDir(null), "MobiVideos").getAbsolutePath(),
                ((TextView) settings.findViewById(R.id.tvFolder)).getText().toString());
        assertEquals("Shown", ((TextView) settings.findViewById(R.id.tvAds)).getText().toString());
    }

    private void buyRemoveAds(HomeActivity home) {
        // The purchase button opens a dialog whose btnSubmit starts the billing flow.
        home.findViewById(R.id.btnPurchase).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        // Runs posted work so the result toast is shown before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeAdsStaysUnpaidWithTheBillingStandIn() {
        HomeActivity home = home(null);
        buyRemoveAds(home);
        // Without the paid shadow, the billing client reports a non-paid result here, so the
        // failure toast shows and no flag is stored.
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isInAppPurchased(home));
    }

    /** Makes the billing stand-in answer paid, for the one test that declares it. */
    @Implements(BillingClient.class)
    public static class ShadowPaidBillingClient {
        @RealObject
        private BillingClient billingClient;

        @Implementation
        protected void launchBillingFlow(Activity activity, String sku) {
            // Reads BillingClient's private listener field by reflection and answers OK with
            // exactly the requested SKU, which passes BillingLibrary's paid check.
            ReflectionHelpers.<BillingClient.PurchasesUpdatedListener>getField(billingClient, "listener")
                    .onPurchasesUpdated(BillingClient.OK, Collections.singletonList(sku));
        }
    }

    @Test
    @Config(shadows = ShadowPaidBillingClient.class)
    public void aPaidRemoveAdsIsStoredAndHidesTheAds() {
        buyRemoveAds(home(null));
        assertTrue(prefs().getBoolean("removed_ads", false));
        // A new screen reads the stored flag at creation and hides both banners and the purchase
        // button.
        HomeActivity adFree = home(null);
        assertEquals(View.GONE, adFree.findViewById(R.id.banner_container).getVisibility());
        assertEquals(View.GONE, adFree.findViewById(R.id.banner_container_bottom).getVisibility());
        assertEquals(View.GONE, adFree.findViewById(R.id.btnPurchase).getVisibility());
    }

    @Test
    public void ratingDialogIsShownOnTheThirdSessionOnly() {
        // Marks the first-run notice as seen, so it cannot be the latest dialog.
        prefs().edit().putBoolean("isFirstTime", false).commit();
        home(null);
        home(null);
        // After two sessions, no dialog has been shown.
        assertNull(ShadowDialog.getLatestDialog());
        home(null);
        // The third creation shows the rating dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void clipboardWatcherOpensHomeOnceForACopiedSupportedLinkUntilDestroyed() {
        ServiceController<WTF_Service> watcher = Robolectric.buildService(WTF_Service.class).create().startCommand(0, 1).startCommand(0, 2);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "just words"));
        // Text that is not a supported link opens nothing.
        assertNull(nextActivity());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://l.likee.video/v/abc"));
        Intent opened = nextActivity();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        // Although it was started twice, the watcher opens home only once for one copy.
        assertNull(nextActivity());
        // After destroy, the watcher no longer reacts to clipboard changes.
        watcher.destroy();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://l.likee.video/v/abc"));
        assertNull(nextActivity());
        // The intent it opened carries the link into the field of the new screen.
        assertEquals("https://l.likee.video/v/abc", field(home(opened)));
    }
}

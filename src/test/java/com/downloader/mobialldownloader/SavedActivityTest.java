/*
 * Robolectric tests of the saved-videos screen, opened through the home screen's btnSaved button,
 * over the folder DownloadService.getVideoFolder gives. Each test creates empty files in that
 * folder, opens the screen and polls until the list reaches the expected row count, then checks
 * listing, refresh, the empty and denied states, playing, deleting, sharing and renaming. Read
 * permission is granted before every test and withdrawn by one. Renaming runs under a shadow of
 * Environment that, like a device, does not create public directories when asked for them.
 */
package com.downloader.mobialldownloader;

import static com.downloader.mobialldownloader.FakeWeb.started;
import static com.downloader.mobialldownloader.FakeWeb.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.downloader.mobialldownloader.fragments.SavedActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SavedActivityTest {

    @Rule
    public FakeWeb web = new FakeWeb();

    /**
     * The Robolectric application, used for permission grants, started activities and locating the
     * video folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void grantStorage() {
        // Grants read access so the screen's permission check passes; the folder is created
        // because createNewFile in video() throws in a missing directory.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        folder = DownloadService.getVideoFolder(app);
        folder.mkdirs();
    }

    private File video(String name) throws Exception {
        File file = new File(folder, name);
        // createNewFile returns false if the file already exists, so a duplicate name fails the
        // test here.
        assertTrue(file.createNewFile());
        return file;
    }

    private SavedActivity saved() {
        // Goes through the home screen's button and builds SavedActivity from the intent it
        // started, so the navigation is covered too.
        HomeActivityTest.home(null).findViewById(R.id.btnSaved).performClick();
        return Robolectric.buildActivity(SavedActivity.class, started(SavedActivity.class)).setup().get();
    }

    private RecyclerView list(int rows) throws Exception {
        RecyclerView list = saved().findViewById(R.id.fbRecyler);
        // Rows appear after the folder is loaded, so this polls for exactly this count; a list
        // that ends up longer keeps waiting.
        until(() -> list.getChildCount() == rows);
        return list;
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.file_name)).getText().toString();
    }

    @Test
    public void videosOfTheFolderAreListedAndASwipeRefreshes() throws Exception {
        video("a.mp4");
        video("b.3gp");
        video("notes.txt");
        RecyclerView list = list(2);
        // notes.txt must be left out; rows may come in any order, so the names are compared as a
        // set.
        assertEquals(new HashSet<>(Arrays.asList("a.mp4", "b.3gp")), new HashSet<>(Arrays.asList(name(list, 0), name(list, 1))));

        video("c.mp4");
        SwipeRefreshLayout swipe = list.getRootView().findViewById(R.id.swiperefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly in place of a swipe gesture; if the field is not there,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The file made after the first load must show up as a third row.
        until(() -> list.getChildCount() == 3);
    }

    @Test
    public void anEmptyFolderSaysNoVideoDownloadedYet() throws Exception {
        TextView noVideo = saved().findViewById(R.id.noVideo);
        until(() -> noVideo.getText().toString().equals("No video downloaded yet"));
    }

    @Test
    public void withoutTheStoragePermissionNothingIsListedAndDenialIsTold() {
        // Withdraws the grant from the @Before method.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        saved();
        // The expected toast is Permission Denied followed, on a new line, by the denied list in
        // List.toString form; it is already shown when saved() returns, so no polling is needed.
        assertEquals("Permission Denied\n[android.permission.READ_EXTERNAL_STORAGE]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowPlaysItsFileThroughTheFileProvider() throws Exception {
        video("a.mp4");
        list(1).getChildAt(0).performClick();
        Intent play = started(VidPlay.class);
        // The player gets a content URI for a.mp4 under the provider's videos path rather than a
        // file path.
        assertEquals("content://com.fastdownloader.allvideodownloader.hdvideodownloader.fileprovider/videos/a.mp4", play.getStringExtra("url"));
        VidPlay player = Robolectric.buildActivity(VidPlay.class, play).setup().get();
        // The VideoView must be given that same string as its URI.
        assertEquals(play.getStringExtra("url"), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        File a = video("a.mp4");
        RecyclerView list = list(1);
        list.getChildAt(0).findViewById(R.id.del_vid).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete asks first; after the positive button, queued main-thread work is run so the
        // removal completes before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists());
        // The adapter itself, not only the view, must have dropped the row.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Deleted Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensTheChooserWithTheFilesContentUri() throws Exception {
        video("a.mp4");
        list(1).getChildAt(0).findViewById(R.id.share_vid).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Video Using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the share intent, whose EXTRA_STREAM must be the file's content URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.downloader.mobialldownloader.fileprovider/videos/a.mp4"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opens a row's rename dialog, types newName and presses save, returning the dialog so callers
     * can check its field or whether it stayed open.
     */
    private Dialog rename(RecyclerView list, int row, String newName) {
        list.getChildAt(row).findViewById(R.id.edit_vid).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.idEtRename)).setText(newName);
        dialog.findViewById(R.id.idSaveBtn).performClick();
        return dialog;
    }

    /** Robolectric's Environment creates every public directory asked for, which no device does. */
    @Implements(Environment.class)
    public static class DeviceEnvironment extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // A null type keeps Robolectric's own answer; any other type maps to that name under
            // external storage without creating it, so DIRECTORY_DOWNLOADS gives
            // <external>/Download.
            return type == null ? ShadowEnvironment.getExternalStoragePublicDirectory(null) : new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    @Test
    @Config(shadows = DeviceEnvironment.class)
    public void renameMovesTheFileIntoDownloadsAndRefusesEmptyOrTakenNames() throws Exception {
        File a = video("a.mp4");
        video("b.mp4");
        RecyclerView list = list(2);
        Dialog empty = rename(list, 0, "");
        // An empty name puts the error Empty on the field and leaves the dialog open, so it is
        // dismissed by hand before the next rename.
        assertEquals("Empty", ((EditText) empty.findViewById(R.id.idEtRename)).getError().toString());
        assertTrue(empty.isShowing());
        empty.dismiss();

        // Row order is not fixed, so the row holding a.mp4 is found first.
        int rowOfA = name(list, 0).equals("a.mp4") ? 0 : 1;
        rename(list, rowOfA, "clip");
        // Renaming moves the file out of the video folder into Video Downloader inside Downloads,
        // adding .mp4 to the typed name.
        File moved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Video Downloader/clip.mp4");
        assertEquals("File Renamed", ShadowToast.getTextOfLatestToast());
        assertTrue(moved.exists());
        assertFalse(a.exists());

        // The other row, b.mp4, asked for the same name clip, is refused because clip.mp4 already
        // exists there.
        rename(list, 1 - rowOfA, "clip");
        assertEquals("File Already exists!", ShadowToast.getTextOfLatestToast());
    }
}

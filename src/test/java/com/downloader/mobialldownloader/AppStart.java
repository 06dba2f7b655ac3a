/*
 * Walks through the app's screens in a single Robolectric test. Starting from the launch intent,
 * it builds each activity from the intent the previous screen started and snapshots its window and
 * any dialog that is showing. It then advances the clock so that timed hand-offs can fire.
 */
package com.downloader.mobialldownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app in its host, Robolectric, from the manifest's launcher activity, lets
 * each screen hand over to the next by itself, and writes a PNG of each screen to target/screens.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        // The launcher activity from the manifest, so the walk begins where the app really starts.
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Stops when nothing was started, or when the intent names no component, such as an
        // implicit view intent.
        for (int screen = 1; next != null && next.getComponent() != null; screen++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Runs posted main-thread work, so the snapshot shows the screen after its first
            // messages.
            shadowOf(Looper.getMainLooper()).idle();
            String name = screen + "-" + activity.getClass().getSimpleName();
            write(activity.getWindow().getDecorView(), new File(screens, name + ".png"));
            // The latest dialog may belong to an earlier screen; if it is still showing, it is
            // written again.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                write(dialog.getWindow().getDecorView(), new File(screens, name + "-dialog.png"));
            }
            // Fifteen seconds of virtual time let delayed starts, such as a splash timer, happen
            // before the next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void write(View view, File file) throws Exception {
        // createBitmap throws if the view has zero width or height, as it does when it was never
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}

/*
 * Plays the video whose URI string arrives in the "url" extra, with standard playback controls and
 * the screen kept on. The playback position is saved on pause and restored on resume.
 */
package com.downloader.mobialldownloader;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class VidPlay extends AppCompatActivity {

    VideoView video;
    Uri uri;
    int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_vid_play);

        video = findViewById(R.id.videoView);

        String uriString = getIntent().getStringExtra("url");
        if (uriString != null) {
            uri = Uri.parse(uriString);
        }

        MediaController controller = new MediaController(this);
        video.setVideoURI(uri);
        video.setMediaController(controller);
        video.start();
    }

    @Override
    protected void onPause() {
        if (video != null) {
            video.pause();
            // Pausing first makes the saved position match where playback actually stopped.
            pos = video.getCurrentPosition();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(video!=null){
            // On the first resume pos is still 0, so the video plays from the beginning.
            video.seekTo(pos);
            video.start();
        }
    }
}

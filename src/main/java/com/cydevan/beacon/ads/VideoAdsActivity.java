package com.cydevan.beacon.ads;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Screen that plays a video ad under its VideoAdsUI overlay. The Intent gives the video's URI
 * (extra "video"), the ad's metadata JSON (extra "metaData") and its link (extra "link").
 */
public class VideoAdsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String link = intent.getStringExtra("link");
        final VideoView player = new VideoView(this);
        final VideoAdsUI ui = new VideoAdsUI(this, player, intent.getStringExtra("metaData"));

        ui.setOnSkipRunnable(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        ui.setOnLinkRunnable(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
        ui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ui.changeVisibility();
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                player.start();
                ui.startTimers();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A skippable ad waits for the viewer to skip it; any other closes when it ends.
                if (!ui.canSkip()) {
                    finish();
                }
            }
        });
        player.setVideoURI(Uri.parse(intent.getStringExtra("video")));

        FrameLayout root = new FrameLayout(this);
        root.addView(player);
        root.addView(ui);
        setContentView(root);
    }
}

/*
 * Streams an instruction video from the server's admin videos folder, using the file name and
 * title passed as intent extras. The back listener is set before the empty-name check, so back
 * still works when no video is given. Playback starts once the player is prepared. Returning true
 * from the error listener marks the error handled, so only the toast appears.
 */
package com.cyvalia.game.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyvalia.game.R;

public class InstructionVideoPlayer extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        String videoUrl = getIntent().getStringExtra("video_url");
        String title = getIntent().getStringExtra("title");
        tv(R.id.vp_title).setText(title == null ? "" : title);
        findViewById(R.id.vp_back).setOnClickListener(v -> {
            finish();
        });
        if (videoUrl == null || videoUrl.isEmpty()) {
            sendToast("Video not found");
            return;
        }
        VideoView videoView = findViewById(R.id.vp_video);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(DOMAIN + "/admin/videos/" + videoUrl));
        videoView.setOnPreparedListener(mp -> videoView.start());
        videoView.setOnErrorListener((mp, what, extra) -> {
            sendToast("Unable to play video");
            return true;
        });
    }
}

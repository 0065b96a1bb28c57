/*
 * Builds a two-column grid of instruction videos inside the shared drawer screen. onCreate sets up
 * the screen and asks the server for the video list. Each entry becomes a card through
 * addVideoItem. The card then starts loadVideoThumbnail, which uses a background thread to reuse
 * or build a cached frame for its image. Tapping a card opens InstructionVideoPlayer with that
 * entry's video_url and title. Failures only show a toast or write a log entry, leaving the grid
 * or the image empty.
 */
package com.cyvalia.game.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyvalia.game.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Instructions extends MainActivity {

    /**
     * Set in onCreate before the request is sent. loadInstructionVideos clears it before each
     * rebuild, and addVideoItem appends one card per video.
     */
    GridLayout videoGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The drawer shell is set first and this screen's layout is inflated into its ViewStub.
        // Every later findViewById for this screen's views works only after inflate() has run.
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_instructions);
        viewStub.inflate();

        LinearLayout llStatus = findViewById(R.id.layout_status);
        if (llStatus != null) llStatus.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> {
            dl(R.id.drawer_layout).openDrawer(GravityCompat.START);
        });

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.top_txt2).setText("Instruction Video");
        tv(R.id.cntnt).setTypeface(getResources().getFont(R.font.fontbold));
        tv(R.id.cntnt).setTextSize(16);
        tv(R.id.cntnt).setText(Html.fromHtml(getShared("INSTRUCTION VIDEO")));

        videoGrid = findViewById(R.id.videoGrid);

        // Load videos from server
        loadInstructionVideos();
    }

    /**
     * Sends a Volley GET to the host preference plus "instructionVideos.php" and expects a JSON
     * array of objects, each with "title" and "video_url". Volley delivers the response on the
     * main thread, so the callback can change the grid directly.
     */
    void loadInstructionVideos() {
        String url = getShared("host") + "instructionVideos.php";

        StringRequest request = new StringRequest(Request.Method.GET, url, (response) -> {
            try {
                JSONArray videos = new JSONArray(response);
                // Clearing first keeps a repeated load from duplicating cards. An entry missing
                // either key throws into the catch, so cards added before it stay and later
                // entries are skipped.
                videoGrid.removeAllViews();

                for (int i = 0; i < videos.length(); i++) {
                    JSONObject video = videos.getJSONObject(i);
                    String title = video.getString("title");
                    String videoUrl = video.getString("video_url");

                    addVideoItem(title, videoUrl);
                }
            } catch (Exception ex) {
                sendToast("Unable to load videos");
            }
        }, error -> {
            // Network and HTTP errors show the same toast as a malformed response and leave the
            // grid as it was.
            sendToast("Unable to load videos");
        });

        mRequestQueue.add(request);
    }

    /**
     * Builds one card: a 130dp thumbnail frame with a centred 60dp play icon, then a title of at
     * most two lines. It adds the card to the grid before starting the thumbnail load, which fills
     * the image later from another thread.
     */
    void addVideoItem(String title, String videoUrl) {
        // Container for each video item
        LinearLayout item = new LinearLayout(Instructions.this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);

        GridLayout.LayoutParams itemParams = new GridLayout.LayoutParams();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // 2 columns + padding: (screenWidth - left/right margins) / 2
        int itemWidth = (screenWidth - dp(38)) / 2; // 38 = paddings
        itemParams.width = itemWidth;
        itemParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        itemParams.setMargins(dp(4), dp(4), dp(4), dp(12));
        item.setLayoutParams(itemParams);

        // FrameLayout for thumbnail + play overlay
        FrameLayout thumbnailFrame = new FrameLayout(Instructions.this);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(130));
        thumbnailFrame.setLayoutParams(frameParams);

        // Thumbnail ImageView
        ImageView thumbnail = new ImageView(Instructions.this);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setBackgroundResource(R.drawable.custom_input);
        thumbnailFrame.addView(thumbnail);

        // Play button overlay on top of thumbnail
        ImageView playButton = new ImageView(Instructions.this);
        playButton.setImageResource(R.drawable.playvideo);
        playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams playBtnParams = new FrameLayout.LayoutParams(dp(60), dp(60), Gravity.CENTER);
        playButton.setLayoutParams(playBtnParams);
        thumbnailFrame.addView(playButton);

        item.addView(thumbnailFrame);

        // Title text
        TextView titleText = new TextView(Instructions.this);
        titleText.setText(title);
        titleText.setTextColor(getResources().getColor(R.color.White));
        titleText.setTextSize(13);
        titleText.setGravity(Gravity.CENTER);
        titleText.setMaxLines(2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(dp(2), dp(6), dp(2), 0);
        titleText.setLayoutParams(titleParams);
        item.addView(titleText);

        videoGrid.addView(item);

        // Load blurred thumbnail from a frame of the cached video
        loadVideoThumbnail(thumbnail, videoUrl);

        // Click to open the video player
        item.setOnClickListener(v -> {
            // Passes video_url exactly as received from the list, not the download URL or the
            // cache path built in loadVideoThumbnail.
            Intent intent = new Intent(Instructions.this, InstructionVideoPlayer.class);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("title", title);
            startActivity(intent);
        });
    }

    /**
     * Starts one new thread per card. It uses a cached JPEG thumbnail if one exists; otherwise it
     * downloads the whole video into the cache, extracts a frame, saves it as the thumbnail and
     * posts it to the ImageView on the UI thread. Both cache names come from the hex of
     * videoPath.hashCode(), so a given path always maps to the same two files.
     */
    void loadVideoThumbnail(ImageView imageView, String videoPath) {
        new Thread(() -> {
            try {
                // Check cache for thumbnail first
                String thumbName = "thumb_" + Integer.toHexString(videoPath.hashCode()) + ".jpg";
                File cachedThumb = new File(getCacheDir(), thumbName);

                if (cachedThumb.exists()) {
                    Bitmap thumb = BitmapFactory.decodeFile(cachedThumb.getAbsolutePath());
                    // If the cached thumbnail cannot be decoded, the code falls through and
                    // rebuilds it from the video.
                    if (thumb != null) {
                        runOnUiThread(() -> {
                            imageView.setImageBitmap(thumb);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // RenderEffect exists only from API 31 (S), so older devices show
                                // the frame unblurred.
                                imageView.setRenderEffect(RenderEffect.createBlurEffect(12, 12, Shader.TileMode.CLAMP));
                            }
                        });
                        return;
                    }
                }

                // Download video into the cache to extract a frame
                String cachedFileName = "video_" + Integer.toHexString(videoPath.hashCode()) + ".mp4";
                File cachedFile = new File(getCacheDir(), cachedFileName);

                // A video already in the cache is reused, so a lost thumbnail is rebuilt without
                // downloading again.
                if (!cachedFile.exists()) {
                    // Videos come from DOMAIN under /admin/videos/, not from the host preference
                    // used for the list.
                    String url = DOMAIN + "/admin/videos/" + videoPath;
                    URL videoUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) videoUrl.openConnection();
                    // The connect timeout is 10 s and the read timeout is 30 s. A timeout throws
                    // and ends up in the catch at the bottom.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    conn.connect();
                    // Any status other than 200 ends the thread with no image and no cache file.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        return;
                    }
                    // The video is written under a temporary name and renamed only once complete, so a
                    // download cut off partway leaves no cached file and is tried again next time.
                    File partFile = new File(getCacheDir(), cachedFileName + ".part");
                    try (InputStream is = conn.getInputStream();
                         FileOutputStream fos = new FileOutputStream(partFile)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        conn.disconnect();
                    }
                    partFile.renameTo(cachedFile);
                }

                // Extract the frame at one second as thumbnail
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Bitmap thumbnail;
                try {
                    retriever.setDataSource(cachedFile.getAbsolutePath());
                    // The time is in microseconds, so 1000000 is the one-second mark.
                    // OPTION_CLOSEST takes the frame nearest that time rather than the nearest key
                    // frame. The result can be null.
                    thumbnail = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST);
                } finally {
                    // Releasing in finally frees the retriever even when setDataSource throws on
                    // an unreadable file.
                    retriever.release();
                }

                if (thumbnail != null) {
                    // Cache thumbnail
                    FileOutputStream fos = new FileOutputStream(cachedThumb);
                    // Saves the frame as a quality-90 JPEG. Later calls for the same path read
                    // this file and skip the video step.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();

                    runOnUiThread(() -> {
                        imageView.setImageBitmap(thumbnail);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            imageView.setRenderEffect(RenderEffect.createBlurEffect(12, 12, Shader.TileMode.CLAMP));
                        }
                    });
                }
            } catch (Exception ex) {
                // Any network, file or decoding failure is only logged, and the card keeps its
                // background drawable.
                log("VIDEO_THUMBNAIL_ERROR", ex.toString());
            }
        }).start();
    }

    /**
     * Converts dp to pixels and truncates the result; for example, dp(60) at density 2.0 is 120.
     */
    int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        startActivityFade(Home.class);
    }
}

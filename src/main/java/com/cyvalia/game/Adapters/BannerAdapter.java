/*
 * Shows a swipeable banner in which each slide is an image or an .mp4 video loaded from the shared
 * "domain" plus "/admin/slider/". A slide's text is rendered as HTML, and tapping the slide can
 * open a link. instantiateItem builds each page and records its VideoView in maps keyed by page
 * position; the prepare, completion and mute callbacks then read and update those maps, while
 * destroyItem clears them. The owner calls setActivePosition when the visible page changes: it
 * pauses and rewinds the other videos and starts the chosen one muted, or leaves it for the
 * prepare callback to start. The VideoListener is told when the active video starts and when it
 * completes.
 */
package com.cyvalia.game.Adapters;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.cyvalia.game.Activities.MainActivity;
import com.cyvalia.game.Models.BannersModel;
import com.cyvalia.game.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerAdapter extends PagerAdapter {
    /**
     * Slides in pager order: page N shows entry N, and getCount is the list's size.
     */
    List<BannersModel> data_array;
    public Context context;
    public LayoutInflater layoutInflater;
    /**
     * onVideoStarted fires whenever the active page's video starts, whether from preparation or
     * from setActivePosition; onVideoCompleted fires only when the active page's video finishes.
     */
    public interface VideoListener {
        void onVideoStarted();
        void onVideoCompleted();
    }
    /**
     * The three maps hold only video pages that are currently built. videoPrepared is false on
     * creation, true once the player is prepared, and false again after the active video
     * completes.
     */
    private final Map<Integer, VideoView> videoViews = new HashMap<>();
    private final Map<Integer, MediaPlayer> mediaPlayers = new HashMap<>();
    private final Map<Integer, Boolean> videoPrepared = new HashMap<>();
    /**
     * The prepare, completion and mute callbacks each compare their own page against this value.
     */
    private int activePosition = 0;
    /**
     * One flag for the whole adapter, not one per page. Each page switch or start resets it to
     * true, so a newly shown video always starts silent.
     */
    private boolean isMuted = true;
    private VideoListener videoListener;

    /**
     * Needs no prior state: a page that is not built yet or has no video just updates
     * activePosition, and the prepare callback starts it later.
     */
    public void setActivePosition(int position) {

        activePosition = position;

        // stop all other videos
        for (Map.Entry<Integer, VideoView> entry : videoViews.entrySet()) {

            // Pausing and seeking to 0 makes a page that scrolls back into view replay from the
            // start.
            if (entry.getKey() != position) {
                try {
                    entry.getValue().pause();
                    entry.getValue().seekTo(0);
                } catch (Exception ignored) {}
            }
        }

        // The MediaPlayer exists only after preparation; until then the prepare callback mutes it
        // instead.
        MediaPlayer mp = mediaPlayers.get(position);

        if (mp != null) {
            try {
                mp.setVolume(0f, 0f);
            } catch (Exception ignored) {}
        }

        isMuted = true;

        VideoView video = videoViews.get(position);

        // The button is found through the video's parent, so btnMute must share that parent in the
        // layout. Its icon is reset to match isMuted.
        if (video != null) {
            ((ImageView) ((View) video.getParent()).findViewById(R.id.btnMute)).setImageResource(R.drawable.volume_off);
        }

        startVideoIfReady(position);
    }

    /**
     * Starts the video only when the page has a VideoView and its prepared flag is true. A missing
     * flag, as on an image page or a destroyed page, counts as not ready, and start failures are
     * logged, not thrown.
     */
    private void startVideoIfReady(int position) {

        VideoView videoView = videoViews.get(position);

        if (videoView == null) return;

        Boolean prepared = videoPrepared.get(position);

        if (prepared != null && prepared) {

            try {

                videoView.requestFocus();
                videoView.start();

                MediaPlayer mp = mediaPlayers.get(position);

                if (mp != null) {
                    mp.setVolume(0f, 0f);
                }

                isMuted = true;

                if (videoListener != null) {
                    videoListener.onVideoStarted();
                }
                Log.d("VIDEO", "Started position = " + position);
            } catch (Exception e) {
                Log.e("VIDEO", "Start error position=" + position + " error=" + e.getMessage());
            }
        }
    }


    public BannerAdapter(Context con, List<BannersModel> data_array, VideoListener listener) {

        this.context = con;

        this.data_array = data_array;
        this.videoListener = listener;
    }


    public int getCount() {
        return data_array.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.sliding_layout, null);

        TextView txt = view.findViewById(R.id.txt);
        ImageView img = view.findViewById(R.id.img);

        RelativeLayout videoLayout = view.findViewById(R.id.video);
        VideoView video = view.findViewById(R.id.vid);
        ImageView btnMute = view.findViewById(R.id.btnMute);


        try {
            // Blank text leaves the TextView as the layout set it. A null text throws, and the
            // catch swallows it so the page is still built.
            if (!data_array.get(position).getText().equals("")) {
                txt.setText(Html.fromHtml(data_array.get(position).getText()));
            }
        } catch (Exception ignored) {}


        try {

            String file = data_array.get(position).getImage();
            // A file "a.mp4" on domain D gives D/admin/slider/a.mp4.
            String url = MainActivity.getShared("domain") + "/admin/slider/" + file;

            // The extension test ignores case, so ".MP4" also takes the video path; every other
            // file is loaded as an image.
            if (file.toLowerCase().endsWith(".mp4")) {

                img.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);

                // store references
                videoViews.put(position, video);
                // The page stays unprepared until the callback below fires, so setActivePosition
                // cannot start it early.
                videoPrepared.put(position, false);

                video.setVideoURI(Uri.parse(url));

                // Stores the player, marks the page ready and mutes it. It is applied on every
                // page, even pages that will not autostart.
                video.setOnPreparedListener(mp -> {

                    mediaPlayers.put(position, mp);
                    videoPrepared.put(position, true);

                    mp.setLooping(false);
                    mp.setVolume(0f, 0f);

                    btnMute.setImageResource(R.drawable.volume_off);

                    Log.d("VIDEO", "Prepared position = " + position);

                    // Only the active page starts on its own; other pages stay prepared but idle
                    // until setActivePosition picks them.
                    if (position == activePosition) {

                        video.requestFocus();
                        video.start();

                        if (videoListener != null) {
                            videoListener.onVideoStarted();
                        }

                        Log.d("VIDEO", "Auto started position = " + position);
                    }
                });

                video.setOnErrorListener((mp, what, extra) -> {

                    Log.e("VIDEO", "Error position=" + position +
                            " what=" + what +
                            " extra=" + extra);

                    return false;
                });


                // Taps do nothing until the player is prepared or while this page is not active.
                // Otherwise a tap flips the shared isMuted flag, the volume and the icon together,
                // so a second tap undoes the first.
                btnMute.setOnClickListener(v -> {

                    MediaPlayer mp = mediaPlayers.get(position);

                    if (mp == null) return;

                    if (position != activePosition) return;

                    if (isMuted) {

                        mp.setVolume(1f, 1f);

                        btnMute.setImageResource(R.drawable.volume_up);

                        isMuted = false;

                    } else {

                        mp.setVolume(0f, 0f);

                        btnMute.setImageResource(R.drawable.volume_off);

                        isMuted = true;
                    }
                });


                // Completion on a page that is no longer active is ignored. On the active page the
                // flag goes false, so startVideoIfReady will not restart this video until the page
                // is rebuilt and prepared again.
                video.setOnCompletionListener(mp -> {

                    if (position == activePosition) {

                        videoPrepared.put(position, false);

                        if (videoListener != null) {
                            videoListener.onVideoCompleted();
                        }

                        Log.d("VIDEO", "Completed position = " + position);
                    }
                });

            } else {

                // Image pages still contain the layout's VideoView; stopping it and hiding its
                // container leaves only the image visible.
                video.stopPlayback();

                videoLayout.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);

                // Glide shows the launcher icon if the image cannot be loaded.
                Glide.with(context)
                        .load(url)
                        .error(R.drawable.ic_launcher)
                        .into(img);
            }

        } catch (Exception e) {

            // A setup failure is only logged, and the page is still added with whatever was set
            // before the failure.
            Log.e("VIDEO", "Setup error position=" + position + " error=" + e.getMessage());
        }


        try {

            // A tap opens the slide's onclick value through a chooser only when it starts with
            // "http". NEW_TASK is set on both intents because context is a plain Context.
            view.setOnClickListener(v -> {

                try {

                    if (data_array.get(position).getOnclick().startsWith("http")) {

                        Uri uri = Uri.parse(data_array.get(position).getOnclick());

                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        viewIntent.setData(uri);

                        Intent it = Intent.createChooser(viewIntent, "Open With");
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(it);
                    }

                } catch (Exception e) {

                    // Only the top stack frame and the message are logged.
                    Log.e("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            });

        } catch (Exception ignored) {}


        ViewPager vp = (ViewPager) container;
        // The view itself is the page key that isViewFromObject matches by identity.
        vp.addView(view, 0);

        return view;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ViewPager vp = (ViewPager) container;

        View view = (View) object;

        // The page's video is stopped and its player reset before the map entries are dropped, so
        // a destroyed page neither keeps playing nor is found later by setActivePosition.
        VideoView video = videoViews.get(position);

        if (video != null) {

            try {
                video.stopPlayback();
            } catch (Exception ignored) {}
        }


        MediaPlayer mp = mediaPlayers.get(position);

        if (mp != null) {

            try {
                mp.reset();
            } catch (Exception ignored) {}
        }


        videoViews.remove(position);
        mediaPlayers.remove(position);
        videoPrepared.remove(position);

        vp.removeView(view);
    }
}

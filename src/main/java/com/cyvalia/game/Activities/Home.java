/*
 * Builds the home dashboard: a drawer screen with the live result, an auto-scrolling banner
 * carousel, prime and normal game result lists, notification and winner handling, and prompts for
 * low balance, rating, update and exit. onCreate sets up the views from values already in shared
 * storage, then calls Volley_NewDashboard. That method either reuses a response cached under a
 * per-minute key or fetches one over HTTP. Dashboard_Filler then parses it, writes its fields back
 * to shared storage, refreshes the views and fills the recyclers. onResume clears the current
 * minute's cache entry and fetches again, and also throttles a last-seen ping to the server.
 */
package com.cyvalia.game.Activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.Adapters.BannerAdapter;
import com.cyvalia.game.Adapters.GameResultsAdapter;
import com.cyvalia.game.Models.BannersModel;
import com.cyvalia.game.Models.GameResultsModel;
import com.cyvalia.game.Models.NotificationModel;
import com.cyvalia.game.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Home extends MainActivity {
    /**
     * Static, so the flag is shared by every Home instance; while it is true the banner runnable
     * keeps rescheduling itself but does not advance the page.
     */
    private static boolean isVideoPlaying = false;
    private Runnable bannerRunnable;
    /**
     * Set from the adapter's count during banner setup; both the auto-scroll runnable and the page
     * listener use it to bound the dot array.
     */
    int bannersCount;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; it drives
     * both the banner auto-scroll and the video-completion restart.
     */
    private final Handler bannerHandler = new Handler();
    /**
     * Index of the banner currently shown; the runnable advances it and onPageSelected overwrites
     * it after a manual swipe.
     */
    int bannerCurrent = 0;
    List<GameResultsModel> PrimeGames = new ArrayList<>();
    List<GameResultsModel> NormalGames = new ArrayList<>();
    List<NotificationModel> Notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        // The drawer layout holds a stub that is swapped for the home content, so the drawer views
        // and the home views share one hierarchy for the findViewById calls below.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_home);
        viewStub.inflate();
        setSelectedNav();
        //layout_status
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.GONE);
        }
        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        // Only the exact role "guesser" (in any letter case) sees the add-guessing entry; any
        // other value hides it.
        if (getShared("userrole").equalsIgnoreCase("guesser")) {
            findViewById(R.id.addguessing).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.addguessing).setVisibility(View.GONE);
        }
        setToolbarBalance(R.id.bal);
        // Refreshes the toolbar balance every 1000 ms; the runnable stops re-posting itself once
        // the activity is destroyed.
        Handler balanceHandler = new Handler();
        balanceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) balanceHandler.postDelayed(this, 1000);
                setToolbarBalance(R.id.bal);
            }
        }, 1000);
        // These fields first show whatever the previous dashboard response stored, with
        // placeholder defaults on first run, until Dashboard_Filler replaces them.
        tv(R.id.lrname).setText(Html.fromHtml(getShared("LiveName", "Loading...")));
        tv(R.id.lrtime).setText(Html.fromHtml(formatTime(getShared("LiveTime", "Loading..."))));
        tv(R.id.lrscore).setText(Html.fromHtml(getShared("LiveResult", "Loading")));

        findViewById(R.id.play).setOnClickListener(view1 -> startActivityFade(PlayGame.class));

        final SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing restarts Home through a new activity instead of reloading in place,
                // and the spinner is stopped straight away.
                startActivityFade(Home.class);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        findViewById(R.id.topwinner).setOnClickListener(view1 -> startActivityFade(TopWinner.class));

        // Any failure in the banner setup is swallowed by the catch below, so the rest of onCreate
        // still runs even if the stored banner data cannot be parsed.
        try {
            List<BannersModel> Banners = stringToBannersModel(getShared("banners"));
            // With no banners the slider container is hidden, but the code below still runs with a
            // count of zero.
            if (Banners == null || Banners.size() == 0) {
                findViewById(R.id.sliders).setVisibility(View.GONE);
            }
            ViewPager bannerViewpager = findViewById(R.id.bannerViewpager);
            LinearLayout bannerDotsLL = findViewById(R.id.bannerDotsLL);
            bannerDotsLL.removeAllViews();
            BannerAdapter bannerAdapter = new BannerAdapter(this, Banners, new BannerAdapter.VideoListener() {
                @Override
                public void onVideoStarted() {
                    isVideoPlaying = true;
                }

                @Override
                public void onVideoCompleted() {
                    // Removing pending callbacks before posting keeps only one self-rescheduling
                    // chain alive; the immediate post advances to the next banner and restarts the
                    // 10 second cycle.
                    isVideoPlaying = false;
                    // Reset the scroll after video completion
                    bannerHandler.removeCallbacks(bannerRunnable);
                    // Start scrolling images again
                    bannerHandler.post(bannerRunnable);
                }
            });

            bannerViewpager.setAdapter(bannerAdapter);
            bannerAdapter.setActivePosition(0);
            // The dot array is sized from the adapter count in the same expression that assigns
            // bannersCount, so the two always match.
            final ImageView[] bannerDots = new ImageView[bannersCount = bannerAdapter.getCount()];
            for (int i = 0; i < bannersCount; i++) {
                bannerDots[i] = new ImageView(this);
                bannerDots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inactive_dot));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 0, 8, 0);
                bannerDotsLL.addView(bannerDots[i], params);
            }

            bannerRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isVideoPlaying) {
                        // Wraps to the first banner after the last; with 3 banners the index goes
                        // 0, 1, 2, 0 on successive 10 second ticks.
                        bannerCurrent = bannerCurrent + 1;
                        if (bannerCurrent >= bannersCount) {
                            bannerCurrent = 0;
                        }
                        bannerViewpager.setCurrentItem(bannerCurrent, true);
                        for (int i = 0; i < bannersCount; i++) {
                            bannerDots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inactive_dot));
                        }
                        bannerDots[bannerCurrent].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
                    }
                    // Re-posting at the end of every run keeps the carousel ticking even while a
                    // video plays; it stops only once the activity is destroyed.
                    if (!isDestroyed()) bannerHandler.postDelayed(this, 10000);  // Adjust the delay as needed (milliseconds)
                }
            };

            // Start the auto-scroll
            bannerHandler.postDelayed(bannerRunnable, 10000);  // Adjust the initial delay as needed (milliseconds)

            // The first dot is marked active to match page 0, which setActivePosition(0) above
            // also selected.
            bannerDots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
            bannerViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    bannerAdapter.setActivePosition(i);
                    for (int ii = 0; ii < bannersCount; ii++) {
                        bannerDots[ii].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inactive_dot));
                    }
                    bannerDots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
                    // Syncing the index with a manual swipe makes the next automatic step continue
                    // from the page the user chose.
                    bannerCurrent = i;
                    if (bannerCurrent == bannersCount) {
                        bannerCurrent = 0;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        } catch (Exception ignored) {
        }

        // The Play in-app review flow is requested only when the stored balance is above zero.
        if (getSharedInt("Balance") > 0) {
            show_playStoreRatings_dialog();
        }

        int currentVersion = 0;
        try {
            // Falls back to 0 if the package lookup fails, so any stored appVersion above 0 then
            // sends the user to the update screen.
            currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
        }
        if (getSharedInt("appVersion") > currentVersion) {
            startActivityFade(UpdateActivity.class);
            // finish() does not leave onCreate, so the dashboard load below still runs after the
            // update screen is started.
            finish();
        }

        Volley_NewDashboard();
    }

    void Volley_NewDashboard() {

        // Usernames starting with "Demo" lose the drawer, play, banner and notification controls
        // and get the alternate bottom bar instead.
        if (getShared("Username").startsWith("Demo")) {
            findViewById(R.id.sliders).setVisibility(View.GONE);
            findViewById(R.id.play).setVisibility(View.GONE);
            findViewById(R.id.bottombar).setVisibility(View.GONE);
            findViewById(R.id.notifications).setVisibility(View.GONE);
            findViewById(R.id.top_ll3).setVisibility(View.GONE);
            findViewById(R.id.sidebar).setVisibility(View.GONE);
            findViewById(R.id.top_ic).setVisibility(View.GONE);

            findViewById(R.id.bottombar2).setVisibility(View.VISIBLE);
        }

        // The key changes every minute, so a cached response is reused only within the same clock
        // minute; onResume blanks the entry for the current minute to force a fresh request.
        final String cache_key = genDate("yyyyMMddHHmm") + "_Dashboard";
        if (!getShared(cache_key).equals("")) {
            Dashboard_Filler(getShared(cache_key));
        } else {
            // The user id goes in as a and today's date in yyyy-MM-dd form as both b and c.
            final String url = getShared("host") + "NewDashboard.php?a=" + getShared("userID") + "&b=" + genDate("yyyy-MM-dd") + "&c=" + genDate("yyyy-MM-dd");
            StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String Response) {
                    // Only successful responses are cached, so after an error the next call finds
                    // no entry and requests again.
                    putShared(cache_key, Response);
                    Dashboard_Filler(Response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sendToast("Try Again");
                }
            });
            // Volley's own cache is turned off; repeated loads rely only on the per-minute
            // shared-storage entry.
            mStringRequest.setShouldCache(false);
            mRequestQueue.add(mStringRequest);
        }
    }

    void Dashboard_Filler(String Response) {
        try {
            JSONObject object = new JSONObject(new JSONTokener(Response));
            // Each field has its own try, because getString throws when a key is missing; an
            // absent field leaves the previously stored value in place.
            try {
                putShared("LiveName", object.getString("LiveName"));
            } catch (Exception ignored) {
            }
            try {
                putShared("LiveResult", object.getString("LiveResult"));
            } catch (Exception ignored) {
            }
            try {
                putShared("LiveTime", formatTime(object.getString("LiveTime")));
            } catch (Exception ignored) {
            }
            try {
                putShared("Balance", object.getString("Balance"));
            } catch (Exception ignored) {
            }
            try {
                putShared("stats_referral", object.getString("Referral"));
            } catch (Exception ignored) {
            }
            try {
                putShared("User_Withdraw_Req", object.getString("Withdraw_Req"));
            } catch (Exception ignored) {
            }

            tv(R.id.lrname).setText(Html.fromHtml(getShared("LiveName", "Loading...")));
            tv(R.id.lrtime).setText(Html.fromHtml(formatTime(getShared("LiveTime", "Loading..."))));
            // The views are read back from shared storage, so a field missing from this response
            // still shows its last stored value or the default.
            tv(R.id.lrscore).setText(Html.fromHtml(getShared("LiveResult", "TBA")));


            try {
                JSONObject Results = object.getJSONObject("Results");
                JSONArray Prime = Results.getJSONArray("PrimeGames");
                JSONArray Normal = Results.getJSONArray("NormalGames");

                // New lists replace the old ones before parsing, so a response that fails part way
                // through leaves only the games parsed up to that point.
                PrimeGames = new ArrayList<>();
                NormalGames = new ArrayList<>();

                // Any missing key in any game object throws and skips the rest of this block,
                // including setuprecycler, so the lists on screen are not refreshed.
                for (int i = 0; i < Prime.length(); i++) {
                    JSONObject inner = Prime.getJSONObject(i);
                    GameResultsModel game = new GameResultsModel();
                    game.setGamename(inner.getString("Gamename"));
                    game.setGameid(inner.getString("gameid"));
                    game.setResult(inner.getString("resultt"));
                    game.setResult2(inner.getString("resulty"));
                    game.setTime(formatTime(inner.getString("resulttime")));
                    game.setPlayStartTime(inner.getString("PlayStartTime"));
                    game.setPlayEndTime(inner.getString("PlayEndTime"));
                    PrimeGames.add(game);
                }
                for (int i = 0; i < Normal.length(); i++) {
                    JSONObject inner = Normal.getJSONObject(i);
                    GameResultsModel game = new GameResultsModel();
                    game.setGamename(inner.getString("Gamename"));
                    game.setGameid(inner.getString("gameid"));
                    game.setResult(inner.getString("resultt"));
                    game.setResult2(inner.getString("resulty"));
                    game.setTime(formatTime(inner.getString("resulttime")));
                    game.setPlayStartTime(inner.getString("PlayStartTime"));
                    game.setPlayEndTime(inner.getString("PlayEndTime"));
                    NormalGames.add(game);
                }
                setuprecycler();
            } catch (Exception e) {
                log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }


            // Demo accounts skip the low-balance prompt, notifications and winner handling
            // entirely.
            if (!getShared("Username").startsWith("Demo")) {
                if (getSharedInt("Balance") < getSharedInt("minAddAmount")) {
                    // The prompt opens only when the flag is exactly "false"; setting it to "true"
                    // first stops later responses from opening it again.
                    if (getShared("dialogopen").equals("false")) {
                        putShared("dialogopen", "true");
                        dialog_lowbalance();
                    }
                }


                try {
                    String NotificationResponse = object.get("Notifications").toString();
                    // Strips null entries that follow a comma in the JSON array text, so
                    // [{"x":1},null] becomes [{"x":1}] before it is parsed.
                    NotificationResponse = NotificationResponse.replace(",null", "");
                    putShared("NotificationResponse", NotificationResponse);
                    Notifications = custstrToNotiList(NotificationResponse);


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // List.sort is stable, so sorting by time and then by date leaves the list
                        // ordered by date with ties broken by time, in whatever direction those
                        // comparators define; below API 24 the list keeps the server order.
                        Notifications.sort(new TimeSorter());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Notifications.sort(new DateSorter());
                    }

                    // Treats the first entry after sorting as the latest; an empty list throws
                    // here and the catch below logs it without touching the stored title, message
                    // or count.
                    NotificationModel latestNotification = Notifications.get(0);
                    putShared("title", latestNotification.getTitle());
                    putShared("message", latestNotification.getMessage());
                    putShared("count1", "" + Notifications.size());
                    // The date and time are joined as "date|time" and stored as a key that
                    // identifies this notification.
                    String latestNotificationKey = latestNotification.getAdd_date().trim() + "|" + latestNotification.getAdd_time().trim();
                    putShared("latest_notification_key", latestNotificationKey);

                    NotifyUser(R.id.bell1, R.id.bell2);

                } catch (Exception e) {
                    log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }

                try {
                    String WinnersResponse = object.get("Winners").toString();
                    WinnersResponse = WinnersResponse.replace(",null", "");
                    putShared("WinnersResponse", WinnersResponse);
                    JsonParser parser = new JsonParser();
                    JsonElement root = parser.parse(WinnersResponse);
                    JsonArray jsonArray = root.getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject winner;
                        winner = jsonArray.get(i).getAsJsonObject();
                        // For the current user, a "GAME:" flag keyed by the winner id makes sure
                        // the win screen opens only once per id across responses.
                        if (winner.get("username").getAsString().equals(getShared("Username", "Username"))) {
                            if (getShared("GAME:" + winner.get("id").getAsString(), "false").equals("false")) {
                                putShared("GAME:" + winner.get("id").getAsString(), "true");
                                showwinalert(winner.get("GameName").getAsString(), winner.get("type").getAsString(), winner.get("bid_amount").getAsString(), winner.get("win_amount").getAsString());
                            }
                        }
                        // toString on a Gson string element keeps the JSON quotes, so the
                        // substring drops the first and last character, turning "\"abc\"" into
                        // abc.
                        obj1.add((winner.get("username").toString().substring(1, winner.get("username").toString().length() - 1)));
                    }
                } catch (Exception e) {
                    // An exception on any winner stops the loop, so later winners are neither
                    // checked nor added.
                    log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }


            }
        } catch (Exception e) {
            log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
        }
    }

    /**
     * Creates new adapters for both lists on every call, so each dashboard response fully replaces
     * what the recyclers show.
     */
    private void setuprecycler() {
        RecyclerView primeRecycler = findViewById(R.id.prime_recycler);
        // Nested scrolling is turned off so the lists scroll together with their parent instead of
        // on their own.
        ViewCompat.setNestedScrollingEnabled(primeRecycler, false);
        GameResultsAdapter primeAdapter = new GameResultsAdapter(PrimeGames, this);
        primeRecycler.setLayoutManager(get_Recycler_Type());
        primeRecycler.setItemAnimator(new DefaultItemAnimator());
        primeRecycler.setAdapter(primeAdapter);
        RecyclerView recycler = findViewById(R.id.recycler);
        ViewCompat.setNestedScrollingEnabled(recycler, false);
        GameResultsAdapter mainAdapter = new GameResultsAdapter(NormalGames, this);
        recycler.setLayoutManager(get_Recycler_Type());
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(mainAdapter);
        // The whole prime section (title, list and divider) is shown only when at least one prime
        // game was parsed.
        if (PrimeGames.size() > 0) {
            findViewById(R.id.prime_title).setVisibility(View.VISIBLE);
            findViewById(R.id.prime_recycler).setVisibility(View.VISIBLE);
            findViewById(R.id.prime_divider).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.prime_title).setVisibility(View.GONE);
            findViewById(R.id.prime_recycler).setVisibility(View.GONE);
            findViewById(R.id.prime_divider).setVisibility(View.GONE);
        }
        findViewById(R.id.recycler).setVisibility(View.VISIBLE);
    }


    /**
     * Passes the winner's game name, type, bid and win amounts as extras to the winner screen with
     * a fade transition.
     */
    void showwinalert(String gamename, String type, String bid, String win) {
        Intent mainIntent = new Intent(getApplicationContext(), YouAreWinner.class);
        mainIntent.putExtra("gamename", gamename);
        mainIntent.putExtra("type", type);
        mainIntent.putExtra("bid", bid);
        mainIntent.putExtra("win", win);
        startActivity(mainIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    void dialog_lowbalance() {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_lowbalance);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(true);
        dialog.findViewById(R.id.yes).setOnClickListener(view -> {
            dialog.dismiss();
            startActivityFade(PointsAdd.class);
        });
        dialog.findViewById(R.id.no).setOnClickListener(view -> dialog.dismiss());

        // The window attributes are copied so only the width and height change; they are applied
        // after show() so the dialog spans the full screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    void show_dialog_quit() {
        // Yes records the quit flag and closes every activity in the task; Refresh closes the task
        // and starts Splash, and Rate App opens RateUs.
        new MaterialAlertDialogBuilder(Home.this, R.style.CurvedAlertDialog)
                .setTitle("Exit")
                .setMessage("Do you want to exit the application ?")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        putShared("quit", "true");
                        finishAffinity();
                    }
                })
                .setNeutralButton("Rate App", (dialog, id) -> startActivityFade(RateUs.class))
                .setNegativeButton("Refresh", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finishAffinity();
                        startActivityFade(Splash.class);
                    }
                })
                .show();
    }


    /**
     * Asks Play for a ReviewInfo and, only if that succeeds, launches the review flow; whether the
     * card actually appears is up to Play, and the completion callback does nothing.
     */
    private void show_playStoreRatings_dialog() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(Home.this, reviewInfo);
                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Blanking the current minute's cache entry forces Volley_NewDashboard to fetch, and since
        // onResume also runs after onCreate, a new launch requests the dashboard again here.
        putShared(genDate("yyyyMMddHHmm") + "_Dashboard", "");
        Volley_NewDashboard();
        setToolbarBalance(R.id.bal);

        if (getShared("Logged").equals("true")) {
            // Starts from 0 when nothing is stored, so the first resume after login always sends
            // the ping.
            long lastUpdate = Long.parseLong(getShared("last_seen_update", "0"));
            long now = System.currentTimeMillis();

            // 2 minutes = 2 * 60 * 1000 milliseconds
            if ((now - lastUpdate) > (2 * 60 * 1000)) {
                putShared("last_seen_update", "" + now);
                updateLastSeen();
            }
        }
    }

    void updateLastSeen() {
        String url = getShared("host") + "lastSeen.php?userid=" + getShared("userID");

        // The server response and any error are both ignored; the request only exists to record
        // activity.
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            // Success (no action needed)
        }, error -> {
            // Error (no action needed)
        });

        mRequestQueue.add(request);
    }

    @Override
    public void onBackPressed() {
        // The back button never simply closes Home; it always opens the exit dialog.
        show_dialog_quit();
    }
}

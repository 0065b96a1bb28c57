/*
 * Checks the drawer, the bottom bar, the notification bell, and the screens they open, against the
 * local backend. get() calls the API directly to set up logins, referrals, deposits and bids;
 * text() reads a TextView and is also imported by HomeTest. settle() alternates main looper idling
 * with real sleeps, so replies from background network threads get delivered and handled. Two
 * tests point MainActivity.DOMAIN or the host preference at a local socket or HttpServer, and
 * restore them in finally blocks.
 */
package com.cyvalia.game;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvalia.game.Activities.*;
import com.cyvalia.game.Chat.Activities.ChatActivity;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer and bottom bar, the bell, and the screens they reach (phones 78800000xx). */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    static String get(String path) throws Exception {
        // Always targets the default local API on port 18080, whatever host preference a test has
        // set.
        try (InputStream in = new URL("http://127.0.0.1:18080/api/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void settle(int ms) throws InterruptedException {
        // Runs ms/25 rounds of idle plus sleep: 400 gives 16 rounds. The closing idle still runs
        // when ms is below 25.
        for (int i = 0; i < ms / 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerAndBottomBarOpenEveryScreen() throws Exception {
        String userid = AppHost.signIn("Nav Drawer", "7880000001");
        // Registers Picasso's provider so Picasso can get a context in screens that load images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Paired by index with screens below; the last four ids are the bottom bar, which repeats
        // four drawer targets.
        int[] ids = {R.id.menu_home, R.id.menu_play, R.id.menu_chart, R.id.menu_playchart, R.id.menu_passbook,
                R.id.menu_addpoints, R.id.menu_addmanual, R.id.menu_withdraw, R.id.menu_bank, R.id.menu_winners,
                R.id.menu_topwinner, R.id.menu_notifications, R.id.menu_refer, R.id.menu_instructions, R.id.menu_rateus,
                R.id.menu_privacy, R.id.menu_chat, R.id.menu_verify, R.id.nav1, R.id.nav2, R.id.nav3, R.id.nav4};
        Class<?>[] screens = {Home.class, PlayGame.class, Chart.class, HistoryPlayChart.class, HistoryPassbook.class,
                PointsAdd.class, PointsAddManual.class, PointsWithdraw.class, PointsBank.class, Winners.class,
                TopWinner.class, Notifications.class, ReferEarn.class, Instructions.class, RateUs.class,
                Privacy.class, ChatActivity.class, AuthVerifyPhoneSMS.class,
                Home.class, HistoryPassbook.class, PointsAdd.class, Winners.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The chat screen must receive the signed-in user's id.
            if (screens[i] == ChatActivity.class) assertEquals(userid, next.getStringExtra("user_id"));
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
            // Lets each screen finish its network loads before it is destroyed, so late replies do
            // not reach a dead screen.
            settle(400);
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void backendNotificationRingsTheBellUntilRead() {
        // The notification exists before the user signs in, so the first Home load sees it as
        // unread.
        AppHost.backend().notify("Nav bonus day", "Double wins tonight");
        AppHost.signIn("Nav Bell", "7880000002");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // bell2 is the unread state and bell1 the read one; they are never visible together in
        // these checks.
        AppHost.waitUntil(() -> home.findViewById(R.id.bell2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.bell1).getVisibility());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertFalse(shadowOf(manager).getAllNotifications().isEmpty());

        home.findViewById(R.id.bell2).performClick();
        Activity list = AppHost.follow(home);
        assertTrue(AppHost.visibleTexts(list.findViewById(R.id.ntcontainer)).contains("Nav bonus day"));

        // Dropping the saved response makes Home fetch notifications again. Because the list has
        // now been viewed, the bell must show its read state.
        AppHost.prefs().edit().remove("NotificationResponse").commit();
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        AppHost.waitUntil(() -> AppHost.prefs().contains("NotificationResponse"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.bell1).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.bell2).getVisibility());
    }

    @Test
    public void instructionVideoOpensThePlayerAndBackReturns() {
        AppHost.backend();
        AppHost.signIn("Nav Learner", "7880000003");
        Instructions screen = Robolectric.buildActivity(Instructions.class).setup().get();
        GridLayout grid = screen.findViewById(R.id.videoGrid);
        AppHost.waitUntil(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(InstructionVideoPlayer.class, next).setup().get();
        assertEquals("How to play", text(player, R.id.vp_title));
        VideoView video = player.findViewById(R.id.vp_video);
        // The player's URI is DOMAIN followed by the video's path on the backend.
        assertEquals(MainActivity.DOMAIN + "/admin/videos/intro.mp4", shadowOf(video).getVideoURIString());
        player.findViewById(R.id.vp_back).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void ratingIsKeptByTheBackend() {
        AppHost.backend();
        AppHost.signIn("Nav Rater", "7880000004");
        RateUs rate = Robolectric.buildActivity(RateUs.class).setup().get();
        // Picks three stars. After reopening, stars up to the third are filled, the fourth is
        // empty, and the button offers an update.
        rate.findViewById(R.id.star3).performClick();
        ((EditText) rate.findViewById(R.id.review)).setText("Quick payouts");
        rate.findViewById(R.id.submit).performClick();
        AppHost.waitUntil(() -> "Thank you for rating us".equals(ShadowToast.getTextOfLatestToast()));

        RateUs again = Robolectric.buildActivity(RateUs.class).setup().get();
        AppHost.waitUntil(() -> text(again, R.id.review).equals("Quick payouts"));
        assertEquals(R.drawable.star, shadowOf(((ImageView) again.findViewById(R.id.star3)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_empty, shadowOf(((ImageView) again.findViewById(R.id.star4)).getDrawable()).getCreatedFromResId());
        assertEquals("Update Review", text(again, R.id.submit));
    }

    @Test
    public void referralsWinnersAndTopWinnerShowBackendData() throws Exception {
        AppHost.backend();
        String userid = AppHost.signIn("Nav Winner", "7880000005");
        // Reads the user's own referral code from login and registers a second account with it, so
        // one referral is counted.
        String code = new JSONObject(get("login.php?a=7880000005&b=secret")).getString("ownrefcode");
        get("register.php?a=Nav+Friend&b=7880000006&c=pw&d=" + code);
        Activity refer = Robolectric.buildActivity(ReferEarn.class).setup().get();
        AppHost.waitUntil(() -> text(refer, R.id.totalreferrals).equals("Total Referrals : 1"));

        get("addPointsM.php?a=" + userid + "&b=Paytm&c=500&d=7880000005");
        AppHost.backend().approveDeposit(userid);
        get("makeBidNew.php?a=" + userid + "&b=4&c=jodi&d=&e=42&f=100");
        AppHost.backend().declareResult("4", "42");
        Activity winners = Robolectric.buildActivity(Winners.class).setup().get();
        AppHost.waitUntil(() -> AppHost.visibleTexts(winners.findViewById(R.id.ntcontainer)).contains("Nav Winner"));
        assertTrue(AppHost.visibleTexts(winners.findViewById(R.id.ntcontainer)).contains("MORNING GOLD"));

        Activity top = Robolectric.buildActivity(TopWinner.class).setup().get();
        AppHost.waitUntil(() -> text(top, R.id.winnernumber).equals("No Winner"));
    }

    @Test
    public void instructionVideoCutOffPartwayIsNotCached() throws Exception {
        AppHost.signIn("Nav Cut", "7880000007");
        String domain = MainActivity.DOMAIN;
        // A one-connection loopback server on a free port. It promises 100000 bytes, sends only a
        // few, then closes with SO_LINGER at zero so the client sees a reset.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\npartial".getBytes());
                    Thread.sleep(300);
                    s.setSoLinger(true, 0); // the connection drops with a reset
                } catch (Exception ignored) {
                }
            }).start();
            // DOMAIN is static and read by Instructions, so the thumbnail download goes to the cut
            // server. The finally block restores it.
            MainActivity.DOMAIN = "http://127.0.0.1:" + cut.getLocalPort();
            Instructions screen = Robolectric.buildActivity(Instructions.class).setup().get();
            AppHost.waitUntil(() -> !ShadowLog.getLogsForTag("VIDEO_THUMBNAIL_ERROR").isEmpty());
            // Once the thumbnail error is logged, the cache file named from the hex hash of the
            // video's name must not exist.
            assertFalse(new File(screen.getCacheDir(), "video_" + Integer.toHexString("intro.mp4".hashCode()) + ".mp4").exists());
        } finally {
            MainActivity.DOMAIN = domain;
        }
    }

    @Test
    public void topWinnerFinishesAfterPauseAndSaysTryAgainOffline() throws Exception {
        AppHost.signIn("Nav Top", "7880000008");
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers topWinner.php with a fixed winner and pool, so the screen's result can be
        // checked exactly.
        fake.createContext("/api/topWinner.php", ex -> {
            byte[] reply = "{\"status\":\"true\",\"winner\":\"7880xxxx08\",\"pool\":[\"7880xxxx08\",\"7880xxxx09\"]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        fake.start();
        try {
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:" + fake.getAddress().getPort() + "/api/").commit();
            ActivityController<TopWinner> top = Robolectric.buildActivity(TopWinner.class).setup();
            AppHost.waitUntil(() -> text(top.get(), R.id.winnernumber).equals("Calculating..."));
            // Pausing and resuming during "Calculating..." must not stop the screen from showing
            // the winner a second later.
            top.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("7880xxxx08", text(top.get(), R.id.winnernumber));

            // With port 9 unreachable, a fresh TopWinner must report the failure with "Try Again".
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:9/api/").commit();
            Robolectric.buildActivity(TopWinner.class).setup();
            AppHost.waitUntil(() -> "Try Again".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:18080/api/").commit();
            fake.stop(0);
        }
    }
}

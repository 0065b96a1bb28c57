/*
 * Exercises the home screen and the screens and services around it with Robolectric and the local
 * backend from AppHost. Covered are the low-balance dialog, the win and update screens,
 * play-window labels, row ordering, the month-end holiday, chat push notifications, timers that
 * must stop on destroy, and a failed update download. Most tests sign in a fresh user first.
 * Changes to shared settings, such as the host preference or the appVersion setting, are undone in
 * finally blocks because they persist across tests. Where the outcome depends on the real
 * calendar, lastDayOfMonth() selects which expectation applies.
 */
package com.cyvalia.game;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyvalia.game.Activities.*;
import com.cyvalia.game.Adapters.GameResultsAdapter;
import com.cyvalia.game.Chat.Activities.ChatActivity;
import com.cyvalia.game.Models.GameResultsModel;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static com.cyvalia.game.NavigationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's dialogs and screens it opens, the play-window and holiday rules, and chat pushes (phones 752000000x). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Backend backend = AppHost.backend();

    static boolean lastDayOfMonth() {
        // True only when today is the last day of its month; holiday-dependent expectations branch
        // on it.
        LocalDate today = LocalDate.now();
        return today.getDayOfMonth() == today.lengthOfMonth();
    }

    static Home homeLoaded() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // A non-null adapter on the games list marks the home screen as loaded.
        AppHost.waitUntil(() -> ((RecyclerView) home.findViewById(R.id.recycler)).getAdapter() != null);
        return home;
    }

    @Test
    public void lowBalanceDialogShownOnceLeadsToAddPoints() {
        AppHost.signIn("Home Low", "7520000001");
        // Follows Splash to the screen it starts, which must be Home for a signed-in user.
        Activity home = AppHost.follow(Robolectric.buildActivity(Splash.class).setup().get());
        assertEquals(Home.class, home.getClass());
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains("Low Balance"));
        dialog.findViewById(R.id.yes).performClick();
        assertEquals(PointsAdd.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        homeLoaded();
        // Loading Home a second time must not show the dialog again, so exactly one dialog has
        // been shown in total.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void winOpensYouAreWinnerOnce() throws Exception {
        String user = AppHost.signIn("Home Winner", "7520000002");
        // Deposits 100 and approves it, bids 10 on jodi 45 in game 2, then declares 45 as the
        // result. The expected text of ₹900 is ninety times the 10 stake.
        WalletTest.api("addPointsM.php?a=" + user + "&b=Paytm&c=100&d=7520000002");
        backend.approveDeposit(user);
        WalletTest.api("makeBidNew.php?a=" + user + "&b=2&c=jodi&d=&e=45&f=10");
        backend.declareResult("2", "45");

        Activity home = AppHost.follow(Robolectric.buildActivity(Splash.class).setup().get());
        Activity won = AppHost.follow(home);
        assertEquals(YouAreWinner.class, won.getClass());
        assertEquals("You Won - \u20B9900", text(won, R.id.earned));
        assertEquals("From the game you played on DAY STAR with \u20B910 today.", text(won, R.id.desc));
        // The win screen replaces the home dialogs, so none is shown.
        assertNull(ShadowDialog.getLatestDialog());

        Home again = homeLoaded();
        // A second Home load starts no activity, so the win is shown only once.
        assertNull(shadowOf(again).peekNextStartedActivity());
    }

    @Test
    public void newerAppVersionOpensUpdateScreen() {
        AppHost.signIn("Home Update", "7520000003");
        // A backend version of 2 is expected to be newer than the app's and to lead to the update
        // screen. The finally block sets it back to 1.
        backend.setting("appVersion", "2");
        try {
            Activity home = AppHost.follow(Robolectric.buildActivity(Splash.class).setup().get());
            Activity update = AppHost.follow(home);
            assertEquals(UpdateActivity.class, update.getClass());
            assertTrue(home.isFinishing());
            assertEquals("Update Available", text(update, R.id.title));
        } finally {
            backend.setting("appVersion", "1");
        }
    }

    @Test
    public void playWindowsIncludingAcrossMidnight() {
        PlayGame games = Robolectric.buildActivity(PlayGame.class).get();
        List<String> day = new ArrayList<>(), night = new ArrayList<>();
        // For 09:30 to 17:00, 09:29 is out, 09:30 is in, 16:59 is in and 17:00 is out: the start
        // counts and the end does not.
        for (String t : List.of("0929", "0930", "1659", "1700")) day.add(games.playLabel("09:30:00", "17:00:00", t));
        // 22:00 to 02:00 wraps past midnight, so 23:30 and 01:30 are inside while 21:59 and 02:00
        // are outside.
        for (String t : List.of("2159", "2330", "0130", "0200")) night.add(games.playLabel("22:00:00", "02:00:00", t));
        assertEquals(List.of("TIME OUT", "PLAY GAME", "PLAY GAME", "TIME OUT"), day);
        assertEquals(List.of("TIME OUT", "PLAY GAME", "PLAY GAME", "TIME OUT"), night);
    }

    @Test
    public void homeRowsShowOpenGamesFirstAcrossMidnight() {
        AppHost.signIn("Home Rows", "7520000005");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        DateTimeFormatter hms = DateTimeFormatter.ofPattern("HH:mm:ss");
        LocalTime now = LocalTime.now();
        // Open across midnight since an hour ago, or until an hour from now; from 22:00 to 02:00 one kind twice.
        GameResultsModel sinceStart = game("NIGHT", now.minusHours(1).format(hms), "00:30:00");
        GameResultsModel untilEnd = game("NIGHT", "23:30:00", now.plusHours(1).format(hms));
        List<GameResultsModel> games = new ArrayList<>();
        // Starting an hour ahead and ending an hour ago makes a window that wraps the other way.
        // At 12:00, for example, it runs from 13:00 to 11:00 and so is closed right now.
        games.add(game("CLOSED", now.plusHours(1).format(hms), now.minusHours(1).format(hms)));
        // Picks whichever NIGHT window is open now. At 15:00, sinceStart runs 14:00 to 00:30 here,
        // and untilEnd, placed last, runs 23:30 to 16:00; both contain 15:00.
        games.add(now.getHour() >= 2 ? sinceStart : untilEnd);
        games.add(game("DAY", now.minusHours(1).format(hms), now.plusHours(1).format(hms)));
        games.add(now.getHour() < 22 ? untilEnd : sinceStart);

        RecyclerView rows = new RecyclerView(home);
        rows.setLayoutManager(new LinearLayoutManager(home));
        rows.setAdapter(new GameResultsAdapter(games, home));
        // Measures and lays out at 4000 pixels so all four rows are bound as children and can be
        // read.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        rows.measure(size, size);
        rows.layout(0, 0, 4000, 4000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            shown.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.playnow)).getText());
        }
        // Outside the last day of the month, open games come first in their given order and the
        // closed one moves last. On the last day, every row reads TIME OUT and the given order is
        // kept.
        assertEquals(lastDayOfMonth() ? List.of("CLOSED TIME OUT", "NIGHT TIME OUT", "DAY TIME OUT", "NIGHT TIME OUT")
                : List.of("NIGHT PLAY NOW", "DAY PLAY NOW", "NIGHT PLAY NOW", "CLOSED TIME OUT"), shown);
    }

    static GameResultsModel game(String name, String start, String end) {
        GameResultsModel game = new GameResultsModel();
        game.setGamename(name);
        game.setPlayStartTime(start);
        game.setPlayEndTime(end);
        return game;
    }

    @Test
    public void monthEndHolidayHidesGamesOnLastDayAfterItsTime() throws Exception {
        AppHost.signIn("Home Holiday", "7520000004");
        // A holiday time of 00:00:00 means that on the last day of the month the holiday has
        // already begun at any hour.
        AppHost.prefs().edit().putString("monthEndHoliday", "00:00:00").commit();
        PlayGame games = Robolectric.buildActivity(PlayGame.class).setup().get();
        if (lastDayOfMonth()) {
            assertEquals("Today Is Holiday", text(games, R.id.loading));
            assertEquals(View.VISIBLE, games.findViewById(R.id.loading).getVisibility());
        } else {
            // On other days, the four games must appear and the loading text must be hidden.
            AppHost.waitUntil(() -> ((LinearLayout) games.findViewById(R.id.ntcontainer)).getChildCount() == 4);
            assertEquals(View.GONE, games.findViewById(R.id.loading).getVisibility());
        }

        // Today's date cannot be faked, so the time part is checked on the private method itself.
        Method started = PlayGame.class.getDeclaredMethod("isMonthEndHolidayStarted");
        started.setAccessible(true);
        // Map.of gives no order, so each key is passed as the assertion message. 23:59:59 is false
        // unless the clock reads exactly that second, and the malformed values are expected to
        // give false.
        for (Map.Entry<String, Boolean> c : Map.of("00:00:00", true, "23:59:59", false, "25:99:00", false, "noon", false, "", false).entrySet()) {
            AppHost.prefs().edit().putString("monthEndHoliday", c.getKey()).commit();
            assertEquals(c.getKey(), c.getValue(), started.invoke(games));
        }
    }

    @Test
    public void chatPushPostsNotificationOpeningTheConversation() {
        // These saved values should reappear as extras in the notification's intent.
        AppHost.prefs().edit().putString("userID", "52").putString("device_uuid", "dev-52").commit();
        MyFirebaseService service = Robolectric.buildService(MyFirebaseService.class).create().get();
        service.onMessageReceived(chat("Support", "Your deposit is approved", "7"));
        ShadowNotificationManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // The notification id equals the conversation id, 7.
        Notification shown = manager.getNotification(7);
        assertEquals("Support|Your deposit is approved", texts(shown));
        assertEquals("chat_messages", shown.getChannelId());
        // Reads the intent saved in the notification's PendingIntent; it must open ChatActivity
        // for conversation 7 with the stored user and device.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName() + " 7 52 dev-52", opens.getComponent().getClassName() + " "
                + opens.getIntExtra("conversation_id", 0) + " " + opens.getStringExtra("user_id") + " " + opens.getStringExtra("device_uuid"));

        // Blank title and body get defaults; the conversation open on screen and a bad id get none.
        service.onMessageReceived(chat(" ", "", "8"));
        assertEquals("New message|You received a new message.", texts(manager.getNotification(8)));
        // Conversation 9 counts as open on screen, so its push must post nothing. The finally
        // block resets the static so other tests are not affected.
        ChatActivity.activeConversationId = 9;
        try {
            service.onMessageReceived(chat("Support", "Seen already", "9"));
        } finally {
            ChatActivity.activeConversationId = 0;
        }
        service.onMessageReceived(chat("Support", "No thread", "x"));
        // Only conversations 7 and 8 produced notifications; the non-numeric id "x" produced none.
        assertEquals(2, manager.size());
    }

    static String texts(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static RemoteMessage chat(String title, String body, String conversation) {
        // The data map copies the keys a chat push carries; the message id is fixed because no
        // check reads it.
        return new RemoteMessage(Map.of("type", "CHAT_MESSAGE", "title", title, "body", body,
                "conversation_id", conversation, "message_id", "1"), null);
    }

    @Test
    public void homeOfflineSaysTryAgainAndStopsItsTimersOnceDestroyed() {
        AppHost.signIn("Home Timers", "7520000006");
        // Nothing is expected to listen on port 9, so requests fail. The two banners give the
        // pager something to rotate.
        AppHost.prefs().edit().putString("host", "http://127.0.0.1:9/api/")
                .putString("banners", "[{\"text\":\"A\",\"image\":\"a.png\",\"onclick\":\"\"},{\"text\":\"B\",\"image\":\"b.png\",\"onclick\":\"\"}]").commit();
        try {
            ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
            AppHost.waitUntil(() -> "Try Again".equals(ShadowToast.getTextOfLatestToast()));

            // The first 11-second idle drains anything already queued. The marker text and the
            // pager item are then recorded, and after 11 more seconds both must be unchanged, so
            // no timer still runs after destroy.
            home.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            TextView balance = home.get().findViewById(R.id.bal);
            balance.setText("stopped");
            ViewPager banners = home.get().findViewById(R.id.bannerViewpager);
            int banner = banners.getCurrentItem();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals("stopped", balance.getText().toString());
            assertEquals(banner, banners.getCurrentItem());
        } finally {
            // Restores the default local API host for the tests that follow.
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:18080/api/").commit();
        }
    }

    @Test
    public void failedUpdateDownloadIsReportedAndCanBeRetried() {
        AppHost.signIn("Home Download", "7520000007");
        AppHost.prefs().edit().putString("appUrl", "http://127.0.0.1:18080/admin/app.apk").commit();
        Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        update.findViewById(R.id.update).performClick();
        DownloadManager manager = update.getSystemService(DownloadManager.class);
        // Marks the last request enqueued with the DownloadManager shadow as failed. The
        // two-second idle lets the screen check the status, report the failure and show the update
        // button again.
        shadowOf(shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, update.findViewById(R.id.update).getVisibility());
    }

    @Test
    public void winnerScreenLeavesNothingScheduledOnceClosed() {
        AppHost.signIn("Home Closed Win", "7520000008");
        ActivityController<YouAreWinner> won = Robolectric.buildActivity(YouAreWinner.class, new Intent().putExtra("win", "900")).setup();
        won.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        // After ten minutes of looper time, a next task time of zero means nothing is left
        // scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}

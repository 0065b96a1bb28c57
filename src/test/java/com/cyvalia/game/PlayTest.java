/*
 * Robolectric tests that walk the play flow end to end against the local backend. They cover the
 * game list, the choice screen, placing jodi, harup, cross and N-to-N bids, and deleting a bid.
 * They also cover refusals for too few points, the redirect from a closed game, failed requests,
 * timers after a screen is destroyed, and a declared result paying out. The static helpers choose,
 * open, type, number and texts are package-visible and shared with PlayRulesTest. A test signs in
 * and, when it spends points, funds itself through the deposit endpoint and backend approval. It
 * then drives the screens by clicking views, follows each started activity with AppHost.follow,
 * and checks backend.balance alongside the Balance preference.
 */
package com.cyvalia.game;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvalia.game.Activities.HistoryWin;
import com.cyvalia.game.Activities.PlayChoice;
import com.cyvalia.game.Activities.PlayGame;
import com.cyvalia.game.Activities.PlayJodi;
import com.cyvalia.game.Activities.PlayNtoN;
import com.cyvalia.game.Activities.PlayOther;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The play jobs: choosing a game, placing and deleting bids, refusals, closing time and winnings. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private final Backend backend = AppHost.backend();
    private String user;

    /** A signed-in account holding the points of an approved deposit, with the balance Home would store. */
    private void fund(String phone, long points) throws Exception {
        user = AppHost.signIn("Player", phone);
        // Requests the deposit through the API; approveDeposit then credits it, and the stored
        // Balance is set to the same amount for the screens.
        new URL("http://127.0.0.1:18080/api/addPointsM.php?a=" + user + "&b=Paytm&c=" + points + "&d=" + phone).openStream().close();
        backend.approveDeposit(user);
        AppHost.prefs().edit().putString("Balance", "" + points).commit();
    }

    /** PlayGame, then the first open game's button: PlayChoice. */
    static Activity choose() {
        // Builds the game list and waits for its rows, then taps the first row whose button reads
        // PLAY GAME, skipping rows with any other text; if no row matches, the test fails with an
        // AssertionError.
        Activity games = Robolectric.buildActivity(PlayGame.class).setup().get();
        LinearLayout rows = games.findViewById(R.id.ntcontainer);
        AppHost.waitUntil(() -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView play = rows.getChildAt(i).findViewById(R.id.play);
            if (play.getText().toString().equals("PLAY GAME")) {
                play.performClick();
                return AppHost.follow(games);
            }
        }
        throw new AssertionError("no open game");
    }

    /**
     * Taps a button on the given screen and returns whatever activity that tap started.
     */
    static Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        return AppHost.follow(from);
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The jodi grid sits inside jodiinflator, five cells to a row: number n is in child n / 5 at
     * column n % 5. For example, 34 is child 6, cell e4, and 12 is child 2, cell e2.
     */
    static EditText number(Activity jodi, int n) {
        int[] column = {R.id.e0, R.id.e1, R.id.e2, R.id.e3, R.id.e4};
        return ((ViewGroup) jodi.findViewById(R.id.jodiinflator)).getChildAt(n / 5).findViewById(column[n % 5]);
    }

    /**
     * Texts visible anywhere in the screen's window, as AppHost.visibleTexts collects them from
     * the decor view.
     */
    static List<String> texts(Activity screen) {
        return AppHost.visibleTexts(screen.getWindow().getDecorView());
    }

    /** The "my bids" rows under the list's header and loading line, as "first|number|amount". */
    private static List<String> bids(Activity screen) {
        ViewGroup list = screen.findViewById(R.id.ntcontainer);
        List<String> rows = new ArrayList<>();
        for (int i = 2; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.cnt1)).getText() + "|" + ((TextView) row.findViewById(R.id.cnt2)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.cnt3)).getText());
        }
        return rows;
    }

    @Test
    public void gameListLeadsThroughChoiceToEachPlayScreen() {
        AppHost.signIn("Chooser", "7100000001");
        Activity games = Robolectric.buildActivity(PlayGame.class).setup().get();
        // The list must settle at exactly four games, and the names below must all be among its
        // visible texts.
        AppHost.waitUntil(() -> ((LinearLayout) games.findViewById(R.id.ntcontainer)).getChildCount() == 4);
        assertTrue(texts(games).containsAll(List.of("PRIME KING", "DAY STAR", "NIGHT STAR", "MORNING GOLD")));

        // choose stores the game in gameid and gamename, and the next screens show the name:
        // top_txt2 on PlayChoice, and PlayJodi's gamename followed by a dash.
        Activity choice = choose();
        assertEquals(PlayChoice.class, choice.getClass());
        String name = AppHost.prefs().getString("gamename", "");
        assertTrue(!AppHost.prefs().getString("gameid", "").isEmpty() && !name.isEmpty());
        assertEquals(name, ((TextView) choice.findViewById(R.id.top_txt2)).getText().toString());

        Activity jodi = open(choice, R.id.play);
        assertEquals(PlayJodi.class, jodi.getClass());
        assertEquals(name + " - ", ((TextView) jodi.findViewById(R.id.gamename)).getText().toString());
        // The three PlayChoice buttons lead to PlayJodi, PlayOther and PlayNtoN; each open starts
        // from the same choice screen.
        assertEquals(PlayOther.class, open(choice, R.id.play2).getClass());
        assertEquals(PlayNtoN.class, open(choice, R.id.play3).getClass());
    }

    @Test
    public void jodiBidIsPlacedListedAndDeleted() throws Exception {
        fund("7100000002", 500);
        Activity choice = choose();
        Activity jodi = open(choice, R.id.play);
        // A 50 on cell 12 is a single jodi bid. Placing it returns to PlayChoice and takes 500 to
        // 450 in the backend and in the stored Balance.
        number(jodi, 12).setText("50");
        jodi.findViewById(R.id.play).performClick();
        assertEquals(PlayChoice.class, AppHost.follow(jodi).getClass());
        assertEquals(450, backend.balance(user));
        assertEquals("450", AppHost.prefs().getString("Balance", ""));

        Activity listed = open(choice, R.id.play);
        // Only the number and amount are checked; the first column may hold anything.
        AppHost.waitUntil(() -> bids(listed).size() == 1);
        assertTrue(bids(listed).get(0).endsWith("|12|50"));

        ((ViewGroup) listed.findViewById(R.id.ntcontainer)).getChildAt(2).findViewById(R.id.l3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete reopens PlayJodi, refunds the 50 and leaves an empty list with its
        // No Bids Placed line.
        Activity reloaded = AppHost.follow(listed);
        assertEquals(PlayJodi.class, reloaded.getClass());
        assertEquals(500, backend.balance(user));
        assertEquals("500", AppHost.prefs().getString("Balance", ""));
        AppHost.waitUntil(() -> texts(reloaded).contains("No Bids Placed"));
        assertTrue(bids(reloaded).isEmpty());
    }

    @Test
    public void harupCrossAndNtoNBidsLowerBalance() throws Exception {
        fund("7100000003", 500);
        Activity choice = choose();

        Activity other = open(choice, R.id.play2);
        // ha3 takes a harup amount of 20, which the list at the end shows as harup (Andar) on 3.
        // The wait lasts until both the backend and the stored Balance read 480.
        type(other, R.id.ha3, "20");
        other.findViewById(R.id.play2).performClick();
        AppHost.waitUntil(() -> backend.balance(user) == 480 && AppHost.prefs().getString("Balance", "").equals("480"));

        other = open(choice, R.id.play2);
        other.findViewById(R.id.radia_id2).performClick();
        // A cross of 12 against 3 at 10. The final list shows it as two jodi bids, 23 and 13, so
        // it costs 20 and takes 480 to 460.
        type(other, R.id.bx1, "12");
        type(other, R.id.bx2, "3");
        type(other, R.id.bx33, "10");
        other.findViewById(R.id.play1).performClick();
        assertEquals(PlayChoice.class, AppHost.follow(other).getClass());
        assertEquals(460, backend.balance(user));

        Activity nton = open(choice, R.id.play3);
        // The range 10 to 12 is three numbers at 10, so add followed by play takes 460 to 430.
        type(nton, R.id.frm, "10");
        type(nton, R.id.to, "12");
        type(nton, R.id.amt, "10");
        nton.findViewById(R.id.add).performClick();
        nton.findViewById(R.id.play).performClick();
        assertEquals(PlayChoice.class, AppHost.follow(nton).getClass());
        assertEquals(430, backend.balance(user));

        Activity listed = open(choice, R.id.play2);
        // The list opens on harup bids and switches to cross bids with radia_id2.
        AppHost.waitUntil(() -> bids(listed).equals(List.of("harup (Andar)|3|20")));
        listed.findViewById(R.id.radia_id2).performClick();
        AppHost.waitUntil(() -> bids(listed).equals(List.of("jodi (cross)|23|10", "jodi (cross)|13|10")));
    }

    @Test
    public void bidOverBalanceIsRefused() throws Exception {
        fund("7100000004", 100);
        Activity jodi = open(choose(), R.id.play);
        // 150 is more than the 100 held, so the screen shows the Insufficient Points dialog.
        number(jodi, 7).setText("150");
        jodi.findViewById(R.id.play).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains("Insufficient Points"));
        dialog.dismiss();

        // The balance the app last read is higher than the backend's: the backend refuses.
        AppHost.prefs().edit().putString("Balance", "1000").commit();
        // With the stored Balance at 1000 the screen's own check passes but the backend's does
        // not. The toast reads Insufficient Balance, the play button is visible again and the
        // backend balance stays at 100.
        jodi.findViewById(R.id.play).performClick();
        AppHost.waitUntil(() -> "Insufficient Balance".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, jodi.findViewById(R.id.play).getVisibility());
        assertEquals(100, backend.balance(user));
    }

    @Test
    public void closedGameSendsPlayerBackToGames() {
        AppHost.signIn("Late", "7100000005");
        choose();
        // While the stored play times are those set by choose, a focused PlayJodi given two
        // seconds of looper time starts no other activity.
        Activity open = Robolectric.buildActivity(PlayJodi.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(open).peekNextStartedActivity());

        // The chosen game's play window has passed by now.
        DateTimeFormatter hms = DateTimeFormatter.ofPattern("HH:mm:ss");
        // The stored start and end are moved to one and two hours after now.
        AppHost.prefs().edit().putString("PlayStartTime", LocalTime.now().plusHours(1).format(hms))
                .putString("PlayEndTime", LocalTime.now().plusHours(2).format(hms)).commit();
        // A fresh, focused instance of each of the four screens, after two seconds of looper time,
        // must have started PlayGame.
        for (Class<? extends Activity> screen : List.of(PlayChoice.class, PlayJodi.class, PlayOther.class, PlayNtoN.class)) {
            Activity shown = Robolectric.buildActivity(screen).setup().windowFocusChanged(true).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(PlayGame.class, AppHost.follow(shown).getClass());
        }
    }

    /** Waits for the "Try Again" toast and clears the toasts. */
    private static void tryAgain() {
        // The reset matters: without it, the previous Try Again toast would satisfy the next wait
        // at once.
        AppHost.waitUntil(() -> "Try Again".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void failedRequestsSayTryAgainAndGiveBackPlay() {
        AppHost.signIn("Offline", "7100000007");
        Activity choice = choose();
        // A stored Balance of 1000 lets the 50 bid pass the screen's own check, so the request is
        // sent and its failure is what gets tested.
        AppHost.prefs().edit().putString("Balance", "1000").commit();
        try {
            // A reply with an error status, then no server at all.
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:18080/api/none/").commit();
            // Both the screen's load and the bid fail with Try Again, and afterwards the play
            // button is visible again.
            Activity jodi = open(choice, R.id.play);
            tryAgain();
            number(jodi, 12).setText("50");
            jodi.findViewById(R.id.play).performClick();
            tryAgain();
            assertEquals(View.VISIBLE, jodi.findViewById(R.id.play).getVisibility());

            AppHost.prefs().edit().putString("host", "http://127.0.0.1:9/api/").commit();
            // From here every request fails to connect. The game list, the N-to-N load and bid,
            // and PlayOther's load, harup bid, switch to cross and cross bid each end in Try
            // Again.
            Robolectric.buildActivity(PlayGame.class).setup();
            tryAgain();
            Activity nton = open(choice, R.id.play3);
            tryAgain();
            type(nton, R.id.frm, "10");
            type(nton, R.id.to, "12");
            type(nton, R.id.amt, "10");
            nton.findViewById(R.id.add).performClick();
            nton.findViewById(R.id.play).performClick();
            tryAgain();
            assertEquals(View.VISIBLE, nton.findViewById(R.id.play).getVisibility());

            Activity other = open(choice, R.id.play2);
            tryAgain();
            type(other, R.id.ha3, "20");
            other.findViewById(R.id.play2).performClick();
            tryAgain();
            other.findViewById(R.id.radia_id2).performClick();
            tryAgain();
            type(other, R.id.bx1, "12");
            type(other, R.id.bx33, "10");
            other.findViewById(R.id.play1).performClick();
            tryAgain();
            assertEquals(View.VISIBLE, other.findViewById(R.id.play1).getVisibility());
        } finally {
            // Runs even when an assertion fails, so the host does not stay set to the failing
            // addresses.
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:18080/api/").commit();
        }
    }

    @Test
    public void playScreensStopTheirTimerOnceDestroyed() {
        AppHost.signIn("Leaver", "7100000008");
        choose();
        // Incremented before each use, so the screens see 2, 3 and 4 and each check looks for a
        // value no earlier step wrote.
        int balance = 1;
        // PlayChoice's timer works only while its window has focus, which a destroyed screen has not.
        for (Class<? extends Activity> screen : List.of(PlayJodi.class, PlayOther.class, PlayNtoN.class)) {
            // The screen is destroyed before any looper time passes. Then Balance changes and two
            // more seconds pass, and bal must not show the new value with the rupee sign.
            Activity shown = Robolectric.buildActivity(screen).setup().pause().stop().destroy().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            AppHost.prefs().edit().putString("Balance", "" + ++balance).commit();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNotEquals("\u20B9" + balance, ((TextView) shown.findViewById(R.id.bal)).getText().toString());
        }
    }

    @Test
    public void declaredResultPaysWinningBidShownInWinnings() throws Exception {
        fund("7100000006", 100);
        Activity jodi = open(choose(), R.id.play);
        // A 10 bid on 45 takes 100 to 90.
        number(jodi, 45).setText("10");
        jodi.findViewById(R.id.play).performClick();
        AppHost.follow(jodi);
        assertEquals(90, backend.balance(user));

        // Declaring 45 pays 900 on the 10 bid, 90 + 900 = 990. HistoryWin then lists the game,
        // number and bid with +900.
        backend.declareResult(AppHost.prefs().getString("gameid", ""), "45");
        assertEquals(990, backend.balance(user));
        Activity wins = Robolectric.buildActivity(HistoryWin.class).setup().get();
        String name = AppHost.prefs().getString("gamename", "");
        AppHost.waitUntil(() -> texts(wins).containsAll(List.of(name + ", Num - 45, Bid - \u20B910", "+900")));
    }
}

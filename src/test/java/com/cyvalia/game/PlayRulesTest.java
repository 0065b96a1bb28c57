package com.cyvalia.game;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import backend.Backend;

import static com.cyvalia.game.PlayTest.choose;
import static com.cyvalia.game.PlayTest.number;
import static com.cyvalia.game.PlayTest.open;
import static com.cyvalia.game.PlayTest.texts;
import static com.cyvalia.game.PlayTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deleting Harup, Cross and N-to-N bids, and the rules of the jodi paste box and the N-to-N range. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {
    /**
     * Backend handle used to approve deposits and to read the real balance that the assertions
     * compare against.
     */
    private final Backend backend = AppHost.backend();
    /**
     * Id returned by AppHost.signIn inside fund; the bid URLs and balance checks use it, so fund
     * must run first.
     */
    private String user;

    /**
     * The deposit request goes through the app's API and approveDeposit credits it. Balance and
     * minBidAmount are then written to preferences, so the screens start from the same balance and
     * a minimum bid of 10.
     */
    private void fund(String phone, long points) throws Exception {
        user = AppHost.signIn("Player", phone);
        call("addPointsM.php?a=" + user + "&b=Paytm&c=" + points + "&d=" + phone);
        backend.approveDeposit(user);
        AppHost.prefs().edit().putString("Balance", "" + points).putString("minBidAmount", "10").commit();
    }

    /**
     * Sends a GET to the local API and closes the reply unread, since only the effect on the
     * backend matters; a failed connection throws and fails the test.
     */
    private static void call(String path) throws Exception {
        new URL("http://127.0.0.1:18080/api/" + path).openStream().close();
    }

    /** "My bids" rows as "number|amount". */
    private static List<String> bids(Activity screen) {
        // The bid rows live in ntcontainer alongside two leading children that are not bids.
        ViewGroup list = screen.findViewById(R.id.ntcontainer);
        List<String> rows = new ArrayList<>();
        // Starting at index 2 skips those two children, so a list with no bids yields an empty
        // result.
        for (int i = 2; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.cnt2)).getText() + "|" + ((TextView) row.findViewById(R.id.cnt3)).getText());
        }
        return rows;
    }

    /** Confirms the delete dialog and returns the screen reopened after the deletion. */
    private static Activity confirm(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return AppHost.follow(screen);
    }

    private static void tick() {
        // Advances the main looper four simulated seconds so delayed work posted by the screens
        // runs; checkbox, delete_all and total assertions are made only after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void harupCrossAndNtoNBidsAreDeletedAndRefunded() throws Exception {
        fund("7110000001", 500);
        Activity choice = choose();
        String game = "&b=" + AppHost.prefs().getString("gameid", "");
        // These three bids cost 20 each, so 500 drops to 440: harup 3 at 20, cross 12 and 34 at 10
        // each, and N-to-N 05 and 06 at 10 each.
        call("makeBid.php?a=" + user + game + "&c=harup&d=Andar&e=3&f=20&g=20&h=20");
        call("makeBidNew.php?a=" + user + game + "&c=jodi&d=cross&e=12%2034&f=10%2010&g=10%2010&h=10%2010");
        call("makeBidNew.php?a=" + user + game + "&c=jodi&d=nton&e=05%2006&f=10%2010&g=10%2010&h=10%2010");
        assertEquals(440, backend.balance(user));

        Activity other = open(choice, R.id.play2);
        // PlayOther opens on harup bids. Its single row is deleted through its l3 button, which
        // refunds 20 (440 to 460) in both the backend and the stored Balance.
        AppHost.waitUntil(() -> bids(other).equals(List.of("3|20")));
        ((ViewGroup) other.findViewById(R.id.ntcontainer)).getChildAt(2).findViewById(R.id.l3).performClick();
        Activity cross = confirm(other);
        assertEquals(460, backend.balance(user));
        assertEquals("460", AppHost.prefs().getString("Balance", ""));

        // radia_id2 switches the list to cross bids. Ticking both rows shows delete_all, and
        // deleting them refunds 20 more, 460 to 480. The reopened screen is back on the harup
        // list, which is now empty.
        cross.findViewById(R.id.radia_id2).performClick();
        AppHost.waitUntil(() -> bids(cross).size() == 2);
        ViewGroup rows = cross.findViewById(R.id.ntcontainer);
        rows.getChildAt(2).findViewById(R.id.chk).performClick();
        rows.getChildAt(3).findViewById(R.id.chk).performClick();
        tick();
        assertEquals(View.VISIBLE, cross.findViewById(R.id.delete_all).getVisibility());
        cross.findViewById(R.id.delete_all).performClick();
        Activity harup = confirm(cross);
        assertEquals(480, backend.balance(user));
        AppHost.waitUntil(() -> texts(harup).contains("No Games Played"));

        Activity nton = open(choice, R.id.play3);
        AppHost.waitUntil(() -> bids(nton).size() == 2);
        // This first chk in the N-to-N screen is the select-all box, so both rows are ticked;
        // their refund of 20 brings the balance back to the original 500.
        nton.findViewById(R.id.chk).performClick();
        tick();
        assertEquals(View.VISIBLE, nton.findViewById(R.id.delete_all).getVisibility());
        nton.findViewById(R.id.delete_all).performClick();
        Activity emptied = confirm(nton);
        assertEquals(500, backend.balance(user));
        assertEquals("500", AppHost.prefs().getString("Balance", ""));
        AppHost.waitUntil(() -> texts(emptied).contains("No Bids Placed"));
        assertTrue(bids(emptied).isEmpty());
    }

    /** Ticks the first bid, selects all, unticks that bid again and deletes the selection. */
    private void deleteAllButFirst(Activity screen, long refund) {
        // Row index 2 is the first bid. After tick, select all and untick, the expected refund is
        // the total of every other row. For example, rows 34|20 and 12|10 refund 10.
        ViewGroup rows = screen.findViewById(R.id.ntcontainer);
        rows.getChildAt(2).findViewById(R.id.chk).performClick();
        screen.findViewById(R.id.chk).performClick();
        rows.getChildAt(2).findViewById(R.id.chk).performClick();
        tick();
        // Read after the tick and before the deletion, so only the deletion's refund is measured.
        long before = backend.balance(user);
        screen.findViewById(R.id.delete_all).performClick();
        confirm(screen);
        assertEquals(before + refund, backend.balance(user));
    }

    @Test
    public void selectAllAfterATickDeletesOnlyTheTickedBids() throws Exception {
        fund("7110000004", 500);
        Activity choice = choose();
        String game = "&b=" + AppHost.prefs().getString("gameid", "");
        // One jodi bid each of the plain, nton and cross kinds, on 12 at 10 and 34 at 20; each
        // list shows 34|20 above 12|10.
        for (String kind : List.of("&d=", "&d=nton", "&d=cross")) {
            call("makeBidNew.php?a=" + user + game + "&c=jodi" + kind + "&e=12%2034&f=10%2020&g=10%2020&h=10%2020");
        }
        // The newest bid is of the other type, so it heads the cross list without a row of its own.
        call("makeBid.php?a=" + user + game + "&c=harup&d=Andar&e=3&f=40&g=40&h=40");

        Activity jodi = open(choice, R.id.play);
        AppHost.waitUntil(() -> bids(jodi).equals(List.of("34|20", "12|10")));
        deleteAllButFirst(jodi, 10);
        Activity nton = open(choice, R.id.play3);
        AppHost.waitUntil(() -> bids(nton).size() == 2);
        deleteAllButFirst(nton, 10);
        Activity cross = open(choice, R.id.play2);
        // The cross screen opens on the harup list with its one row; the cross rows appear only
        // after radia_id2.
        AppHost.waitUntil(() -> bids(cross).size() == 1);
        cross.findViewById(R.id.radia_id2).performClick();
        AppHost.waitUntil(() -> bids(cross).equals(List.of("34|20", "12|10")));
        deleteAllButFirst(cross, 10);
    }

    /** The jodi grid's filled cells as number -> amount. */
    private static Map<Integer, String> grid(Activity jodi) {
        Map<Integer, String> filled = new TreeMap<>();
        // Covers all 100 cells, numbers 0 to 99; empty cells are left out, so the map holds only
        // cells with an amount.
        for (int n = 0; n < 100; n++) {
            String amount = number(jodi, n).getText().toString();
            if (!amount.isEmpty()) filled.put(n, amount);
        }
        return filled;
    }

    @Test
    public void pastedJodiLinesAddTheirAmountsToValidNumbersOnly() {
        AppHost.signIn("Paster", "7110000002");
        Activity jodi = open(choose(), R.id.play);
        // Cell 34 starts at 5, so the result shows that a pasted amount adds to an existing one
        // instead of replacing it.
        number(jodi, 34).setText("5");

        // Traced against the expected grid: the first line adds 20 to 12 and to 34 (5 + 20 = 25),
        // while 5, 100, ab and -1 add nothing. The blank line is skipped and 12(5) brings 12 to
        // 25. 45 50 has no amount, 99 (abc) has a non-numeric one, and (30) has no numbers, so
        // none of these count. 07 fills cell 7 with 15, and 7x is dropped.
        type(jodi, R.id.copy_paste_box, "12, 34 ,5,100,ab,-1 (20)\n\n  12(5)\n45 50\n(30)\n99 (abc)\n07,7x (15)");
        jodi.findViewById(R.id.done_copy_paste).performClick();
        assertEquals(Map.of(7, "15", 12, "25", 34, "25"), grid(jodi));
        assertEquals("Data Applied Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) jodi.findViewById(R.id.copy_paste_box)).getText().toString());
        tick();
        // After the tick, total is the sum of the grid: 15 + 25 + 25 = 65.
        assertEquals("65", ((TextView) jodi.findViewById(R.id.total)).getText().toString());

        // Whitespace-only input counts as empty.
        type(jodi, R.id.copy_paste_box, "  \n ");
        jodi.findViewById(R.id.done_copy_paste).performClick();
        assertEquals("Paste Data Required", ShadowToast.getTextOfLatestToast());

        type(jodi, R.id.copy_paste_box, "no bids here");
        jodi.findViewById(R.id.done_copy_paste).performClick();
        // A text with no valid line leaves the grid exactly as it was.
        assertEquals(Map.of(7, "15", 12, "25", 34, "25"), grid(jodi));
    }

    /** The pending N-to-N rows as "number|amount". */
    private static List<String> range(Activity nton) {
        List<String> rows = new ArrayList<>();
        ViewGroup recycler = nton.findViewById(R.id.recycler);
        // A hidden recycler counts as having no pending rows, whatever children it still holds.
        if (recycler.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.cnt1)).getText() + "|" + ((TextView) row.findViewById(R.id.cnt2)).getText());
        }
        return rows;
    }

    /**
     * Fills the three N-to-N inputs and taps add. When refusal is non-null it waits for that
     * message to be visible. It always ticks, so the list and total are up to date when the caller
     * checks them.
     */
    private static void add(Activity nton, String from, String to, String amount, String refusal) {
        type(nton, R.id.frm, from);
        type(nton, R.id.to, to);
        type(nton, R.id.amt, amount);
        nton.findViewById(R.id.add).performClick();
        if (refusal != null) AppHost.waitUntil(() -> texts(nton).contains(refusal));
        tick();
    }

    @Test
    public void ntoNRangeIsInclusiveZeroPaddedAndRefusesBadBounds() {
        AppHost.signIn("Ranger", "7110000003");
        AppHost.prefs().edit().putString("minBidAmount", "10").commit();
        Activity nton = open(choose(), R.id.play3);

        // Each bad input gets its own message, and the amount check uses the minBidAmount of 10
        // stored above. Equal bounds are refused like reversed ones, so a range needs at least two
        // numbers.
        add(nton, "", "5", "10", "Please enter first number");
        add(nton, "3", "", "10", "Please enter last number");
        add(nton, "3", "5", "", "Please enter amount");
        add(nton, "3", "5", "5", "Min amount 10");
        add(nton, "7", "7", "10", "First number should be lesser than last number");
        assertTrue(range(nton).isEmpty());
        add(nton, "9", "3", "10", "First number should be lesser than last number");
        assertTrue(range(nton).isEmpty());
        assertTrue(texts(nton).contains("No numbers added"));

        // Bounds are read as numbers and shown two digits wide: 05 to 008 gives 05, 06, 07 and 08
        // inclusive, four rows at 10 for a total of 40.
        add(nton, "05", "008", "10", null);
        assertEquals(List.of("05|10", "06|10", "07|10", "08|10"), range(nton));
        assertEquals("40", ((TextView) nton.findViewById(R.id.total)).getText().toString());

        // A second range replaces the pending rows instead of adding to them: only 98 and 99
        // remain, for a total of 2 × 15 = 30.
        add(nton, "98", "99", "15", null);
        assertEquals(List.of("98|15", "99|15"), range(nton));
        assertEquals("30", ((TextView) nton.findViewById(R.id.total)).getText().toString());

        // The first row's l3 removes 98; after the tick only 99 is left and the total falls from
        // 30 to 15.
        View first = ((ViewGroup) nton.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.l3);
        first.performClick();
        first.performClick(); // a second quick tap on the removed row removes nothing more
        tick();
        assertEquals(List.of("99|15"), range(nton));
        assertEquals("15", ((TextView) nton.findViewById(R.id.total)).getText().toString());
    }
}

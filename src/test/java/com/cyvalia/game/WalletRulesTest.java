/*
 * Checks the wallet's rules by driving real screens under Robolectric against the local backend
 * that AppHost.backend() provides, using the helpers imported statically from WalletTest. Each
 * test signs in its own user with its own phone number, so records from one test never show up in
 * another test's history. A test first seeds records, either through direct HTTP calls (api) or
 * through Backend calls that approve deposits, declare results, backdate records and change
 * settings. It then opens a screen, types and clicks, and waits for the rows, field errors or
 * toasts it expects. Settings and the "host" preference that a test changes are put back in
 * finally blocks.
 */
package com.cyvalia.game;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvalia.game.Activities.*;
import com.cyvalia.game.Chat.Models.ChatItem;
import com.cyvalia.game.Chat.Models.ChatMessage;
import com.cyvalia.game.Chat.Utils.ChatMapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.Backend;

import static com.cyvalia.game.WalletTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Wallet rules: history date searches, UTR, withdraw checks and hours, chat date headers. Phones 742000000x. */
@RunWith(RobolectricTestRunner.class)
public class WalletRulesTest {
    /**
     * FIELD is the form the from/to fields take and HEADER the form of the date headers in history
     * rows; HEADER is pinned to English so month abbreviations compare equal whatever the JVM's
     * default locale is.
     */
    static final DateTimeFormatter FIELD = DateTimeFormatter.ofPattern("dd/MM/yyyy"), HEADER = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    /**
     * Obtained for every test instance, since JUnit makes a new instance per test method.
     */
    final Backend backend = AppHost.backend();

    /**
     * The date back days before today in the given form; for example, day(0, FIELD) is today as
     * the date fields show it.
     */
    static String day(int back, DateTimeFormatter format) {
        return LocalDate.now().minusDays(back).format(format);
    }

    /**
     * Read before a test changes a setting so the finally block can put the old value back.
     */
    static JsonObject settings() throws Exception {
        return JsonParser.parseString(api("settings.php")).getAsJsonObject();
    }

    /** The date headers a history screen shows, top to bottom. */
    static List<String> days(Activity screen) {
        List<String> days = new ArrayList<>();
        // Only children that contain a date view count, so entry rows without a header are
        // skipped.
        ViewGroup rows = screen.findViewById(R.id.ntcontainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.date) != null) days.add(text(rows.getChildAt(i), R.id.date));
        }
        return days;
    }

    static void search(Activity screen, String from, String to) {
        type(screen, R.id.from, from);
        type(screen, R.id.to, to);
        click(screen, R.id.search);
    }

    /**
     * Waits until the loading view is gone, which the tests take to mean the search reply has been
     * drawn; search alone returns at once, for tests that wait for some other outcome.
     */
    static void searched(Activity screen, String from, String to) {
        search(screen, from, to);
        AppHost.waitUntil(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    /** A deposit, a withdrawal, a won bid and a referred friend, today. */
    void dayOfRecords(String id, String code, int n) throws Exception {
        // Makes one record of each kind: an approved 1000 deposit, a withdrawal of 100*n, a jodi
        // bid of 10 on game 4 that wins because the result declared is the same number, and a
        // friend registered with this user's code. For n=1 the bid is on 31 and the friend's phone
        // is 7420000002; for n=2 they are 32 and 7420000003.
        api("addPointsM.php?a=" + id + "&b=Paytm&c=1000&d=9000000000");
        backend.approveDeposit(id);
        api("withdrawPoints.php?a=" + id + "&b=" + 100 * n + "&c=UPI");
        api("makeBidNew.php?a=" + id + "&b=4&c=jodi&d=&e=3" + n + "&f=10");
        backend.declareResult("4", "3" + n);
        api("register.php?a=Rules+Friend" + n + "&b=742000000" + (n + 1) + "&c=pw&d=" + code);
    }

    @Test
    public void eachHistoryDateSearchShowsOnlyThatDay() throws Exception {
        String id = AppHost.signIn("Rules One", "7420000001");
        // The user's own referral code, which the friends in dayOfRecords register with so that
        // referral records exist.
        String code = JsonParser.parseString(api("login.php?a=7420000001&b=secret")).getAsJsonObject().get("ownrefcode").getAsString();
        dayOfRecords(id, code, 1);
        // Moves the first batch two days back, so every history should show exactly two date
        // headers: two days ago and today.
        backend.backdate(id, 2);
        dayOfRecords(id, code, 2);
        for (Class<? extends Activity> type : Arrays.asList(HistoryAdd.class, HistoryDraw.class, HistoryPlay.class, HistoryReferral.class, HistoryWin.class, HistoryPassbook.class)) {
            Activity screen = open(type);
            // Waits for the first load to show both days before the double search below.
            AppHost.waitUntil(() -> days(screen).size() == 2);
            click(screen, R.id.search);
            click(screen, R.id.search); // two loads on their way at once: each reply replaces the rows
            AppHost.waitUntil(() -> days(screen).size() >= 2);
            NavigationTest.settle(1000);
            // If the two replies had been appended rather than each replacing the rows, four
            // headers would show here instead of two.
            assertEquals(type.getSimpleName(), 2, days(screen).size());
            searched(screen, day(2, FIELD), day(2, FIELD));
            // A search whose from and to are the same day leaves only that day's header.
            assertEquals(type.getSimpleName(), Arrays.asList(day(2, HEADER)), days(screen));
        }
    }

    @Test
    public void historyRangeDefaultsToTheRowsShownAnEmptyBoundIsOpenAndAReversedRangeShowsNone() throws Exception {
        String id = AppHost.signIn("Rules Six", "7420000006");
        api("addPointsM.php?a=" + id + "&b=Paytm&c=100&d=9000000000");
        backend.backdate(id, 2);
        api("addPointsM.php?a=" + id + "&b=Paytm&c=200&d=9000000000");
        HistoryAdd screen = open(HistoryAdd.class);
        AppHost.waitUntil(() -> days(screen).size() == 2);
        // With no search yet, the range fields default to the oldest row shown (two days ago) and
        // today.
        assertEquals(day(2, FIELD), text(screen, R.id.from));
        assertEquals(day(0, FIELD), text(screen, R.id.to));

        // An empty from bound is open, so a search up to two days ago returns only the older
        // deposit.
        searched(screen, "", day(2, FIELD));
        assertEquals(Arrays.asList(day(2, HEADER)), days(screen));

        // A range that runs from today back to two days ago: the screen is expected to draw no
        // rows, show "No Deposits Found" and keep both typed bounds as entered.
        search(screen, day(0, FIELD), day(2, FIELD));
        AppHost.waitUntil(() -> text(screen, R.id.loading).equals("No Deposits Found"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.ntcontainer)).getChildCount());
        assertEquals(day(0, FIELD), text(screen, R.id.from));
        assertEquals(day(2, FIELD), text(screen, R.id.to));
    }

    @Test
    public void aChartReplyThatFailsToParseDrawsNoRowsAndHistoriesOfferTryAgainWhenTheServerIsDown() {
        AppHost.signIn("Rules Eight", "7420000008");
        backend.declareResult("4", "45");
        Chart chart = open(Chart.class);
        ViewGroup rows = chart.findViewById(R.id.ntcontainer);
        AppHost.waitUntil(() -> rows.getChildCount() > 0);
        try {
            // A search answered with an object (here the settings), not a list of results.
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:18080/api/settings.php?for=").commit();
            search(chart, day(0, FIELD), day(0, FIELD));
            AppHost.waitUntil(() -> text(chart, R.id.loading).equals("No Results Found"));
            assertEquals(0, rows.getChildCount());

            // A local port where the tests expect no server to answer, so every request fails.
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:9/api/").commit();
            for (Class<? extends Activity> type : Arrays.asList(HistoryAdd.class, HistoryDraw.class, HistoryPlay.class,
                    HistoryPassbook.class, HistoryReferral.class, HistoryWin.class, HistoryPlayChart.class)) {
                ShadowToast.reset();
                Activity screen = open(type);
                waitToast("Try Again");
                // HistoryPlayChart is checked only for the toast, not for a loading text.
                if (type != HistoryPlayChart.class) assertEquals(type.getSimpleName(), "Try Again", text(screen, R.id.loading));
            }
        } finally {
            // Put back even when an assertion fails, so later tests reach the backend on port
            // 18080.
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:18080/api/").commit();
        }
    }

    static String utr(PointsAdd screen, String utr) {
        // Clearing the error and the toast first makes the returned text and the latest toast
        // belong to this click only; "null" means no error was set.
        EditText field = screen.findViewById(R.id.utr);
        field.setError(null);
        field.setText(utr);
        ShadowToast.reset();
        click(screen, R.id.pay);
        return String.valueOf(field.getError());
    }

    @Test
    public void utrNeedsTwelveDigitsAJulianDayAndTheYearDigitThenAScreenshot() {
        AppHost.signIn("Rules Five", "7420000005");
        PointsAdd screen = openPointsAdd();
        type(screen, R.id.amt, "500");
        // The last digit of the current year; a year ending in 7 gives 7.
        int year = LocalDate.now().getYear() % 10;
        // Eleven digits here and a letter inside twelve characters on the next line: both are
        // refused as malformed before any digit rules apply.
        assertEquals("Enter Valid UTR", utr(screen, year + "1007410001"));
        assertEquals("Enter Valid UTR", utr(screen, year + "10074100A01"));
        // Twelve digits made of the year digit, three middle digits and eight more; these middle
        // values are refused.
        for (String julian : new String[]{"000", "367", "399"}) assertEquals(julian, "Invalid UTR", utr(screen, year + julian + "74200005"));
        // The year digit is one off; a 9 wraps to 0.
        assertEquals("Invalid UTR", utr(screen, (year + 1) % 10 + "10074200005"));
        for (String julian : new String[]{"001", "366", "400"}) {
            // An accepted UTR sets no error and moves on to asking for the screenshot.
            assertEquals(julian, "null", utr(screen, year + julian + "74200005"));
            assertEquals("Upload Screenshot", ShadowToast.getTextOfLatestToast());
        }
    }

    static String withdraw(PointsWithdraw screen, String amount) {
        // Unlike utr, the toast is not reset here; the tests that check a toast reset it
        // themselves.
        EditText field = screen.findViewById(R.id.col2);
        field.setError(null);
        field.setText(amount);
        click(screen, R.id.pay);
        return String.valueOf(field.getError());
    }

    @Test
    public void withdrawKeepsTheMinimumStayAndAmountAndStopsAtTheDailyLimit() throws Exception {
        String id = AppHost.signIn("Rules Four", "7420000004");
        api("addPointsM.php?a=" + id + "&b=Paytm&c=1000&d=9000000000");
        backend.approveDeposit(id);
        JsonObject defaults = settings();
        // A minimum stay of 300 and one withdrawal request per day.
        backend.setting("minstay", "300");
        backend.setting("withdraw_limit", "1");
        try {
            // The stored balance matches the server's 1000, which this screen checks amounts
            // against.
            AppHost.prefs().edit().putString("Balance", "1000").commit();
            PointsWithdraw screen = open(PointsWithdraw.class);
            AppHost.waitUntil(() -> MainActivity.getShared("minstay").equals("300"));
            // 400 falls below the minimum of 500 from the backend's own settings; 800 would leave
            // 200, under the 300 stay; 700 leaves exactly 300 and is accepted, so the server
            // balance becomes 1000 - 700 = 300.
            assertEquals("Min Withdraw : 500", withdraw(screen, "400"));
            assertEquals("You should leave 300 in wallet", withdraw(screen, "800"));
            assertEquals("null", withdraw(screen, "700"));
            waitToast("Request Taken Successfully");
            assertEquals(300, backend.balance(id));

            // Home, where a granted request leads, learns the day's count from its dashboard.
            assertTrue(AppHost.follow(screen) instanceof Home);
            AppHost.waitUntil(() -> MainActivity.getShared("User_Withdraw_Req").equals("1"));
            PointsWithdraw again = open(PointsWithdraw.class);
            // The reopened screen shows the used count, and the next request is refused even
            // though 500 would pass the amount rules.
            AppHost.waitUntil(() -> text(again, R.id.limit).equals("Used Daily Withdraw Requests : 1 / 1"));
            assertEquals("Daily Request Limit Reached", withdraw(again, "500"));
        } finally {
            backend.setting("minstay", defaults.get("minstay").getAsString());
            backend.setting("withdraw_limit", defaults.get("withdraw_limit").getAsString());
        }
    }

    /** PointsWithdraw checks the hours loaded before it opens: outside them it only tells them. */
    void assertWithdrawOpen(boolean open, LocalTime start, LocalTime end, String pattern) {
        // The hours string is "start - end" in the given pattern, as the setting stores it.
        DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        String hours = start.format(format) + " - " + end.format(format);
        backend.setting("withdrawTime", hours);
        // The first opening loads the new setting into shared preferences; only a screen opened
        // after it is stored sees the new hours.
        open(PointsWithdraw.class);
        AppHost.waitUntil(() -> MainActivity.getShared("withdrawTime").equals(hours));
        PointsWithdraw screen = open(PointsWithdraw.class);
        ShadowToast.reset();
        // An empty amount shows which check ran: inside the hours the amount check sets an error,
        // and outside them only the hours toast appears and no error is set.
        String error = withdraw(screen, "");
        assertEquals(hours, !open, ("Withdraw Time : " + hours).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(hours, open, !error.equals("null"));
    }

    @Test
    public void withdrawHoursIncludingOvernightAndHourOnlyTimes() throws Exception {
        AppHost.signIn("Rules Seven", "7420000007");
        String defaults = settings().get("withdrawTime").getAsString();
        LocalTime now = LocalTime.now();
        try {
            // A two-hour window around now is open, and the same times swapped give the overnight
            // remainder, which leaves now out.
            assertWithdrawOpen(true, now.minusHours(1), now.plusHours(1), "h:mm a");
            assertWithdrawOpen(false, now.plusHours(1), now.minusHours(1), "h:mm a");
            // 23 hours around now that pass midnight (start after end on the clock).
            boolean pm = now.getHour() >= 12;
            // At 13:30 this gives "12:30 PM - 11:30 AM", and at 09:00 "11:00 AM - 10:00 AM"; both
            // take in now by wrapping past midnight.
            assertWithdrawOpen(true, now.plusHours(pm ? -1 : 2), now.plusHours(pm ? -2 : 1), "h:mm a");
            // Whole hours without minutes, two to four hours ahead; at 13:30 this gives "3 PM - 5
            // PM", so the window is closed.
            assertWithdrawOpen(false, now.plusHours(2).truncatedTo(ChronoUnit.HOURS), now.plusHours(4).truncatedTo(ChronoUnit.HOURS), "h a");
        } finally {
            backend.setting("withdrawTime", defaults);
        }
    }

    @Test
    public void chatGroupsMessagesUnderTodayYesterdayAndDateHeaders() {
        LocalDate today = LocalDate.now();
        // Six messages over four days: a year ago, two two days ago, yesterday, and two today.
        LocalDate[] dates = {today.minusYears(1), today.minusDays(2), today.minusDays(2), today.minusDays(1), today, today};
        ArrayList<ChatMessage> messages = new ArrayList<>();
        for (int i = 0; i < dates.length; i++) {
            messages.add(new Gson().fromJson("{\"id\":" + i + ",\"message\":\"m" + i + "\",\"created_at\":\"" + dates[i]
                    + " 10:00:00\",\"sender_type\":\"USER\",\"message_type\":\"TEXT\"}", ChatMessage.class));
        }
        List<String> shown = new ArrayList<>();
        for (ChatItem item : ChatMapper.mapMessages(messages)) {
            // Headers contribute their label and messages their text, giving ten items from six
            // messages and four headers.
            shown.add(item.getType() == ChatItem.TYPE_DATE ? item.getDateLabel() : item.getMessage().getMessage());
        }
        // Unlike HEADER, this follows the default locale, as the older chat labels are expected
        // to.
        DateTimeFormatter label = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault());
        assertEquals(Arrays.asList(dates[0].format(label), "m0", dates[1].format(label), "m1", "m2", "Yesterday", "m3", "Today", "m4", "m5"), shown);
    }
}

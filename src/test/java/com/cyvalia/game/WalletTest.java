package com.cyvalia.game;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvalia.game.Activities.*;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The points wallet and the histories, through the screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WalletTest.FdImageDecoder.class)
public class WalletTest {
    /** Robolectric's legacy decoder lacks the SDK 35 file-descriptor entry that ImageView.setImageURI takes. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FdImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source) {
            // Reads the descriptor through a stream and hands it to the stream-based creator of
            // ShadowImageDecoder, with an 8192-byte buffer.
            return nCreate(new FileInputStream(fd), new byte[8192], animated, source);
        }
    }

    /**
     * Image bytes written as the screenshot in the gallery and camera tests.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOQ63hKEmIY1TCqYfhqAAA3dIsQT0KgagAAAABJRU5ErkJggg==");
    final Backend backend = AppHost.backend();

    /**
     * n is two digits: "01" gives the name "Wallet 01" and the phone 7410000001; the returned id
     * is passed as a in api calls.
     */
    static String user(String n) {
        return AppHost.signIn("Wallet " + n, "74100000" + n);
    }

    static String utr(String n) {
        // Twelve digits: the year digit, then "100" as the three digits WalletRulesTest checks for
        // range, then "741000" and n; for n="01" the last eight digits are 74100001.
        return LocalDate.now().getYear() % 10 + "100741000" + n;
    }

    static String api(String path) throws Exception {
        // Goes over plain HTTP to the backend without the app; a refused connection throws and
        // fails the test.
        try (InputStream in = new URL("http://127.0.0.1:18080/api/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void fund(String userid, int amount) throws Exception {
        // Requests a deposit and approves it, so the server balance rises by amount.
        api("addPointsM.php?a=" + userid + "&b=Paytm&c=" + amount + "&d=9000000000");
        backend.approveDeposit(userid);
    }

    static <T extends Activity> T open(Class<T> type) {
        // Drives the activity through its start-up lifecycle until it is visible, so its opening
        // requests have already started.
        return Robolectric.buildActivity(type).setup().get();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(View parent, int id) {
        // Casts to TextView; an id missing from the tree fails with a NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static void waitToast(String text) {
        // Only the latest toast is compared, so tests reset toasts first when an earlier toast
        // with the same text could match.
        AppHost.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** PointsAdd and PointsWithdraw load the settings when they open. */
    static void settingsLoaded(Activity screen) {
        // An empty minAddAmount preference is taken to mean the settings have not arrived yet.
        AppHost.waitUntil(() -> !MainActivity.getShared("minAddAmount").isEmpty());
    }

    static List<String> rows(Activity screen) {
        return AppHost.visibleTexts(screen.findViewById(R.id.ntcontainer));
    }

    /** Picks an item of PointsAdd's "Select Screenshot" dialog and returns the intent it started for a result. */
    static Intent choose(Activity screen, int item) {
        click(screen, R.id.uploadScreenshot);
        // Items are picked by position; the tests use 0 for the camera and 1 for the gallery.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list, item, item);
        // Runs the queued click handling so the activity has been started by the time it is read.
        ShadowLooper.idleMainLooper();
        // The intent is returned so that receiveResult can later answer this exact request.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** Picasso's provider is made at the app's start on a device; Robolectric makes it on demand. */
    static PointsAdd openPointsAdd() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        PointsAdd screen = open(PointsAdd.class);
        settingsLoaded(screen);
        return screen;
    }

    static void deposit(Activity screen, String amount, String utr) {
        type(screen, R.id.amt, amount);
        type(screen, R.id.utr, utr);
        click(screen, R.id.pay);
        // Waits for the submit reply; a refused form would never show this toast and the wait
        // would fail.
        waitToast("Payment Request Submitted");
    }

    @Test
    public void offlineDepositWithGalleryScreenshotIsPendingUntilApproved() throws Exception {
        String id = user("01");
        PointsAdd screen = openPointsAdd();
        File shot = new File(screen.getCacheDir(), "shot.png");
        // The file goes into the screen's cache directory and is handed back as a file Uri, as the
        // gallery would do.
        Files.write(shot.toPath(), PNG);
        Intent pick = choose(screen, 1);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        deposit(screen, "500", utr("01"));

        HistoryAdd history = open(HistoryAdd.class);
        AppHost.waitUntil(() -> rows(history).contains("Pending Offline UTR " + utr("01")));
        // The deposit stays pending, with no points, until approveDeposit; then the balance is
        // 500.
        assertEquals(0, backend.balance(id));
        backend.approveDeposit(id);
        assertEquals(500, backend.balance(id));
    }

    @Test
    public void cameraScreenshotIsAttachedToTheDeposit() throws Exception {
        String id = user("02");
        // Granted before the screen opens, since the camera choice below is expected to start a
        // capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PointsAdd screen = openPointsAdd();
        Intent capture = choose(screen, 0);
        // The capture intent names where the photo should go; the test writes the image there, as
        // a camera app would.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(photo)) {
            out.write(PNG);
        }
        // Result data is null, so the screen must read the photo from the Uri it passed.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        deposit(screen, "300", utr("02"));
        backend.approveDeposit(id);
        assertEquals(300, backend.balance(id));
    }

    @Test
    public void manualRequestIsRecordedPending() {
        String id = user("03");
        PointsAddManual screen = open(PointsAddManual.class);
        type(screen, R.id.col2, "200");
        type(screen, R.id.col3, "9123456780");
        click(screen, R.id.pay);
        waitToast("Your Request Taken Successfully");
        // A successful manual request leads to the passbook.
        assertEquals(HistoryPassbook.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        HistoryAdd history = open(HistoryAdd.class);
        AppHost.waitUntil(() -> rows(history).contains("Pending Paytm (9123456780)"));
        assertEquals(0, backend.balance(id));
    }

    @Test
    public void bankDetailsAreSavedWithThePasswordAndLoadedBack() throws Exception {
        String id = user("04");
        PointsBank screen = open(PointsBank.class);
        type(screen, R.id.upi_id, "wallet04@upi");
        type(screen, R.id.acc_number, "123456789012");
        type(screen, R.id.acc_phone, "9876500004");
        type(screen, R.id.col1, "wrong");
        click(screen, R.id.save);
        // The wrong password is refused on the spot with a toast and no wait, and the server still
        // has no details ("[]").
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", api("bankDetails.php?a=" + id));

        type(screen, R.id.col1, "secret");
        click(screen, R.id.save);
        waitToast("Updated Successfully");
        assertEquals("wallet04@upi", JsonParser.parseString(api("bankDetails.php?a=" + id)).getAsJsonObject().get("acc_upiid").getAsString());
        assertEquals("9876500004", JsonParser.parseString(api("bankDetails.php?a=" + id)).getAsJsonObject().get("acc_phone").getAsString());

        // Removing the local copies makes the reopened screen fetch them from the server.
        AppHost.prefs().edit().remove("acc_upiid").remove("acc_number").commit();
        PointsBank again = open(PointsBank.class);
        AppHost.waitUntil(() -> text(again, R.id.upi_id).equals("wallet04@upi"));
        assertEquals("123456789012", text(again, R.id.acc_number));
    }

    @Test
    public void withdrawalLowersTheBalanceAndIsPendingWithTheSavedDetails() throws Exception {
        String id = user("05");
        fund(id, 1000);
        // Stores the UPI id on the server only; the wait below shows the screen loads it into
        // preferences.
        api("bankDetailsUpdate.php?a=" + id + "&l=wallet05@upi");
        AppHost.prefs().edit().putString("Balance", "1000").commit();
        PointsWithdraw screen = open(PointsWithdraw.class);
        settingsLoaded(screen);
        AppHost.waitUntil(() -> MainActivity.getShared("acc_upiid").equals("wallet05@upi"));
        type(screen, R.id.col2, "600");
        click(screen, R.id.pay);
        waitToast("Request Taken Successfully");
        // The balance drops from 1000 to 400 when the request is made, before any approval.
        assertEquals(400, backend.balance(id));

        HistoryDraw history = open(HistoryDraw.class);
        AppHost.waitUntil(() -> rows(history).stream().anyMatch(r -> r.startsWith("Pending") && r.contains("wallet05@upi")));
    }

    @Test
    public void withdrawalOverTheBalanceIsRefused() throws Exception {
        String id = user("06");
        fund(id, 1000);
        AppHost.prefs().edit().putString("Balance", "1000").commit();
        PointsWithdraw screen = open(PointsWithdraw.class);
        settingsLoaded(screen);
        EditText amount = screen.findViewById(R.id.col2);
        amount.setText("1500");
        click(screen, R.id.pay);
        // The amount is checked against the stored Balance, so 1500 over 1000 is refused with no
        // request sent.
        assertEquals("Available : 1000", String.valueOf(amount.getError()));

        // The balance the app shows is stale (above the server's): the backend refuses.
        AppHost.prefs().edit().putString("Balance", "5000").commit();
        // 1500 now passes the local check against 5000, so the server decides and the balance
        // stays 1000.
        click(screen, R.id.pay);
        waitToast("Insufficient Balance");
        assertEquals(1000, backend.balance(id));
    }

    @Test
    public void aClearedAmountIsNotSubmittedWithTheAmountTypedBefore() {
        user("11");
        AppHost.prefs().edit().putString("Balance", "1000").commit();
        PointsWithdraw withdraw = open(PointsWithdraw.class);
        settingsLoaded(withdraw);
        type(withdraw, R.id.col2, "600");
        // The field is emptied after 600 was typed; the minimum error shows that the empty value
        // is what gets checked.
        type(withdraw, R.id.col2, "");
        click(withdraw, R.id.pay);
        assertEquals("Min Withdraw : 500", String.valueOf(((EditText) withdraw.findViewById(R.id.col2)).getError()));

        PointsAdd deposit = openPointsAdd();
        type(deposit, R.id.amt, "500");
        // Likewise, the deposit amount is checked as empty against the minimum of 100, not as the
        // earlier 500.
        type(deposit, R.id.amt, "");
        type(deposit, R.id.utr, utr("11"));
        click(deposit, R.id.pay);
        assertEquals("Minimum Add : 100", String.valueOf(((EditText) deposit.findViewById(R.id.amt)).getError()));
    }

    @Test
    public void anUnreachableBackendSaysTryAgainOnceInsteadOfRetrying() {
        user("12");
        // A local port where the tests expect no server to answer.
        AppHost.prefs().edit().putString("host", "http://127.0.0.1:9/api/").commit();
        try {
            open(PointsWithdraw.class);
            waitToast("Try Again");

            ShadowToast.reset();
            PointsBank bank = open(PointsBank.class);
            type(bank, R.id.upi_id, "wallet12@upi");
            type(bank, R.id.col1, "secret");
            click(bank, R.id.save);
            waitToast("Try Again");
            // After the failure the button still reads Save.
            assertEquals("Save", text(bank, R.id.save));
        } finally {
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:18080/api/").commit();
        }
    }

    static List<String> amounts(Activity passbook) {
        List<String> amounts = new ArrayList<>();
        ViewGroup rows = passbook.findViewById(R.id.ntcontainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows holding a bal view are entries; cnt2 holds the signed amount, such as "-600".
            if (rows.getChildAt(i).findViewById(R.id.bal) != null) amounts.add(text(rows.getChildAt(i), R.id.cnt2));
        }
        return amounts;
    }

    @Test
    public void passbookListsNewestFirstAndADateSearchShowsOnlyThatRange() throws Exception {
        String id = user("07");
        fund(id, 1000);
        // The deposit goes two days back and the withdrawal stays today, so newest first gives
        // -600 and then +1000.
        backend.backdate(id, 2);
        api("withdrawPoints.php?a=" + id + "&b=600&c=UPI");
        HistoryPassbook screen = open(HistoryPassbook.class);
        AppHost.waitUntil(() -> amounts(screen).size() == 2);
        assertEquals(Arrays.asList("-600", "+1000"), amounts(screen));

        String day = LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals(day, text(screen, R.id.from));
        // From already defaults to two days ago; setting to to the same day leaves only the
        // deposit.
        type(screen, R.id.to, day);
        click(screen, R.id.search);
        AppHost.waitUntil(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("+1000"), amounts(screen));
    }

    @Test
    public void passbookTabsOpenTheirHistories() {
        user("08");
        HistoryPassbook screen = open(HistoryPassbook.class);
        int[] tabs = {R.id.tab_all, R.id.tab_add, R.id.tab_draw, R.id.tab_play, R.id.tab_win, R.id.tab_referral};
        // Paired with tabs by index; the first tab, for all records, reopens HistoryPassbook
        // itself.
        Class<?>[] screens = {HistoryPassbook.class, HistoryAdd.class, HistoryDraw.class, HistoryPlay.class, HistoryWin.class, HistoryReferral.class};
        for (int i = 0; i < tabs.length; i++) {
            screen.findViewById(tabs[i]).performClick();
            assertEquals(screens[i], AppHost.follow(screen).getClass());
        }
    }

    @Test
    public void chartShowsTheDeclaredResults() throws Exception {
        user("09");
        String games = JsonParser.parseString(api("settings.php")).getAsJsonObject().get("gametodisplay").getAsString();
        // The backend's game list is copied into preferences before the chart opens.
        AppHost.prefs().edit().putString("gametodisplay", games).commit();
        backend.declareResult("4", "45");
        Chart screen = open(Chart.class);
        ViewGroup rows = screen.findViewById(R.id.ntcontainer);
        AppHost.waitUntil(() -> rows.getChildCount() > 0);
        // The last row is today: its date reads dd/MM and its cnt3 shows the declared 45.
        View today = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM")), text(today, R.id.date));
        assertEquals("45", text(today, R.id.cnt3));
    }

    @Test
    public void playChartShowsTheDaysBids() throws Exception {
        String id = user("10");
        fund(id, 1000);
        // A jodi of 50 on 37 and an Andar of 20 on digit 5 make the total of 70 that tp shows.
        api("makeBidNew.php?a=" + id + "&b=1&c=jodi&d=&e=37&f=50");
        api("makeBid.php?a=" + id + "&b=1&d=Andar&e=5&f=20");
        HistoryPlayChart screen = open(HistoryPlayChart.class);
        AppHost.waitUntil(() -> text(screen, R.id.tp).equals("70"));
        ViewGroup grid = screen.findViewById(R.id.jodiinflator);
        // Jodi 37 sits in grid row 3 at cell c7, while the Andar 5 amount shows in a5.
        assertEquals("50", text(grid.getChildAt(3), R.id.c7));
        assertEquals("20", text(screen, R.id.a5));
    }
}

/*
 * Base activity the screens extend. onCreate puts the application context in a static field and
 * creates a Volley queue and bottom sheet, so the static preference helpers need some activity to
 * have run onCreate first. Settings and session data live as strings in one private preferences
 * file, read and written through getShared and putShared; the numeric readers fall back to 0. The
 * rest are shared helpers for views, drawer and tab navigation, feedback, notifications, date and
 * time text, Gson lists, and the settings and bid-deletion requests.
 */
package com.cyvalia.game.Activities;

import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyvalia.game.Chat.Activities.ChatActivity;
import com.cyvalia.game.Models.BannersModel;
import com.cyvalia.game.Models.NotificationModel;
import com.cyvalia.game.Models.NtoNModel;
import com.cyvalia.game.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Splash stores the "host" and "domain" preferences from this base, and InstructionVideoPlayer
     * builds video URLs from it directly.
     */
    public static String DOMAIN = "http://127.0.0.1:18080";
    public static String CHATFOLDER = "/chat/";

    /**
     * Static so the static preference helpers can reach preferences without an activity. Those
     * helpers must not run before the first onCreate has set it.
     */
    private static Context appContext;

    /**
     * Each activity instance creates its own queue in onCreate; the request helpers below add to
     * it.
     */
    RequestQueue mRequestQueue;
    ViewStub viewStub;
    BottomSheetDialog bottomSheetDialog;
    Gson gson = new Gson();
    String from = "", to = "";
    ArrayList<String> obj1 = new ArrayList<>(), obj2 = new ArrayList<>(), obj3 = new ArrayList<>(), obj4 = new ArrayList<>();
    ArrayList<String> obj5 = new ArrayList<>(), obj6 = new ArrayList<>(), obj7 = new ArrayList<>(), obj8 = new ArrayList<>();

    /** Empties obj1..obj8 before a reply refills them, so a repeated fetch lists its rows once. */
    void clearObjs() {
        for (ArrayList<String> obj : Arrays.asList(obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8)) obj.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(appContext);
        bottomSheetDialog = new BottomSheetDialog(this);
    }

    // Preferences

    public static String getShared(String key) {
        // A missing key reads as empty text rather than null, so callers can call equals on the
        // result directly.
        return getShared(key, "");
    }

    public static String getShared(String key, String def) {
        return appContext.getSharedPreferences("label", MODE_PRIVATE).getString(key, def);
    }

    public static void putShared(String key, String value) {
        // apply writes to disk in the background, but the in-memory value changes at once, so an
        // immediate getShared sees it.
        appContext.getSharedPreferences("label", MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static int getSharedInt(String key) {
        try {
            // The text is parsed as a double and truncated, so "12.9" gives 12 and "-3.5" gives
            // -3. Empty or non-numeric text gives 0.
            return (int) Double.parseDouble(getShared(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getSharedDouble(String key) {
        try {
            return Double.parseDouble(getShared(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // Views

    public TextView tv(int id) { return (TextView) findViewById(id); }

    public TextView tv(TextView t) { return t; }

    /**
     * Shows a hidden label and returns it for chaining, as in vtv(id).setText(...).
     */
    public TextView vtv(int id) {
        TextView t = tv(id);
        t.setVisibility(View.VISIBLE);
        return t;
    }

    public EditText edt(int id) { return (EditText) findViewById(id); }

    public Button btn(int id) { return (Button) findViewById(id); }

    public ImageView imv(int id) { return (ImageView) findViewById(id); }

    public Spinner sp(int id) { return (Spinner) findViewById(id); }

    public CheckBox chk(int id) { return (CheckBox) findViewById(id); }

    public DrawerLayout dl(int id) { return (DrawerLayout) findViewById(id); }

    // Screen chrome

    public void setUserData(TextView name, TextView number) {
        name.setText(getShared("Username"));
        number.setText(getShared("Number"));

        // The two arrays are parallel: ids[i] opens screens[i], 21 entries each, so an entry added
        // to one needs its partner at the same index. The last four are the bottom-bar tabs, which
        // reuse Home, HistoryPassbook, PointsAdd and Winners.
        int[] ids = {R.id.menu_home, R.id.menu_play, R.id.menu_chart, R.id.menu_playchart, R.id.menu_passbook,
                R.id.menu_addpoints, R.id.menu_addmanual, R.id.menu_withdraw, R.id.menu_bank, R.id.menu_winners,
                R.id.menu_topwinner, R.id.menu_notifications, R.id.menu_refer, R.id.menu_instructions,
                R.id.menu_rateus, R.id.menu_privacy, R.id.menu_verify, R.id.nav1, R.id.nav2, R.id.nav3, R.id.nav4};
        Class<?>[] screens = {Home.class, PlayGame.class, Chart.class, HistoryPlayChart.class, HistoryPassbook.class,
                PointsAdd.class, PointsAddManual.class, PointsWithdraw.class, PointsBank.class, Winners.class,
                TopWinner.class, Notifications.class, ReferEarn.class, Instructions.class,
                RateUs.class, Privacy.class, AuthVerifyPhoneSMS.class, Home.class, HistoryPassbook.class, PointsAdd.class, Winners.class};
        for (int i = 0; i < ids.length; i++) {
            // Each listener needs its own final copy of its target class, because the loop index
            // can't be captured.
            final Class<?> screen = screens[i];
            findViewById(ids[i]).setOnClickListener(v -> {
                // The layout must contain drawer_layout and every id above; a missing one makes
                // findViewById return null and the call throws.
                dl(R.id.drawer_layout).closeDrawers();
                startActivityFade(screen);
            });
        }
        findViewById(R.id.menu_chat).setOnClickListener(v -> {
            dl(R.id.drawer_layout).closeDrawers();
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("conversation_id", 0);
            i.putExtra("user_id", getShared("userID"));
            i.putExtra("device_uuid", getShared("device_uuid"));
            startActivityFade(i);
        });
    }

    public void setSelectedNav() {
        int n = 0;
        // The order follows the bottom bar, nav1 to nav4 in setUserData. instanceof also matches
        // subclasses, and any other screen returns without highlighting.
        if (this instanceof Home) n = 1;
        else if (this instanceof HistoryPassbook) n = 2;
        else if (this instanceof PointsAdd) n = 3;
        else if (this instanceof Winners) n = 4;
        if (n == 0) return;
        int[] icons = {R.id.nav_ic1, R.id.nav_ic2, R.id.nav_ic3, R.id.nav_ic4};
        int[] texts = {R.id.nav_txt1, R.id.nav_txt2, R.id.nav_txt3, R.id.nav_txt4};
        // n is 1-based, so it is shifted by one to index the icon and text arrays.
        imv(icons[n - 1]).setColorFilter(getResources().getColor(R.color.colorAccent));
        tv(texts[n - 1]).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    public void menu_entries() {
        // These are parallel arrays as in setUserData: tab_all opens HistoryPassbook, and each
        // other tab opens its own history screen.
        int[] ids = {R.id.tab_all, R.id.tab_add, R.id.tab_draw, R.id.tab_play, R.id.tab_win, R.id.tab_referral};
        Class<?>[] screens = {HistoryPassbook.class, HistoryAdd.class, HistoryDraw.class, HistoryPlay.class,
                HistoryWin.class, HistoryReferral.class};
        for (int i = 0; i < ids.length; i++) {
            final Class<?> screen = screens[i];
            findViewById(ids[i]).setOnClickListener(v -> startActivityFade(screen));
        }
    }

    public void setToolbarBalance(int id) {
        // The stored balance text is shown as given, or "0" before any is stored; a stored "250"
        // shows as "₹250".
        tv(id).setText("₹" + getShared("Balance", "0"));
    }

    public void NotifyUser(int bell1, int bell2) {
        // When count1 and count2 differ, the plain bell hides and the alert bell shows. Both bells
        // open Notifications.
        boolean unread = !getShared("count1", "0").equals(getShared("count2", "0"));
        findViewById(bell1).setVisibility(unread ? View.GONE : View.VISIBLE);
        findViewById(bell2).setVisibility(unread ? View.VISIBLE : View.GONE);
        findViewById(bell1).setOnClickListener(v -> startActivityFade(Notifications.class));
        findViewById(bell2).setOnClickListener(v -> startActivityFade(Notifications.class));
        // count3 remembers the count1 value already notified, so the stored title and message
        // raise one system notification for each new count1 value, not one on every screen that
        // calls this.
        if (!getShared("count3", "0").equals(getShared("count1", "0"))) {
            putShared("count3", getShared("count1", "0"));
            Notify(getShared("title"), getShared("message"));
        }
    }

    public void startActivityFade(Class<?> cls) {
        startActivityFade(new Intent(this, cls));
    }

    public void startActivityFade(Intent intent) {
        startActivity(intent);
        // This must follow startActivity to replace that transition's animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void gotoUrl(String url) {
        try {
            // ACTION_VIEW throws when no app can handle the URI; the catch turns that into a
            // toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            sendToast("No app found to open this link");
        }
    }

    public void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    // Feedback

    public void sendToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void sendSnackBarS(String msg, View view) {
        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
    }

    public void sendSnackBarL(String msg, View view) {
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    public void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void log(String msg) {
        log("LOG", msg);
    }

    public void makeDelay(int id, String temp, String restore) {
        // Both steps go through the main looper, so any thread may call this. The view shows temp
        // at once and restore two seconds later, for example "Time Out" then "REGISTER".
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> tv(id).setText(temp));
        handler.postDelayed(() -> tv(id).setText(restore), 2000);
    }

    public void Notify(String title, String body) {
        String channelId = "fcm_channel";
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id is allowed, so this runs on each call. Before
            // Android O there are no channels and the builder ignores the id.
            manager.createNotificationChannel(new NotificationChannel(channelId, "FCM Notifications", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        // Notification id 0 is reused, so each new notification replaces the last one.
        manager.notify(0, builder.build());
    }

    // Dates and formats

    public String genDate(String pattern) {
        // The English locale keeps month names, AM/PM and digits independent of the device
        // language.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /**
     * The whole trimmed value must match the input pattern, or the original text is returned
     * unchanged; null becomes empty text.
     */
    private static String reformat(String value, String in, String out) {
        if (value == null) return "";
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat parser = new SimpleDateFormat(in, Locale.ENGLISH);
        // Parsing is non-lenient, so out-of-range fields such as month 13 or minute 75 fail
        // instead of rolling over.
        parser.setLenient(false);
        Date date = parser.parse(value.trim(), pos);
        // pos marks where parsing stopped. An index short of the full length means trailing text,
        // which also counts as no match.
        if (date == null || pos.getIndex() != value.trim().length()) return value;
        return new SimpleDateFormat(out, Locale.ENGLISH).format(date);
    }

    public String formatDate(String date) {
        return reformat(date, "yyyy-MM-dd", "dd MMM yyyy");
    }

    public static String formatTime(String time) {
        String out = reformat(time, "HH:mm:ss", "hh:mm a");
        // Seconds are tried first, then minutes: "18:30:00" and "18:30" both give "06:30 PM". If
        // neither pattern matches, the input comes back unchanged.
        return out.equals(time) ? reformat(time, "HH:mm", "hh:mm a") : out;
    }

    public String monthName(String month0) {
        // The month is zero-based as in Calendar: "0" gives January and "11" December. getMonths
        // has 13 entries, so "12" gives empty text; larger or non-numeric values throw.
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[Integer.parseInt(month0.trim())];
    }

    public static String twoDigits(String s) {
        // Only one-character text is padded, so "7" gives "07" and empty text gives "0".
        return s.length() < 2 ? "0" + s : s;
    }

    public static String generateRandom(int n) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        // Each character is one random hex digit from 0 to f, so n characters allow 16^n strings.
        for (int i = 0; i < n; i++) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    public String indate(String date) {
        // indate and outdate undo each other for matching values; text that doesn't match passes
        // through unchanged.
        return reformat(date, "yyyy-MM-dd", "dd/MM/yyyy");
    }

    public String outdate(String date) {
        return reformat(date, "dd/MM/yyyy", "yyyy-MM-dd");
    }

    public void date_dialog(EditText target, String pattern) {
        // The picker opens on today. The chosen day is written into target in the caller's
        // pattern.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) -> {
            c.set(year, month, day);
            target.setText(new SimpleDateFormat(pattern, Locale.ENGLISH).format(c.getTime()));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private static int seconds(String time) {
        // Takes H:mm or H:mm:ss, so "01:02:03" gives 3723. Fewer than two parts or a non-numeric
        // part throws, and getCountdown turns that into empty text.
        String[] p = time.trim().split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (p.length > 2 ? Integer.parseInt(p[2]) : 0);
    }

    // "hh;mm;ss" left until the end of the play window, or "00;00;ended" outside it.
    public String getCountdown(String start, String end) {
        try {
            int s = seconds(start), e = seconds(end), now = seconds(genDate("HH:mm:ss"));
            // An end earlier than the start wraps past midnight: with 22:00 to 02:00, 23:00 and
            // 01:00 are open and 12:00 is not. The start is inclusive and the end exclusive, so
            // equal start and end is never open.
            boolean open = s <= e ? (now >= s && now < e) : (now >= s || now < e);
            if (!open) return "00;00;ended";
            // Adding a day before the modulo covers the wrapped window: for end 02:00 (7200) at
            // 23:00 (82800), (7200 - 82800 + 86400) % 86400 = 10800, shown as "03;00;00".
            int left = (e - now + 86400) % 86400;
            return twoDigits("" + left / 3600) + ";" + twoDigits("" + left % 3600 / 60) + ";" + twoDigits("" + left % 60);
        } catch (Exception ex) {
            return "";
        }
    }

    public boolean isNumeric(String s) {
        // An optional minus, digits, then an optional fraction. "-12" and "3.50" pass; "+1", ".5",
        // "1." and "" fail.
        return s != null && s.matches("-?\\d+(\\.\\d+)?");
    }

    // JSON and lists

    public List<NotificationModel> custstrToNotiList(String json) {
        // Gson returns null for empty or "null" input, and that becomes an empty list so callers
        // can iterate. Malformed JSON still throws.
        List<NotificationModel> list = gson.fromJson(json, new TypeToken<ArrayList<NotificationModel>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public List<NtoNModel> custstrToList(String json) {
        List<NtoNModel> list = gson.fromJson(json, new TypeToken<ArrayList<NtoNModel>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public List<BannersModel> stringToBannersModel(String json) {
        List<BannersModel> list = gson.fromJson(json, new TypeToken<ArrayList<BannersModel>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public RecyclerView.LayoutManager get_Recycler_Type() {
        return new LinearLayoutManager(this);
    }

    public static class TimeSorter implements Comparator<NotificationModel> {
        public int compare(NotificationModel a, NotificationModel b) {
            // Sorts newest first by comparing the time text in reverse, so "09:05" comes before
            // "08:59". A null time is compared as the text "null".
            return String.valueOf(b.getAdd_time()).compareTo(String.valueOf(a.getAdd_time()));
        }
    }

    public static class DateSorter implements Comparator<NotificationModel> {
        public int compare(NotificationModel a, NotificationModel b) {
            // Sorts newest first by comparing the date text in reverse, the same way TimeSorter
            // compares times.
            return String.valueOf(b.getAdd_date()).compareTo(String.valueOf(a.getAdd_date()));
        }
    }

    // Server

    public void Volley_Company(boolean retry, Runnable then) {
        // Each key of the settings reply is copied into preferences, with JSON null saved as empty
        // text. Keys the reply leaves out keep their old values.
        StringRequest request = new StringRequest(Request.Method.GET, getShared("host") + "settings.php", response -> {
            try {
                JSONObject settings = new JSONObject(new JSONTokener(response));
                Iterator<String> keys = settings.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = settings.get(key);
                    putShared(key, value == JSONObject.NULL ? "" : value.toString());
                }
            } catch (Exception e) {
                log("SETTINGS", e.getMessage());
                // With retry on, a parse failure or network error tries again after one second,
                // and then runs only after a reply parses. Keys saved before a parse failure stay
                // saved. With retry off, then runs after the single try, whatever happened.
                if (retry) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> Volley_Company(true, then), 1000);
                    return;
                }
            }
            // Volley delivers responses on the main thread, so runOnUiThread runs then at once.
            runOnUiThread(then);
        }, error -> {
            log("SETTINGS", error.toString());
            if (retry) new Handler(Looper.getMainLooper()).postDelayed(() -> Volley_Company(true, then), 1000);
            else runOnUiThread(then);
        });
        // Caching is off, so each call fetches current settings instead of a stored reply.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    public void Volley_DELETEBID(String ids) {
        // ids is encoded as one query value, so separators inside it reach the server intact.
        String url = getShared("host") + "deleteBids.php?a=" + getShared("userID") + "&b=" + Uri.encode(ids);
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject obj = new JSONObject(new JSONTokener(response));
                // getString turns a JSON true into "true", so a boolean or a string status both
                // succeed.
                if (obj.getString("status").equals("true")) {
                    putShared("Balance", obj.getString("balance"));
                    sendToast("Bid Deleted Successfully");
                    // Starting this screen's own intent again and finishing the current one
                    // reloads it with the new balance.
                    startActivityFade(getIntent());
                    finish();
                } else {
                    sendToast(obj.getString("status"));
                }
            } catch (Exception e) {
                sendToast("Try Again");
            }
        }, error -> sendToast("Try Again"));
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }
}

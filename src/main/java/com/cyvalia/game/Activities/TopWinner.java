/*
 * Shows last month's top winner behind a timed reveal animation. The winner and a pool of entries
 * come from the server together, and the winner is fixed before any animation runs.
 * Volley_TopWinner writes the winner into the winner TextView and fills pool, then startLiveEngine
 * copies it into finalwinner and hides it. A self-reposting Runnable then prints the shuffled pool
 * one entry per tick, slowing down as it goes, and finally reveals the stored winner. The fields
 * keep the animation's progress across ticks and lifecycle calls, and onResume restarts the loop
 * if it has not reached the reveal.
 */
package com.cyvalia.game.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyvalia.game.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopWinner extends MainActivity {

    /**
     * Kept as a field so onDestroy can cancel it and onResume can post it again; it stays null
     * until the server response starts the engine.
     */
    Runnable runnable;

    ArrayList<String> pool = new ArrayList<>();

    int loopcount = 0;
    /**
     * Milliseconds between ticks; it grows by 2 per tick up to 120, so the output slows as the
     * reveal nears.
     */
    int delay = 40;

    /**
     * Set only when the reveal has been shown, so onResume does not replay the loop after that.
     */
    boolean finished = false;
    String finalwinner = "";

    Handler handler = new Handler();

    /**
     * HTML log of every printed entry; it is shared across ticks so each tick re-renders the whole
     * history.
     */
    StringBuilder builder = new StringBuilder();

    /**
     * Working copy of pool that the loop takes entries from; pool itself stays whole so its size
     * can serve as the progress total.
     */
    ArrayList<String> tempPool = new ArrayList<>();
    Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_topwinner);
        viewStub.inflate();

        tv(R.id.top_txt2).setText("Top Winner");

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) layoutStatus.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> {
            dl(R.id.drawer_layout).openDrawer(GravityCompat.START);
        });

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);

        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
        
        Calendar cal = Calendar.getInstance();
        // Steps back one month, so the title names the previous month, and in January it gives
        // December of the year before.
        cal.add(Calendar.MONTH, -1);
        String month = sdf.format(cal.getTime()).toUpperCase();
        tv(R.id.winnertitle).setText("🏆 TOP WINNER FOR "+month);

        Volley_TopWinner();

        // A non-blank "topwinner" preference is shown as an HTML notice; a blank or
        // whitespace-only value leaves the notice hidden.
        String existingContent = getShared("topwinner");
        if (!existingContent.trim().isEmpty()){
            tv(R.id.adminnotice).setVisibility(View.VISIBLE);
            tv(R.id.adminnotice).setText(Html.fromHtml(existingContent, Html.FROM_HTML_MODE_LEGACY));
        }

    }

    void Volley_TopWinner() {

        String url = getShared("host") + "topWinner.php";

        StringRequest mStringRequest = new StringRequest(Request.Method.GET,url,

                response -> {

                    try {

                        JSONObject obj = new JSONObject(new org.json.JSONTokener(response));

                        // Any status other than the string "true" leaves the screen untouched and
                        // no animation starts.
                        if (obj.getString("status").equals("true")) {

                            // The winner must be written here before startLiveEngine runs, because
                            // that method reads it back from this TextView.
                            tv(R.id.winnernumber).setText(obj.getString("winner"));

                            JSONArray arr = obj.getJSONArray("pool");

                            // Cleared first so a second response replaces the entries and does not
                            // add to them.
                            pool.clear();

                            for (int i = 0; i < arr.length(); i++) {
                                pool.add(arr.getString(i));
                            }

                            startLiveEngine();

                        }

                    } catch (Exception e) {
                        // Parse errors, such as a missing key, are only logged, so the screen
                        // keeps its layout defaults.
                        log("TOPWINNER", e.getMessage());
                    }

                },

                error -> sendToast("Try Again")
        );

        mRequestQueue.add(mStringRequest);
    }

    void startLiveEngine() {

        // Save final winner
        finalwinner = tv(R.id.winnernumber).getText().toString();

        // With an empty pool there is nothing to animate, so "No Winner" replaces the server's
        // winner text at once.
        if (pool.size() == 0) {

            tv(R.id.progresstxt).setText("No Winner");

            ((ProgressBar) findViewById(R.id.progressbar)).setProgress(0);

            tv(R.id.winnernumber).setGravity(Gravity.CENTER);
            tv(R.id.winnernumber).setText("No Winner");

            return;
        }

        // Hide final winner during live generation
        tv(R.id.winnernumber).setText("Calculating...");

        // Prepare shuffled pool
        tempPool.clear();
        tempPool.addAll(pool);
        Collections.shuffle(tempPool);

        // The Runnable runs once per shuffled entry and then one more time to reveal the winner,
        // rescheduling itself until then.
        handler.post(runnable = new Runnable() {

            @Override
            public void run() {

                try {

                    // Guards against a run after pool has been emptied, which would otherwise
                    // divide by zero below.
                    if (pool.size() == 0) return;

                    loopcount++;

                    StringBuilder line = new StringBuilder();

                    // ================= FINAL RESULT =================

                    if (tempPool.size() == 0) {

                        tv(R.id.progresstxt).setText("Final AI Computation 100%");

                        ((ProgressBar) findViewById(R.id.progressbar)).setProgress(100);

                        // SHOW FINAL WINNER
                        tv(R.id.winnernumber).setText(finalwinner);

                        builder.append("<br><br>")
                                .append("<font color='#00ff99'><b>")
                                .append("AI FINAL WINNER GENERATED ✓")
                                .append("</b></font><br>");

                        builder.append("<font color='#ffcc00'><b>")
                                .append("WINNER : ")
                                .append(finalwinner)
                                .append("</b></font><br>");

                        tv(R.id.liveoutput).setText(Html.fromHtml(builder.toString()));

                        ScrollView sv = findViewById(R.id.liveScroll);
                        sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));

                        finished = true;

                        return;
                    }

                    // ================= PROGRESS =================

                    int total = pool.size();
                    // Counts the entry about to be shown. With 4 entries, the first tick has 4
                    // left, giving 1 and 25%, and the last tick has 1 left, giving 4 and 100%.
                    int done = total - tempPool.size() + 1;

                    int percent = (done * 100) / total;

                    tv(R.id.progresstxt).setText("Final AI Computation " + percent + "%");

                    ((ProgressBar) findViewById(R.id.progressbar)).setProgress(percent);

                    // ================= NEXT NUMBER =================

                    String number = tempPool.get(0);
                    tempPool.remove(0);

                    // ================= MY NUMBER =================

                    String mynumber = getShared("Number").replaceAll("[^0-9]", "");
                    String masked = "";

                    // Only a 10-digit number is masked, keeping the first four and last two
                    // digits, so 9876543210 becomes 9876xxxx10. Any other length leaves masked
                    // empty, and no entry is tagged.
                    if (mynumber.length() == 10) {

                        String start = mynumber.substring(0, 4);
                        String end = mynumber.substring(8, 10);

                        masked = start + "xxxx" + end;
                    }

                    // ================= PROCESSING =================

                    if (number.equals(masked)) {

                        line.append("<font color='#ffcc00'>")
                                .append(number)
                                .append(" ← YOU")
                                .append("</font>");
                    } else {
                        line.append(number);
                    }

                    // ================= APPEND =================

                    builder.append("➤ ").append(line).append("<br>");

                    // Drops the oldest 2000 characters once the log passes 6000, so the rendered
                    // text stays bounded.
                    if (builder.length() > 6000) {
                        builder.delete(0, 2000);
                    }

                    tv(R.id.liveoutput).setText(Html.fromHtml(builder.toString()));

                    ScrollView sv = findViewById(R.id.liveScroll);
                    // Posted so the scroll runs after the new text has been laid out and reaches
                    // the real bottom.
                    sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));

                    // ================= SLOW DOWN =================

                    if (delay < 120) {
                        delay += 2;
                    }

                    // Reposts with the updated delay. With a start of 40 the first gap is 42 ms,
                    // and after 40 ticks it stays at 120 ms.
                    handler.postDelayed(this, delay);

                } catch (Exception ignore) {
                }
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        try {
            // Stops pending ticks so the Runnable does not touch views after the activity is
            // destroyed.
            handler.removeCallbacks(runnable);
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Clears any queued tick before reposting, so resuming never leaves two loops running at
        // once.
        handler.removeCallbacksAndMessages(null);
        if (runnable != null && !finished) handler.post(runnable);
    }

    @Override
    public void onBackPressed() {
        startActivityFade(Home.class);
    }
}

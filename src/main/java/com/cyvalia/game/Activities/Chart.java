/*
 * Shows a result chart fetched with Volley from the host's Chart.php, first with empty date bounds
 * and then with the from/to dates the user picks. The reply is patched into a JSON array, and its
 * Games, Results and Date fields are copied into the inherited lists obj1, obj2 and obj3. Those
 * lists are then drawn as rows, grouped under a header each time the month changes. Columns follow
 * the semicolon-separated game names in the shared "gametodisplay" value, so each row's values are
 * reordered to match that list. Parse failures and drawing failures are caught separately and only
 * logged.
 */
package com.cyvalia.game.Activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Chart extends MainActivity {

    /**
     * Number of rows parsed from the last reply; the drawing loop walks obj1 to obj3 up to this
     * count.
     */
    int count;
    /**
     * Upper-cased column names; row game names are matched against these exactly, so they are
     * found only if they are upper-case too.
     */
    String Gamestodisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_chart);
        viewStub.inflate();

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.GONE);
        }

        findViewById(R.id.top_ic)
                .setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);
        tv(R.id.top_txt2).setText("Result Chart");

        Gamestodisplay = getShared("gametodisplay").toUpperCase();

        edt(R.id.from).setOnClickListener(view -> date_dialog(edt(R.id.from), "dd/MM/yyyy"));

        edt(R.id.to).setOnClickListener(view -> date_dialog(edt(R.id.to), "dd/MM/yyyy"));

        findViewById(R.id.search).setOnClickListener(view -> {
            try{
                // outdate converts each picker text before it is sent as b and c; any exception
                // here silently skips the search.
                Volley_Extract(getShared("host") + "Chart.php?b=" + outdate(edt(R.id.from).getText().toString()) + "&c=" + outdate(edt(R.id.to).getText().toString()));
            }catch (Exception e) {
            }
        });
        // First load sends empty b and c.
        Volley_Extract(getShared("host") + "Chart.php?b=&c="  );
    }

    void Volley_Extract(String source_link) {
        LinearLayout container = findViewById(R.id.ntcontainer);
        // Clears old rows before the request, so a failed request leaves an empty list under the
        // loading text.
        container.removeAllViews();
        vtv(R.id.loading).setText("Finding...");
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, source_link, response -> {

            try {
                try {
                    vtv(R.id.loading).setText("No Results Found");
                    // a reply that fails to parse draws no rows, not the earlier search's
                    count = 0;
                    // Drops the reply's last two characters and closes the array with "]", e.g. a
                    // 50-character reply becomes its first 48 characters plus "]"; a reply shorter
                    // than two characters throws here and nothing is drawn.
                    String string = response.substring(0, response.length() - 2);
                    string = string + "]";
                    JsonParser parser = new JsonParser();
                    JsonElement jsonElement = parser.parse(string);
                    JsonArray jsonArray = jsonElement.getAsJsonArray();
                    count = jsonArray.size();

                    // drop rows left over from an earlier search
                    obj1.clear();
                    obj2.clear();
                    obj3.clear();
                    for (int j = 0; j < count; j++) {
                        JsonObject jsonObject = jsonArray.get(j).getAsJsonObject();
                        //Get data from json
                        obj1.add(jsonObject.get("Games").getAsString());
                        obj2.add(jsonObject.get("Results").getAsString());
                        obj3.add(jsonObject.get("Date").getAsString());
                    }
                    // An empty array throws here, but count is already 0, so nothing is drawn.
                    tv(R.id.from).setText(indate(jsonArray.get(0).getAsJsonObject().get("Date").getAsString()));
                    tv(R.id.to).setText(indate(jsonArray.get(jsonArray.size()-1).getAsJsonObject().get("Date").getAsString()));
                }catch (Exception t){ Log.e("ERROR 1", "LINE " + t.getStackTrace()[0] + " : " + t.getMessage()); }

                try {
                    Typeface face = Typeface.createFromAsset(getAssets(), "font1.ttf");
                    Typeface fontbold = Typeface.createFromAsset(getAssets(),"fontbold.ttf");

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    LinearLayout chartContainer = findViewById(R.id.ntcontainer);
                    chartContainer.removeAllViews();
                    String prevday = "";
                    for (int i = 0; i < count; i++) {
                        // The loading view is hidden only once a row is drawn; with zero rows it
                        // keeps "No Results Found".
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        View ll;
                        // Characters 5-6 of a yyyy-MM-dd date are the month, so a header goes
                        // before the first row and before any row whose month differs from the
                        // previous row's; months out of order produce a header at each change.
                        if (!prevday.equals(obj3.get(i).substring(5,7))) {
                            prevday = obj3.get(i).substring(5,7);

                            ll = inflater.inflate(R.layout.chart_head, null);

                            TextView cnt[] = new TextView[12];

                            String[] Games_todisplay = Gamestodisplay.split(";");

                            cnt[0] = ll.findViewById(R.id.cnt0);
                            cnt[0].setTypeface(face);

                            cnt[1] = ll.findViewById(R.id.cnt1);
                            cnt[1].setTypeface(face);

                            cnt[2] = ll.findViewById(R.id.cnt2);
                            cnt[2].setTypeface(face);

                            cnt[3] = ll.findViewById(R.id.cnt3);
                            cnt[3].setTypeface(face);

                            cnt[4] = ll.findViewById(R.id.cnt4);
                            cnt[4].setTypeface(face);

                            cnt[5] = ll.findViewById(R.id.cnt5);
                            cnt[5].setTypeface(face);

                            cnt[6] = ll.findViewById(R.id.cnt6);
                            cnt[6].setTypeface(face);

                            cnt[7] = ll.findViewById(R.id.cnt7);
                            cnt[7].setTypeface(face);

                            cnt[8] = ll.findViewById(R.id.cnt8);
                            cnt[8].setTypeface(face);

                            cnt[9] = ll.findViewById(R.id.cnt9);
                            cnt[9].setTypeface(face);

                            cnt[10] = ll.findViewById(R.id.date);
                            cnt[10].setTypeface(face);
                            // In the header, the date column shows the four-digit year.
                            cnt[10].setText(Html.fromHtml("<b>" + obj3.get(i).substring(0, 4)));

                            cnt[11] = ll.findViewById(R.id.day);
                            cnt[11].setTypeface(face);
                            cnt[11].setText(Html.fromHtml("<b>Day"));

                            // Header cells 0 to n-1 get the game names; cells past the configured
                            // names keep their layout state, and a failing cell is skipped by the
                            // empty catch.
                            for (int k = 0; k < Games_todisplay.length; k++) {
                                try {
                                    cnt[k].setVisibility(View.VISIBLE);
                                    cnt[k].setText(Html.fromHtml("<b>" + Games_todisplay[k]));
                                }catch (Exception t){}
                            }
                            TextView heading = ll.findViewById(R.id.heading);
                            heading.setTypeface(fontbold);
                            // The month number is parsed and reduced by one before being passed as
                            // text, e.g. month "03" becomes "2".
                            heading.setText(Html.fromHtml(monthName(String.valueOf(Integer.parseInt(obj3.get(i).substring(5, 7))-1)) + " - " + obj3.get(i).substring(0, 4)));

                            chartContainer.addView(ll);
                        }
                        ll = inflater.inflate(R.layout.chart_row, null);

                        TextView cnt[] = new TextView[12];

                        cnt[0] = ll.findViewById(R.id.cnt0);
                        cnt[0].setTypeface(face);

                        cnt[1] = ll.findViewById(R.id.cnt1);
                        cnt[1].setTypeface(face);

                        cnt[2] = ll.findViewById(R.id.cnt2);
                        cnt[2].setTypeface(face);

                        cnt[3] = ll.findViewById(R.id.cnt3);
                        cnt[3].setTypeface(face);

                        cnt[4] = ll.findViewById(R.id.cnt4);
                        cnt[4].setTypeface(face);

                        cnt[5] = ll.findViewById(R.id.cnt5);
                        cnt[5].setTypeface(face);

                        cnt[6] = ll.findViewById(R.id.cnt6);
                        cnt[6].setTypeface(face);

                        cnt[7] = ll.findViewById(R.id.cnt7);
                        cnt[7].setTypeface(face);

                        cnt[8] = ll.findViewById(R.id.cnt8);
                        cnt[8].setTypeface(face);

                        cnt[9] = ll.findViewById(R.id.cnt9);
                        cnt[9].setTypeface(face);

                        cnt[10] = ll.findViewById(R.id.date);
                        cnt[10].setTypeface(face);

                        cnt[11] = ll.findViewById(R.id.day);
                        cnt[11].setTypeface(face);

                        // Each row holds parallel semicolon lists of game names and values in
                        // server order.
                        String AllGames = obj1.get(i);
                        String AllValues = obj2.get(i);

                        String[] Gamesplit = AllGames.split(";");
                        String[] Valuesplit = AllValues.split(";");
                        String[] Games_todisplay = Gamestodisplay.split(";");
                        String[] Ordered_values = new String[Games_todisplay.length];

                        for (int k = 0; k < Games_todisplay.length; k++) {
                            try {
                                cnt[k].setVisibility(View.VISIBLE);
                                // Finds each displayed game's position in the row's names and
                                // takes the value at that position; names "A;B", values "1;2" and
                                // display "B;A" give 2 then 1. A missing game gives indexOf -1,
                                // the array access throws, and the empty catch leaves that cell
                                // untouched.
                                Ordered_values[k] = Valuesplit[Arrays.asList(Gamesplit).indexOf(Games_todisplay[k])];
                                cnt[k].setText(Html.fromHtml(Ordered_values[k]));
                            }catch (Exception t){}
                        }

                        // The date column shows dd/MM, taken from characters 8-9 and 5-6.
                        cnt[10].setText(Html.fromHtml(obj3.get(i).substring(8, 10) + "/" + obj3.get(i).substring(5, 7)) );

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = dateFormat.parse(obj3.get(i));
                        // Full weekday name in the default locale, cut to its first three
                        // characters.
                        DateFormat dayFormat = new SimpleDateFormat("EEEE");
                        String finalDay = dayFormat.format(date);
                        { cnt[11].setText(Html.fromHtml(finalDay.substring(0, 3))); }

                        chartContainer.addView(ll);
                    }
                }catch (Exception e) {
                    // An exception stops drawing at that row; rows already added stay on screen.
                    Log.e("ERROR 2", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            }catch (Exception e) {
                Log.e("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }

        }, error -> {
            // Network or server errors show Try Again both in the loading view and as a toast.
            tv(R.id.loading).setText("Try Again");
            sendToast("Try Again");
        });

        //Adding the request to request queue
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        // Back returns to Home.
        startActivityFade(Home.class);
    }
}

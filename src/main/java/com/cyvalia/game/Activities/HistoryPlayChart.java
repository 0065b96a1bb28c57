/*
 * Shows one user's bids for a chosen date as a chart. The chart has a 10×10 grid of two-digit
 * numbers with a sum for each row, two rows of single-digit Andar and Bahar sums, and overall
 * totals. onCreate builds the grid views and the date field, then Volley_Games fetches bids and
 * game names, stores each bid's fields in the inherited obj lists and fills a game spinner.
 * fill_chart recomputes every total from those lists for the game held in place_to_view, and runs
 * again when the spinner selection changes. Changing the date starts a fresh instance of this
 * activity with the new date as an extra.
 */
package com.cyvalia.game.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HistoryPlayChart extends MainActivity {

    /**
     * One cell per two-digit number, so index 37 is the header showing "37" in row 3, column 7;
     * jodicnts holds the matching count cell at the same index.
     */
    TextView[] jodihds = new TextView[100];
    TextView[] jodicnts = new TextView[100];
    /**
     * Eleven cells each: indexes 0 to 9 show the sum bid on that digit, and index 10 shows the sum
     * of the whole row.
     */
    TextView[] harup_a_cnts = new TextView[11];
    TextView[] harup_b_cnts = new TextView[11];
    /**
     * Running sums rebuilt by fill_chart: jodi_total by two-digit number, jodis_total by the first
     * digit of that number, and the harup arrays by digit with the row total at index 10.
     */
    int[] jodi_total = new int[100];
    int[] jodis_total = new int[10];
    int[] harupa_total = new int[11];
    int[] harupb_total = new int[11];
    /**
     * One entry per grid row: l1 shows the row's leading digit and l2 the sum of all jodi bids in
     * that row.
     */
    TextView l1[] = new TextView[10];
    TextView l2[] = new TextView[10];
    /**
     * Game name that fill_chart uses to filter bids; it starts empty, so nothing matches until the
     * games list arrives.
     */
    String place_to_view = "";
    /**
     * Game names, each followed by ";", later split to feed the spinner.
     */
    String allplaces = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer layout is the shell and the chart layout is inflated into its stub, so every
        // findViewById below must run after inflate().
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_history_chart);
        viewStub.inflate();

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) layoutStatus.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);
        tv(R.id.top_txt2).setText("Play History");

        // Andar cells a0 to a9 plus the total cell a10, stored in order so fill_chart can index
        // them by digit.
        harup_a_cnts[0] = findViewById(R.id.a0);
        harup_a_cnts[1] = findViewById(R.id.a1);
        harup_a_cnts[2] = findViewById(R.id.a2);
        harup_a_cnts[3] = findViewById(R.id.a3);
        harup_a_cnts[4] = findViewById(R.id.a4);
        harup_a_cnts[5] = findViewById(R.id.a5);
        harup_a_cnts[6] = findViewById(R.id.a6);
        harup_a_cnts[7] = findViewById(R.id.a7);
        harup_a_cnts[8] = findViewById(R.id.a8);
        harup_a_cnts[9] = findViewById(R.id.a9);
        harup_a_cnts[10] = findViewById(R.id.a10);

        harup_b_cnts[0] = findViewById(R.id.b0);
        harup_b_cnts[1] = findViewById(R.id.b1);
        harup_b_cnts[2] = findViewById(R.id.b2);
        harup_b_cnts[3] = findViewById(R.id.b3);
        harup_b_cnts[4] = findViewById(R.id.b4);
        harup_b_cnts[5] = findViewById(R.id.b5);
        harup_b_cnts[6] = findViewById(R.id.b6);
        harup_b_cnts[7] = findViewById(R.id.b7);
        harup_b_cnts[8] = findViewById(R.id.b8);
        harup_b_cnts[9] = findViewById(R.id.b9);
        harup_b_cnts[10] = findViewById(R.id.b10);
        // The font is loaded from assets once and applied to every grid cell.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = findViewById(R.id.jodiinflator);
        // Builds ten rows, one per leading digit. Each header and count cell is stored at the
        // index formed by concatenating the row and column digits and parsing them: for i = 3 and
        // column 7, "3"+"7" gives 37; for i = 0, "05" parses to 5, so row 0 covers indexes 0 to 9.
        for (int i = 0; i < 10; i++) {
            View r = inflater.inflate(R.layout.bids_row, null);
            l1[i] = r.findViewById(R.id.l1);
            l1[i].setTypeface(typeface);
            l1[i].setText("" + i);
            l2[i] = r.findViewById(R.id.l2);
            l2[i].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "0")] = r.findViewById(R.id.h0);
            jodihds[Integer.parseInt(i + "0")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "0")].setText(i + "0");
            jodihds[Integer.parseInt(i + "1")] = r.findViewById(R.id.h1);
            jodihds[Integer.parseInt(i + "1")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "1")].setText(i + "1");
            jodihds[Integer.parseInt(i + "2")] = r.findViewById(R.id.h2);
            jodihds[Integer.parseInt(i + "2")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "2")].setText(i + "2");
            jodihds[Integer.parseInt(i + "3")] = r.findViewById(R.id.h3);
            jodihds[Integer.parseInt(i + "3")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "3")].setText(i + "3");
            jodihds[Integer.parseInt(i + "4")] = r.findViewById(R.id.h4);
            jodihds[Integer.parseInt(i + "4")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "4")].setText(i + "4");
            jodihds[Integer.parseInt(i + "5")] = r.findViewById(R.id.h5);
            jodihds[Integer.parseInt(i + "5")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "5")].setText(i + "5");
            jodihds[Integer.parseInt(i + "6")] = r.findViewById(R.id.h6);
            jodihds[Integer.parseInt(i + "6")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "6")].setText(i + "6");
            jodihds[Integer.parseInt(i + "7")] = r.findViewById(R.id.h7);
            jodihds[Integer.parseInt(i + "7")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "7")].setText(i + "7");
            jodihds[Integer.parseInt(i + "8")] = r.findViewById(R.id.h8);
            jodihds[Integer.parseInt(i + "8")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "8")].setText(i + "8");
            jodihds[Integer.parseInt(i + "9")] = r.findViewById(R.id.h9);
            jodihds[Integer.parseInt(i + "9")].setTypeface(typeface);
            jodihds[Integer.parseInt(i + "9")].setText(i + "9");

            // Count cells get only the font here; fill_chart later sets them to "0" or a sum.
            jodicnts[Integer.parseInt(i + "0")] = r.findViewById(R.id.c0);
            jodicnts[Integer.parseInt(i + "0")].setTypeface(typeface);
            jodicnts[Integer.parseInt(i + "1")] = r.findViewById(R.id.c1);
            jodicnts[Integer.parseInt(i + "1")].setTypeface(typeface);
            jodicnts[Integer.parseInt(i + "2")] = r.findViewById(R.id.c2);
            jodicnts[Integer.parseInt(i + "2")].setTypeface(typeface);
            jodicnts[Integer.parseInt(i + "3")] = r.findViewById(R.id.c3);
            jodicnts[Integer.parseInt(i + "3")].setTypeface(typeface);
            jodicnts[Integer.parseInt(i + "4")] = r.findViewById(R.id.c4);
            jodicnts[Integer.parseInt(i + "4")].setTypeface(typeface);
            jodicnts[Integer.parseInt(i + "5")] = r.findViewById(R.id.c5);
            jodicnts[Integer.parseInt(i + "5")].setTypeface(typeface);
            jodicnts[Integer.parseInt(i + "6")] = r.findViewById(R.id.c6);
            jodicnts[Integer.parseInt(i + "6")].setTypeface(typeface);
            jodicnts[Integer.parseInt(i + "7")] = r.findViewById(R.id.c7);
            jodicnts[Integer.parseInt(i + "7")].setTypeface(typeface);
            jodicnts[Integer.parseInt(i + "8")] = r.findViewById(R.id.c8);
            jodicnts[Integer.parseInt(i + "8")].setTypeface(typeface);
            jodicnts[Integer.parseInt(i + "9")] = r.findViewById(R.id.c9);
            jodicnts[Integer.parseInt(i + "9")].setTypeface(typeface);
            ll.addView(r);
        }
        // Tapping the field opens a date picker that writes dd/MM/yyyy into it.
        edt(R.id.from).setOnClickListener( view -> date_dialog(edt(R.id.from),"dd/MM/yyyy"));
        // A date passed in by a previous instance takes priority, otherwise today's date is shown.
        // This runs before the watcher below is attached, so setting the text here does not
        // trigger a restart.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            edt(R.id.from).setText(extras.getString("from"));
        } else {
            edt(R.id.from).setText(genDate("dd/MM/yyyy"));
        }

        // Any edit to the date, including one made by the picker, starts a new instance carrying
        // the text as "from". That instance then fetches the bids for that date.
        edt(R.id.from).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Any exception from starting the activity is swallowed, and this screen stays
                    // as it was.
                    startActivityFade(new Intent(getApplicationContext(), HistoryPlayChart.class).putExtra("from", s.toString()));
                } catch (Exception e) {
                }
            }
        });
        // The fetch starts only after the grid exists, because the response writes into those
        // views.
        Volley_Games();
    }

    void Volley_Games() {
        // The query is the stored host plus the user ID and the date field's text passed through
        // outdate.
        String url = getShared("host") + "NewPlayChart.php?a=" + getShared("userID") + "&b=" + outdate(edt(R.id.from).getText().toString());
        StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JsonObject jsonObject = null;
                    JsonParser parser = null;
                    JsonArray array = null;

                    // The body is parsed as one JSON object holding a "History" array of bids and
                    // a "Games" array of game names. Each section has its own try, so a failure in
                    // History still lets the games and the chart load.
                    JSONObject Response = new JSONObject(new JSONTokener(response));
                    try {
                        // Removing ",null" drops null entries that follow another element before
                        // Gson parses the array text.
                        String HistoryResponse = Response.get("History").toString().replace(",null", "");
                        parser = new JsonParser();
                        JsonElement mJson = parser.parse(HistoryResponse);
                        array = mJson.getAsJsonArray();
                        // Gson's toString of a string value includes its quotes, so substring(1,
                        // length - 1) strips the first and last characters: a quoted "ab" becomes
                        // ab. The lists stay aligned by index, so element i of obj1, obj3, obj4,
                        // obj5 and obj6 describes the same bid.
                        for (int i = 0; i < array.size(); i++) {
                            jsonObject = array.get(i).getAsJsonObject();
                            obj1.add(jsonObject.get("bid_name").toString().substring(1, jsonObject.get("bid_name").toString().length() - 1));
                            obj3.add(jsonObject.get("bid_type").toString().substring(1, jsonObject.get("bid_type").toString().length() - 1));
                            obj4.add(jsonObject.get("bid_subtype").toString().substring(1, jsonObject.get("bid_subtype").toString().length() - 1));
                            obj5.add(jsonObject.get("number").toString().substring(1, jsonObject.get("number").toString().length() - 1));
                            obj6.add(jsonObject.get("amount").toString().substring(1, jsonObject.get("amount").toString().length() - 1));
                        }
                    } catch (Exception e) {
                        // A failure part-way through leaves the bids added before it in the lists.
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                    try {
                        String GamesResponse = Response.get("Games").toString();
                        parser = new JsonParser();
                        JsonElement mJson = parser.parse(GamesResponse);
                        array = mJson.getAsJsonArray();
                        // Each game name is appended to allplaces. place_to_view is set to the
                        // first game's name on every pass, so after the loop it holds the first
                        // game.
                        for (int i = 0; i < array.size(); i++) {
                            jsonObject = array.get(i).getAsJsonObject();
                            allplaces += jsonObject.get("GameName").toString().substring(1, jsonObject.get("GameName").toString().length() - 1) + ";";
                            // the first game is the one shown by default
                            jsonObject = array.get(0).getAsJsonObject();
                            place_to_view = jsonObject.get("GameName").toString().substring(1, jsonObject.get("GameName").toString().length() -1);
                        }
                        // Splitting keeps the spinner positions in the same order as the server's
                        // games array, so items[position] maps a selection back to a name.
                        final String[] items = allplaces.split(";");
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, items);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp(R.id.placename).setAdapter(arrayAdapter);
                        sp(R.id.placename).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                place_to_view = items[position];
                                // The Total label is reset before the chart is redrawn for the
                                // newly selected game.
                                tv(R.id.total_place).setText("Total");
                                fill_chart();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        });
                        // Draws the chart for the default first game right away.
                        fill_chart();
                    } catch (Exception e) {
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }

                } catch (Exception e) {
                    log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is shown; choosing a date again reloads the screen.
                sendToast("Try Again");
            }
        });
        // The request runs asynchronously, and Volley delivers onResponse and the error listener
        // on the main thread, where updating views is allowed.
        this.mRequestQueue.add(mStringRequest);
    }

    void fill_chart() {

        // Every sum and cell is cleared first because fill_chart reruns on each game change;
        // without this, totals from the previous game would carry over.
        Arrays.fill(jodi_total, 0);
        Arrays.fill(jodis_total, 0);
        Arrays.fill(harupa_total, 0);
        Arrays.fill(harupb_total, 0);

        int totalj = 0, totalh = 0;
        for(int t =0;t<100;t++){
            jodicnts[t].setText("0");
        }
        for(int t =0;t<11;t++){
            harup_a_cnts[t].setText("0");
            harup_b_cnts[t].setText("0");
        }
        for(int t =0;t<10;t++){
            l2[t].setText("0");
        }
        // Walks every stored bid by index, using obj3 for the count; only bids whose name equals
        // place_to_view are added.
        for (int i = 0; i < obj3.size(); i++) {
            String type = obj3.get(i);
            String sub_type = obj4.get(i);
            String name = obj1.get(i);
            String number = obj5.get(i);
            String amount = obj6.get(i);
            if (place_to_view.equals(name)) {
                if (type.equals("jodi")) {

                    try {
                        // The number text is used directly as the grid index, so "07" parses to 7
                        // and lands in row 0, column 7. A number that is not an integer or falls
                        // outside 0 to 99 throws, and that bid is left out of the jodi cell and
                        // totalj.
                        jodi_total[Integer.parseInt(number)] += Integer.parseInt(amount);
                        totalj += Integer.parseInt(amount);
                        jodicnts[Integer.parseInt(number)].setText(Html.fromHtml("<b><font color=#ff1100>"
                                + jodi_total[Integer.parseInt(number)]));
                    } catch (Exception e) {
                    }

                    // Row sum: the bid goes to the row whose digit the number text starts with, so
                    // "07" goes to row 0 and "42" to row 4. Only one k can match, because each k
                    // is a single digit.
                    for (int k = 0; k < 10; k++) {
                        try {
                            if (number.startsWith("" + k)) {
                                jodis_total[k] += Integer.parseInt(amount);
                                l2[k].setText(Html.fromHtml("<b>"
                                        + jodis_total[k]));
                            }
                        } catch (Exception e) {
                            // A failed parse of the amount stops the row search for this bid.
                            break;
                        }
                    }
                } else if (type.equals("harup")) {
                    // Andar bids use a single digit as index 0 to 9, and each one also adds to
                    // index 10, the row total. Example: Andar bids of 20 on 3 and 30 on 5 show 20
                    // in a3, 30 in a5 and 50 in a10.
                    if (sub_type.equals("Andar")) {
                        try {
                            harupa_total[Integer.parseInt(number)] += Integer.parseInt(amount);
                            totalh += Integer.parseInt(amount);
                            harupa_total[10] += Integer.parseInt(amount);
                            harup_a_cnts[Integer.parseInt(number)].setText(Html.fromHtml("<b><font color=#ff1100>"
                                    + harupa_total[Integer.parseInt(number)]));
                            harup_a_cnts[10].setText(Html.fromHtml("<b>"
                                    + harupa_total[10]));
                        } catch (Exception e) {
                        }
                    } else if (sub_type.equals("Bahar")) {
                        // Same sums as Andar, written to the Bahar arrays and b cells.
                        try {
                            harupb_total[Integer.parseInt(number)] += Integer.parseInt(amount);
                            totalh += Integer.parseInt(amount);
                            harupb_total[10] += Integer.parseInt(amount);
                            harup_b_cnts[Integer.parseInt(number)].setText(Html.fromHtml("<b><font color=#ff1100>"
                                    + harupb_total[Integer.parseInt(number)]));
                            harup_b_cnts[10].setText(Html.fromHtml("<b>"
                                    + harupb_total[10]));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // These are set inside the loop after each bid, so after the last pass they show the
            // final sums; tp is the jodi total plus the harup total.
            tv(R.id.tj).setText("" + totalj);
            tv(R.id.th).setText("" + totalh);
            tv(R.id.tp).setText("" + (totalj + totalh));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the usual back handling, Home is started through startActivityFade.
        startActivityFade(Home.class);
    }
}

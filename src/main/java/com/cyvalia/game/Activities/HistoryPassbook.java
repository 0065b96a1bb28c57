/*
 * Shows every passbook transaction for the signed-in user, with running balances, grouped by date
 * and filtered by a from/to range. onCreate inflates the shared passbook layout, hides the status
 * strip, wires the date pickers and the search button, and then loads once. Volley_History
 * requests passBook.php with the user id and the shared from and to fields. It reads five values
 * per entry into obj1–obj5 with getAsString and draws a passbook_row under each new date header.
 * Unlike the deposit and withdrawal screens, rows show a balance line and a shortened description
 * instead of a coloured signed amount.
 */
package com.cyvalia.game.Activities;

import android.content.Context;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.R;

public class HistoryPassbook extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        // The stub must be inflated before any passbook view lookup, including layout_status and
        // the date boxes.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_passbook);
        viewStub.inflate();

        setSelectedNav();
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        // The status strip is hidden only when the inflated layout contains it. Without the null
        // check, a layout lacking it would crash onCreate.
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.GONE);
        }

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname),tv(R.id.unumber));
        menu_entries();

        tv(R.id.top_txt2).setText("Passbook");
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);

        tv(R.id.heading).setText("All Transactions");

        edt(R.id.from).setOnClickListener(view -> date_dialog(edt(R.id.from),"dd/MM/yyyy"));
        edt(R.id.to).setOnClickListener(view -> date_dialog(edt(R.id.to),"dd/MM/yyyy"));

        findViewById(R.id.search).setOnClickListener(view -> {
            // Resetting first means a box outdate cannot convert sends an empty value. If only the
            // to box fails, from keeps its new value.
            from=to="";
            try {
                from = outdate(edt(R.id.from).getText().toString());
                to = outdate(edt(R.id.to).getText().toString());
            }catch (Exception e){ }
            Volley_History();
        });
        Volley_History();
    }

    /**
     * Empties the list, shows Loading... and queues the request. The rows are built later in the
     * listener.
     */
    void Volley_History(){
        final Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        final Typeface fontbold = Typeface.createFromAsset(getAssets(), "fontbold.ttf");
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout container = findViewById(R.id.ntcontainer);
        container.removeAllViews();
        vtv(R.id.loading).setText("Loading...");

        // a is the stored user id, and b and c are the from and to fields as last set by the
        // search button.
        String url = getShared("host") + "passBook.php?a="+getShared("userID")+"&b="+from+"&c="+to;

        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // Set before parsing and hidden only when a row is added, so this text stays
                    // for an empty reply or any failure before drawing.
                    vtv(R.id.loading).setText("No Transactions Found");
                    // each reply replaces the rows an earlier one drew
                    container.removeAllViews();
                    // replace the last two characters of the response with a closing bracket
                    String resString = response.substring(0, response.length()-2);
                    resString+="]";
                    JsonElement root = new JsonParser().parse(resString);
                    JsonArray jsonArray = root.getAsJsonArray();
                    int count = jsonArray.size();
                    clearObjs();
                    for (int i = 0; i < count; i++) {
                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        // getAsString returns string values without surrounding quotes, so no
                        // trimming is needed here. A missing key yields null, or a JSON null value
                        // throws, and either way the outer catch logs it with nothing drawn.
                        obj1.add(jsonObject.get("add_date").getAsString());
                        obj2.add(jsonObject.get("add_time").getAsString());
                        obj3.add(jsonObject.get("add_points").getAsString());
                        obj4.add(jsonObject.get("Balance").getAsString());
                        obj5.add(jsonObject.get("added_by").getAsString());
                    }

                    // prevday starts as "0", so the first entry gets a header unless its date is
                    // literally 0. After that, headers appear only where the date changes between
                    // adjacent rows.
                    String prevday = "0";
                    try {
                        // The to box takes the first entry's date and the from box the last
                        // entry's. If obj1 is empty, get(0) throws and the inner catch skips
                        // drawing.
                        edt(R.id.to).setText(indate(obj1.get(0)));
                        edt(R.id.from).setText(indate(obj1.get(count - 1)));
                        for (int i = 0; i < count; i++) {
                            if (!prevday.equals(obj1.get(i))) {
                                prevday = obj1.get(i);
                                View view_d = inflater.inflate(R.layout.datstamp, null);
                                TextView dat = view_d.findViewById(R.id.date);
                                dat.setTypeface(typeface);
                                dat.setText(Html.fromHtml(formatDate(obj1.get(i))));
                                container.addView(view_d);
                            }

                            View view = inflater.inflate(R.layout.passbook_row, null);
                            TextView cnt1 = view.findViewById(R.id.cnt1);
                            cnt1.setTypeface(typeface);

                            // Descriptions containing both Acc No and a comma are cut at the first
                            // comma, with line breaks turned into spaces. For example,
                            // Withdraw<br>Acc No 12, X becomes Withdraw Acc No 12, then the time
                            // in small text. Other descriptions keep their line breaks and get the
                            // time appended on a new line.
                            if(obj5.get(i).contains("Acc No") && obj5.get(i).contains(","))
                                cnt1.setText(Html.fromHtml(obj5.get(i).substring(0,obj5.get(i).indexOf(",")).replace("<br>"," ")+"<br></font><small>"+formatTime(obj2.get(i))));
                            else
                                cnt1.setText(Html.fromHtml(obj5.get(i) + "<br><small>"+formatTime(obj2.get(i))));

                            TextView cnt2 = view.findViewById(R.id.cnt2);
                            cnt2.setTypeface(fontbold);
                            // The amount is shown bold exactly as sent, with no sign or colour
                            // added.
                            cnt2.setText(Html.fromHtml("<b>" + obj3.get(i)));

                            TextView bal = view.findViewById(R.id.bal);
                            bal.setTypeface(typeface);
                            bal.setText(Html.fromHtml("Balance : <b>" +  obj4.get(i)));

                            container.addView(view);
                            findViewById(R.id.loading).setVisibility(View.GONE);
                        }
                    } catch (Throwable t) {
                        // Throwable is caught, so a failure stops drawing at that row and keeps
                        // the rows already added.
                        Log.e("ERROR", "LINE " + t.getStackTrace()[0] + " : " + t.getMessage());
                    }

                } catch (Exception e) {
                    log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The list was cleared before the request, so on failure only the Try Again label
                // and toast show.
                tv(R.id.loading).setText("Try Again");
                sendToast("Try Again");
            }
        });
        mRequestQueue.add(mStringRequest);
    }
    @Override
    public void onBackPressed() {
        // After the default back handling, this opens Home through startActivityFade.
        super.onBackPressed();
        startActivityFade(Home.class);
    }
}

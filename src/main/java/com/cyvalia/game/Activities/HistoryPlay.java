/*
 * Shows the current user's bid history as a passbook-style list inside the shared drawer screen.
 * onCreate inflates the passbook layout, wires the drawer, toolbar, notifications and date
 * pickers, then loads the history once; the search button reloads it for the chosen date range.
 * Volley_History sends a GET to playingHistory.php, turns the reply into a JSON array, and copies
 * each bid's fields into eight parallel lists. It then draws one row per bid and inserts a date
 * header whenever the date changes. Pressing back opens Home.
 */
package com.cyvalia.game.Activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.R;

public class HistoryPlay extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        // The stub must be inflated before any passbook view such as ntcontainer, from or to is
        // looked up, or those lookups would find nothing.
        viewStub.setLayoutResource(R.layout.activity_passbook); // Set your second layout resource
        viewStub.inflate();

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        // The status strip is hidden only when the inflated layout contains one.
        if (layoutStatus!=null) layoutStatus.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        menu_entries();
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);
        tv(R.id.heading).setText("Biddings");
        tv(R.id.top_txt2).setText("Passbook");
        findViewById(R.id.nav2).setBackgroundColor(getResources().getColor(R.color.red_50));
        edt(R.id.from).setOnClickListener((view)->date_dialog(edt(R.id.from),"dd/MM/yyyy"));
        edt(R.id.to).setOnClickListener((view)->date_dialog(edt(R.id.to),"dd/MM/yyyy"));
        // from and to are reset first, so if outdate throws on an empty or badly formed field, the
        // request goes out with blank b and c values instead of the previous range.
        findViewById(R.id.search).setOnClickListener((view)->{from = ""; to = "";
            try{
                from = outdate(edt(R.id.from).getText().toString());
                to = outdate(edt(R.id.to).getText().toString());
            } catch (Exception e) {
            }Volley_History();
        });
        // The first load uses whatever from and to already hold, before the user has picked any
        // dates.
        Volley_History();
    }

    void Volley_History () {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        Typeface fontbold = Typeface.createFromAsset(getAssets(), "fontbold.ttf");
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout con = findViewById(R.id.ntcontainer);
        // Clearing the old rows here leaves only the loading label visible while the request is in
        // flight.
        con.removeAllViews();
        vtv(R.id.loading).setText("Loading...");
        // The query sends the user id as a, the start date as b and the end date as c, appended as
        // they stand.
        final String URL = getShared("host") +"playingHistory.php?a="+
                getShared("userID")+"&b="+ from+"&c="+to;
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    vtv(R.id.loading).setText("No Bids Found");
                    // each reply replaces the rows an earlier one drew
                    con.removeAllViews();
                    // Replace the last two characters with a closing bracket to get a valid JSON array
                    response = response.substring(0,response.length()-2) + "]";
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(response);
                    JsonArray array = element.getAsJsonArray();
                    int count = array.size();
                    String prevday = "";
                    // The shared lists are emptied before refilling, so index i in obj1 through
                    // obj8 always refers to the same bid.
                    clearObjs();
                    for(int i=0;i<count;i++) {
                        JsonObject jsonObject = array.get(i).getAsJsonObject();
                        // toString on a JSON string value includes its surrounding quotes, and
                        // substring(1, length-1) removes them, so "Main" becomes Main.
                        obj1.add(jsonObject.get("bid_name").toString().substring(1,jsonObject.get("bid_name").toString().length()-1));
                        obj2.add(jsonObject.get("bid_date").toString().substring(1,jsonObject.get("bid_date").toString().length()-1));
                        obj3.add(jsonObject.get("bid_type").toString().substring(1,jsonObject.get("bid_type").toString().length()-1));
                        obj4.add(jsonObject.get("bid_subtype").toString().substring(1,jsonObject.get("bid_subtype").toString().length()-1));
                        obj5.add(jsonObject.get("number").toString().substring(1,jsonObject.get("number").toString().length()-1));
                        obj6.add(jsonObject.get("amount").toString().substring(1,jsonObject.get("amount").toString().length()-1));
                        obj7.add(jsonObject.get("total").toString().substring(1,jsonObject.get("total").toString().length()-1));
                        obj8.add(jsonObject.get("bid_time").toString().substring(1,jsonObject.get("bid_time").toString().length()-1));
                    }
                    try {
                        // The date fields are filled from the first and last entries. With zero
                        // bids, obj2.get(0) throws and is caught below, so the label keeps showing
                        // "No Bids Found" and no rows are drawn.
                        edt(R.id.to).setText(indate(obj2.get(0)));
                        edt(R.id.from).setText(indate(obj2.get(count-1)));
                        for(int i=0;i<count;i++) {
                            // A header is added only when bid_date differs from the previous row,
                            // so headers group consecutive rows. For example, dates A, A, B give
                            // header A, two rows, header B, one row.
                            if(!prevday.equals(obj2.get(i))) {
                                prevday = obj2.get(i);
                                View dateView = li.inflate(R.layout.datstamp, null);
                                TextView dat = dateView.findViewById(R.id.date);
                                dat.setTypeface(typeface);
                                dat.setText(Html.fromHtml(formatDate(obj2.get(i))));
                                con.addView(dateView);
                            }
                            View rowView = li.inflate(R.layout.row, null);
                            TextView cnt1 = rowView.findViewById(R.id.cnt1);
                            cnt1.setTypeface(typeface);
                            TextView cnt2 = rowView.findViewById(R.id.cnt2);
                            cnt2.setTypeface(typeface);
                            TextView cnt3 = rowView.findViewById(R.id.cnt3);
                            cnt3.setTypeface(fontbold);
                            ((ImageView)rowView.findViewById(R.id.icon)).setImageResource(R.drawable.bid);
                            rowView.findViewById(R.id.icon).setBackgroundColor(Color.parseColor("#FFEBEE"));
                            cnt1.setText(Html.fromHtml("Bid on "+obj1.get(i)+", Num - " +obj5.get(i)));
                            cnt2.setText(Html.fromHtml(obj3.get(i)+" "+obj4.get(i)+", "+
                                    formatTime(obj8.get(i))));
                            // The bid amount is shown in red with a leading minus sign, as a
                            // debit.
                            cnt3.setText(Html.fromHtml("<font color=#ff1100>" +
                                    "-"+obj6.get(i)));
                            con.addView(rowView);
                            // The loading label is hidden as soon as the first row is added; later
                            // iterations repeat this without effect.
                            findViewById(R.id.loading).setVisibility(View.GONE);
                        }
                    } catch (Throwable t) {
                        // A failure while drawing is only logged. Rows added before the failure
                        // stay on screen.
                        Log.e("ERROR", "LINE "+t.getStackTrace()[0] + " : " + t.getMessage());
                    }
                } catch (Exception e) {
                    log("VOLLEY_ERROR", "Error :LINE "+e.getStackTrace()[0] + " : "+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error, the label and a toast both ask the user to try
                // again. The container was already cleared, so it stays empty.
                tv(R.id.loading).setText("Try Again");
                sendToast("Try Again");
            }
        });
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling runs, Home is started with a fade transition.
        startActivityFade(Home.class);
    }
}

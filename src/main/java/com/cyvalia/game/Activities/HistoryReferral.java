/*
 * Shows the referral history for the stored userID as a list grouped by date, inside the drawer
 * screen that MainActivity supplies. onCreate builds the screen, wires the two date fields and the
 * search button, and starts the first fetch. Each fetch sends the from/to range to
 * referralHistory.php, copies the reply into the inherited obj1–obj5 lists, then draws a date
 * header whenever the date changes, followed by one row per referral. The inherited from and to
 * fields carry the range from the search handler to Volley_History, so they must be set before the
 * fetch is queued.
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
import android.view.ViewStub;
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

public class HistoryReferral extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);

        // The stub must get its layout before inflate(), and a ViewStub can be inflated only once,
        // so this runs a single time per onCreate.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_passbook);
        viewStub.inflate();

        // findViewById returns null when the inflated layout lacks this view, hence the check
        // before hiding it.
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.GONE);
        }
        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));

        setUserData(tv(R.id.uname),tv(R.id.unumber));
        menu_entries();

        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.heading).setText("Referrals");
        tv(R.id.top_txt2).setText("Referral History");
        // Both fields open a picker using dd/MM/yyyy; that text is what outdate receives when
        // search is tapped.
        edt(R.id.from).setOnClickListener(view -> date_dialog(edt(R.id.from),"dd/MM/yyyy"));
        edt(R.id.to).setOnClickListener(view -> date_dialog(edt(R.id.to),"dd/MM/yyyy"));
        findViewById(R.id.search).setOnClickListener(view -> {
            // Resetting first decides what a failed conversion sends: if the from text throws,
            // both stay empty; if only the to text throws, from keeps its converted value and to
            // stays empty.
            from = "";
            to = "";
            try{
                from = outdate(edt(R.id.from).getText().toString());
                to = outdate(edt(R.id.to).getText().toString());
            }catch (Exception ignored){}
            Volley_History();
        });
        // The first load uses whatever from and to already hold, before any search.
        Volley_History();
    }

    /**
     * Clears the list, shows a loading note and queues one GET; rows are drawn later in the
     * response callback, so this returns before any exist.
     */
    void Volley_History()
    {
        // Both typefaces are loaded again from assets on every fetch.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        Typeface fontbold = Typeface.createFromAsset(getAssets(), "fontbold.ttf");

        LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = findViewById(R.id.ntcontainer);
        // Old rows go at once, so stale results never sit under the loading note while the reply
        // is pending.
        container.removeAllViews();
        vtv(R.id.loading).setText("Loading...");

        // The user id and range go in as raw query values a, b and c; an empty from or to yields
        // an empty parameter.
        String url = getShared("host") + "referralHistory.php?a="+getShared("userID")+"&b="+from+"&c="+to;
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    // This text stays visible only if no row is drawn, because the row loop hides
                    // the loading view.
                    vtv(R.id.loading).setText("No Referrals Found");
                    // each reply replaces the rows an earlier one drew
                    container.removeAllViews();
                    // the response ends with a trailing separator; replace it to close the JSON array
                    String resString = response;
                    // Exactly two characters are cut, whatever they are; a body shorter than two
                    // makes substring throw, and the outer catch logs it.
                    resString = resString.substring(0,resString.length()-2);
                    resString = resString+"]";

                    // Malformed text, or a root that is not an array, throws here and ends the
                    // handler through the outer catch with nothing drawn.
                    JsonElement root = new JsonParser().parse(resString);
                    JsonArray  jsonArray = root.getAsJsonArray();
                    int count = jsonArray.size();
                    String prevday = "";

                    // clearObjs runs before the lists are appended to, so index i in obj1–obj5
                    // refers to the same array entry.
                    clearObjs();
                    for (int i = 0; i < count; i++) {
                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        // toString gives the JSON text, so a string value keeps its quotes and
                        // substring(1, length-1) strips them: "abc" has length 5 and becomes abc.
                        // A missing key makes get return null, and the call throws.
                        obj1.add(jsonObject.get("add_date").toString().substring(1,jsonObject.get("add_date").toString().length()-1));
                        obj2.add(jsonObject.get("add_time").toString().substring(1,jsonObject.get("add_time").toString().length()-1));
                        obj3.add(jsonObject.get("username").toString().substring(1,jsonObject.get("username").toString().length()-1));
                        obj4.add(jsonObject.get("referral").toString().substring(1,jsonObject.get("referral").toString().length()-1));
                        obj5.add(jsonObject.get("status").toString().substring(1,jsonObject.get("status").toString().length()-1));
                    }

                    try{
                        // Index 0 fills To and the last index fills From, matching a reply that
                        // lists the newest entry first; with no entries get(0) throws, the inner
                        // catch logs it and no rows are drawn.
                        edt(R.id.to).setText(indate(obj1.get(0)));
                        edt(R.id.from).setText(indate(obj1.get(count-1)));

                        for(int i = 0;i<count;i++) {
                            // prevday starts empty, so the first row always gets a header; for
                            // dates A, A, B the output is header A, row, row, header B, row.
                            if(!prevday.equals(obj1.get(i))) {
                                prevday = obj1.get(i);
                                View view = inflater.inflate(R.layout.datstamp, null);
                                TextView dat = view.findViewById(R.id.date);
                                dat.setTypeface(typeface);
                                dat.setText(Html.fromHtml(formatDate(obj1.get(i))));
                                container.addView(view);
                            }
                            View view = inflater.inflate(R.layout.row, null);
                            TextView cnt1 =  view.findViewById(R.id.cnt1);
                            cnt1.setTypeface(typeface);
                            TextView cnt2 =  view.findViewById(R.id.cnt2);
                            cnt2.setTypeface(typeface);
                            TextView cnt3 =  view.findViewById(R.id.cnt3);
                            cnt3.setTypeface(fontbold);
                            ImageView icon = view.findViewById(R.id.icon);
                            icon.setImageResource(R.drawable.addperson1);

                            cnt1.setText(Html.fromHtml(obj3.get(i) + " Joined using your code."));
                            cnt2.setText(Html.fromHtml(formatTime(obj2.get(i))));
                            // The referral amount is shown in green with a leading plus sign.
                            cnt3.setText(Html.fromHtml("<font color=#008000>" + "+" + obj4.get(i)));
                            container.addView(view);

                            // Runs for every row, but only the first call changes anything.
                            findViewById(R.id.loading).setVisibility(View.GONE);
                        }
                    }catch (Exception e){Log.e("ERROR",e.getMessage());}

                }catch (Exception e){log("VOLLEY_ERROR","Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error is shown; searching again sends the request again.
                tv(R.id.loading).setText("Try Again");
                sendToast("Try Again");
            }
        });
        // Volley performs the request off the main thread and delivers both callbacks on it, so
        // the view changes inside them happen on the UI thread.
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, Home is opened through startActivityFade.
        startActivityFade(Home.class);
    }
}

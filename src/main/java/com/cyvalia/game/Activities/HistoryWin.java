/*
 * Lists the stored user's winnings as passbook rows grouped by win date, inside the drawer screen
 * inherited from MainActivity. onCreate sets up the screen, highlights nav2, wires the date
 * pickers and search, and starts a first fetch. Volley_History requests winHistory.php for the
 * from/to range, fills obj1–obj8 from each JSON entry, then adds a date header whenever win_date
 * changes, followed by a row showing bid, number, stake and winnings. The search handler must set
 * the inherited from and to before calling Volley_History, which reads them when building the URL.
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

public class HistoryWin extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        // setLayoutResource has to precede inflate(), and the stub can be inflated only once per
        // created screen.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_passbook);
        viewStub.inflate();

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));

        setUserData(tv(R.id.uname),tv(R.id.unumber));
        menu_entries();
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.heading).setText("Winnings");
        tv(R.id.top_txt2).setText("Passbook");
        // Marks nav2 with the red_50 background as the selected entry on this screen.
        findViewById(R.id.nav2).setBackgroundColor(getResources().getColor(R.color.red_50));


        edt(R.id.from).setOnClickListener(view -> date_dialog(edt(R.id.from),"dd/MM/yyyy"));
        edt(R.id.to).setOnClickListener(view -> date_dialog(edt(R.id.to),"dd/MM/yyyy"));
        findViewById(R.id.search).setOnClickListener(view -> {
            // Both are cleared first: if the from text fails to convert, both are sent empty; if
            // only the to text fails, from is sent converted and to empty.
            from = "";
            to = "";
            try{
                from = outdate(edt(R.id.from).getText().toString());
                to = outdate(edt(R.id.to).getText().toString());
            }catch (Exception ignored){}
            Volley_History();
        });
        // Loads with the current from and to before any search is made.
        Volley_History();
    }

    /**
     * Empties the list, shows a loading note and queues one GET; all drawing happens later in the
     * response callback.
     */
    void Volley_History()
    {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        Typeface fontbold = Typeface.createFromAsset(getAssets(), "fontbold.ttf");

        LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = findViewById(R.id.ntcontainer);
        container.removeAllViews();
        vtv(R.id.loading).setText("Loading...");

        // a carries the user id, b and c the range, appended as they are; an empty bound becomes
        // an empty parameter.
        String url = getShared("host") + "winHistory.php?a="+getShared("userID")+"&b="+from+"&c="+to;
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    // Remains on screen only when no row is drawn, since drawing a row hides the
                    // loading view.
                    vtv(R.id.loading).setText("No Winnings Found");
                    // each reply replaces the rows an earlier one drew
                    container.removeAllViews();
                    // the response ends with a trailing separator; replace it to close the JSON array
                    String resString = response;
                    // Two characters are always removed; a reply shorter than that throws and is
                    // logged by the outer catch.
                    resString = resString.substring(0,resString.length()-2);
                    resString = resString+"]";

                    JsonElement root = new JsonParser().parse(resString);
                    // A root that is not an array throws, so nothing is drawn and the outer catch
                    // logs the first stack frame.
                    JsonArray  jsonArray = root.getAsJsonArray();
                    int count = jsonArray.size();
                    String prevday = "";

                    // clearObjs is called before the appends, keeping index i aligned across
                    // obj1–obj8 with entry i of the array.
                    clearObjs();
                    for (int i = 0; i < count; i++) {
                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        // Each value's JSON text is quoted, so cutting the first and last
                        // character leaves its content: "Star" (length 6) becomes Star. An absent
                        // key gives null from get and throws.
                        obj1.add(jsonObject.get("bid_name").toString().substring(1,jsonObject.get("bid_name").toString().length()-1));
                        obj2.add(jsonObject.get("win_date").toString().substring(1,jsonObject.get("win_date").toString().length()-1));
                        obj3.add(jsonObject.get("win_type").toString().substring(1,jsonObject.get("win_type").toString().length()-1));
                        obj4.add(jsonObject.get("bid_subtype").toString().substring(1,jsonObject.get("bid_subtype").toString().length()-1));
                        obj5.add(jsonObject.get("bid_number").toString().substring(1,jsonObject.get("bid_number").toString().length()-1));
                        obj6.add(jsonObject.get("bid_amount").toString().substring(1,jsonObject.get("bid_amount").toString().length()-1));
                        obj7.add(jsonObject.get("win_amount").toString().substring(1,jsonObject.get("win_amount").toString().length()-1));
                        obj8.add(jsonObject.get("win_time").toString().substring(1,jsonObject.get("win_time").toString().length()-1));
                    }

                    try{
                        // The range fields are refilled from win_date: the first entry's date goes
                        // to To and the last entry's to From. An empty array makes get(0) throw,
                        // so the inner catch logs it and the list stays empty.
                        edt(R.id.to).setText(indate(obj2.get(0)));
                        edt(R.id.from).setText(indate(obj2.get(count-1)));

                        for(int i = 0;i<count;i++) {
                            // A header is added only when win_date differs from the previous
                            // row's; prevday starts empty, so the first row always gets one.
                            if(!prevday.equals(obj2.get(i))) {
                                prevday = obj2.get(i);
                                View view = inflater.inflate(R.layout.datstamp, null);
                                TextView dat = view.findViewById(R.id.date);
                                dat.setTypeface(typeface);
                                dat.setText(Html.fromHtml(formatDate(obj2.get(i))));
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
                            icon.setImageResource(R.drawable.trophy);

                            // With bid name Star, number 7 and bid amount 10, this reads "Star,
                            // Num - 7, Bid - ₹10", using the Indian rupee sign.
                            cnt1.setText(Html.fromHtml(obj1.get(i) + ", Num - " + obj5.get(i) + ", Bid - " + "\u20B9" + obj6.get(i)));
                            cnt2.setText(Html.fromHtml(formatTime(obj8.get(i))));
                            // The win amount is shown in green with a plus sign in front.
                            cnt3.setText(Html.fromHtml("<font color=#008000>" + "+" + obj7.get(i)));
                            container.addView(view);

                            // Called for every row, though only the first call hides anything.
                            findViewById(R.id.loading).setVisibility(View.GONE);
                        }
                    }catch (Throwable e){ Log.e("ERROR","LINE " + e.getStackTrace()[0] + " : " + e.getMessage());}
                }catch (Exception e){log("VOLLEY_ERROR","Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is shown; searching again sends the request again.
                tv(R.id.loading).setText("Try Again");
                sendToast("Try Again");
            }
        });
        // Queued asynchronously; Volley runs both callbacks on the main thread once the reply or
        // error arrives.
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Home is started through startActivityFade after the default back handling runs.
        startActivityFade(Home.class);
    }
}

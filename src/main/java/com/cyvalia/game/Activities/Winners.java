/*
 * Lists recent winners fetched from the server. onCreate inflates the winners layout into the
 * shared drawer screen, highlights its menu entry and calls Volley_History. That method sends a
 * GET request and turns each JSON object in the reply into one row of username, game name and
 * time. A status label shows loading, empty, parse-error and network-error states.
 */
package com.cyvalia.game.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.R;

public class Winners extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_winners);
        viewStub.inflate();

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) layoutStatus.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> {
            dl(R.id.drawer_layout).openDrawer(GravityCompat.START);
        });
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        // Highlights the winners entry in the navigation menu to mark the current screen.
        findViewById(R.id.nav4).setBackgroundColor(getResources().getColor(R.color.red_50));

        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);

        tv(R.id.top_txt2).setText("Winners");
        Volley_History();
    }

    void Volley_History() {

        tv(R.id.loading).setText("Loading...");

        String url = getShared("host") + "winners.php";

        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,

                response -> {

                    try {

                        // The reply must be a top-level JSON array; anything else throws and shows
                        // "No Winners".
                        JsonArray jsonArray = JsonParser.parseString(response).getAsJsonArray();
                        if (jsonArray.size() == 0) {
                            tv(R.id.loading).setText("No Winner Found");
                            tv(R.id.loading).setVisibility(View.VISIBLE);
                            return;
                        }

                        // The font is loaded once per response and shared by all rows.
                        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");

                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout container = findViewById(R.id.ntcontainer);
                        // Cleared first so calling Volley_History again replaces the rows and does
                        // not duplicate them.
                        container.removeAllViews();

                        for (int i = 0; i < jsonArray.size(); i++) {

                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                            // Each object needs username, GameName and time as strings; a missing
                            // key throws and stops the loop, so only earlier rows stay shown.
                            String username = jsonObject.get("username").getAsString();
                            String gameName = jsonObject.get("GameName").getAsString();
                            String time = jsonObject.get("time").getAsString();

                            View view = inflater.inflate(R.layout.linear_row2, null);

                            TextView cnt1 = view.findViewById(R.id.cnt1);
                            TextView cnt2 = view.findViewById(R.id.cnt2);
                            TextView cnt3 = view.findViewById(R.id.cnt3);
                            TextView cnt4 = view.findViewById(R.id.cnt4);

                            cnt1.setTypeface(typeface);
                            cnt2.setTypeface(typeface);
                            cnt3.setTypeface(typeface);
                            // The shared row layout has four columns; the fourth is hidden because
                            // this list needs only three.
                            cnt4.setVisibility(View.GONE);

                            cnt1.setText(username);
                            cnt2.setText(gameName);
                            cnt3.setText(time);

                            container.addView(view);
                        }

                        // Hidden only after every row is added, so a failure part-way leaves the
                        // label visible.
                        tv(R.id.loading).setVisibility(View.GONE);

                    } catch (Exception e) {
                        // Logs the top stack frame to point at where parsing failed.
                        Log.e("WINNER_ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                        tv(R.id.loading).setText("No Winners");
                    }
                },

                // Error handler
                error -> {
                    Log.e("VOLLEY_ERROR", error.toString());
                    tv(R.id.loading).setText("API Error");
                });
        queue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        startActivityFade(Home.class);
    }
}

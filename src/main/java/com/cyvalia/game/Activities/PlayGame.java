/*
 * Shows the game list screen inside the drawer layout, unless it is a month-end holiday. onCreate
 * inflates the play-game content, fills the toolbar, and then either shows a holiday notice or
 * calls Volley_Games. Volley_Games fetches the list over HTTP and parses it into the obj1–obj8
 * lists. It then inflates one row per game, using playLabel on the start, end and current HHmm
 * times to decide whether the row opens PlayChoice or only shows a toast. The request is skipped
 * only when isLastDayOfMonth and isMonthEndHolidayStarted are both true.
 */
package com.cyvalia.game.Activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PlayGame extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_drawer_menu);
        // The stub must get its layout resource before inflate, or the play-game views looked up
        // below would not exist.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_game);
        viewStub.inflate();

        // The status strip is hidden only when the inflated layout contains it, hence the null
        // check.
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) layoutStatus.setVisibility(View.GONE);
        
        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        tv(R.id.top_txt2).setText("Play Game");
        
        Animation animSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_down);
        animSlideDown.setDuration(1000);
        findViewById(R.id.animateTxt).startAnimation(animSlideDown);
        
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);
        setToolbarBalance(R.id.bal);

        // When both checks are true, no network request is sent, so the loading view keeps the
        // holiday text and no rows are built.
        if (isLastDayOfMonth() && isMonthEndHolidayStarted()) {
            TextView loading = findViewById(R.id.loading);
            loading.setText("Today Is Holiday");
            loading.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            loading.setTypeface(null, android.graphics.Typeface.BOLD);
            loading.setVisibility(View.VISIBLE);
        } else {
            Volley_Games();
        }
    }
void Volley_Games(){
    String url = getShared("host") + "PlaGame.php";
    StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, response -> {
        try {
            tv(R.id.loading).setText("Today Is Holiday");
            String resString = response;
            // The last two characters of the body are dropped and "]" is appended before parsing.
            // The server text must therefore end with two characters that a closing bracket can
            // replace to form a JSON array.
            resString = resString.substring(0, resString.length() - 2);
            JsonElement root = new JsonParser().parse(resString + "]");

            JsonArray jsonArray = root.getAsJsonArray();
            int count = jsonArray.size();

            // Every object must carry all eight keys as values readable as strings; a missing key
            // throws and lands in the outer catch, so no row is shown.
            for (int i = 0; i < count; i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                obj1.add(jsonObject.get("gameid").getAsString());
                obj2.add(jsonObject.get("PlayStartTime").getAsString());
                obj3.add(jsonObject.get("PlayEndTime").getAsString());
                obj4.add(jsonObject.get("resultTime").getAsString());
                obj5.add(jsonObject.get("GameName").getAsString());
                obj6.add(jsonObject.get("time").getAsString());
                obj7.add(jsonObject.get("online").getAsString());
                obj8.add(jsonObject.get("bids").getAsString());
            }


            Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
            Typeface fontbold = Typeface.createFromAsset(getAssets(), "fontbold.ttf");
            // The rows are inflated without a parent, so each row's own layout params come from
            // the gamelists layout only when added to the container.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = findViewById(R.id.ntcontainer);
            try{
                final View[] childViews = new View[count];
                for(int i=0;i<count;i++){
                    childViews[i] = inflater.inflate(R.layout.gamelists, null);
                    TextView gamename   = childViews[i].findViewById(R.id.gamename);
                    gamename.setTypeface(fontbold);
                    TextView gametime1  = childViews[i].findViewById(R.id.gametime1);
                    gametime1.setTypeface(typeface);
                    TextView gametime2  = childViews[i].findViewById(R.id.gametime2);
                    gametime2.setTypeface(typeface);
                    TextView play       = childViews[i].findViewById(R.id.play);

                    play.setTypeface(fontbold);

                    gamename.setText(Html.fromHtml(obj5.get(i)));
                    gametime1.setText(Html.fromHtml(formatTime(obj2.get(i))));
                    gametime2.setText(Html.fromHtml(formatTime(obj3.get(i))));
                    play.setText(Html.fromHtml(playLabel(obj2.get(i),obj3.get(i),obj6.get(i))));
                    // A lambda cannot capture the changing loop variable, so this copy fixes the
                    // index each click handler reads from the lists.
                    final int finalI = i;
                    // The label text decides whether the row opens PlayChoice. Changing the "PLAY
                    // GAME" string in playLabel would disable every row.
                    if(playLabel(obj2.get(i),obj3.get(i),obj6.get(i)).equals("PLAY GAME")) {
                        play.setBackgroundResource(R.drawable.royal_login_button);
                        play.setTextColor(getResources().getColor(R.color.Black));
                        play.setOnClickListener(v -> {
                            try {
                                // The selected row's id, times and name go into shared storage
                                // before starting PlayChoice, with Anim set to "true".
                                putShared("gameid", obj1.get(finalI));
                                putShared("PlayStartTime", obj2.get(finalI));
                                putShared("PlayEndTime", obj3.get(finalI));
                                putShared("gamename", obj5.get(finalI));
                                putShared("Anim", "true");
                                startActivityFade(PlayChoice.class);
                            }catch(Exception e) {
                                Toast.makeText(getApplicationContext(),"Transport Error : "+e.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        GradientDrawable timeoutBackground = new GradientDrawable();
                        timeoutBackground.setShape(GradientDrawable.RECTANGLE);
                        timeoutBackground.setColor(Color.RED);
                        // This sets a 32dp corner radius converted to pixels; at density 2.0 this
                        // gives 64 px.
                        timeoutBackground.setCornerRadius(getResources().getDisplayMetrics().density * 32.0F);
                        play.setBackground(timeoutBackground);
                        play.setTextColor(getResources().getColor(R.color.White));
                        // A timed-out row stays clickable but only tells the user its formatted
                        // start time.
                        play.setOnClickListener(view -> sendToast("Please come back at "+formatTime(obj2.get(finalI))));
                    }
                    container.addView(childViews[i]);

                    // Loading is hidden as soon as any row is added; with an empty array, no row
                    // is added and the loading view stays visible.
                    findViewById(R.id.loading).setVisibility(View.GONE);
                }
            } catch(Exception e){
                // An exception while building rows stops the loop, but rows already added to the
                // container remain on screen.
                Log.e("ERROR", "LINE "+e.getStackTrace()[0]+" : "+e.getMessage());
            }
        } catch(Exception e){
            // Parsing or key errors end up here and are only logged, leaving the screen without
            // rows.
            log("VOLLEY_ERROR","Error :" +"LINE "+e.getStackTrace()[0]+" : "+ e.getMessage());
        }
    }, error -> sendToast("Try Again"));
    mRequestQueue.add(mStringRequest);
}

    /**
     * Returns "PLAY GAME" or "TIME OUT". startTime and endTime must start "HH?mm", and time must
     * already be an HHmm integer string. "09:30:00" becomes 930 and "23:05" becomes 2305.
     */
    public String playLabel(String startTime,String endTime,String time){
        // The hour and minute digits are joined and the separator at index 2 is skipped. For
        // example, "22:00" gives 2200 and "02:00" gives 200.
        int dbstarttime = Integer.parseInt(startTime.substring(0,2)+startTime.substring(3,5));
        int dbendtime = Integer.parseInt(endTime.substring(0,2)+endTime.substring(3,5));
        int curtime = Integer.parseInt(time);
        // A start later than the end means the window crosses midnight. With start 2200, end 200
        // and time 2330, the first condition holds and the label is PLAY GAME. With time 1200,
        // neither condition holds and the label is TIME OUT.
        if(dbstarttime > dbendtime){
            if(curtime >= dbstarttime || curtime < dbendtime){
                return "PLAY GAME";
            }
        } else if(curtime >= dbstarttime && curtime < dbendtime){
            return "PLAY GAME";
        }
        return "TIME OUT";
    }

    /**
     * Check if today is the last day of the current month
     * Used to determine if MonthEndHoliday time check should be applied
     *
     * @return true if today is the last day of the month, false otherwise
     */
    private boolean isLastDayOfMonth() {
        // getActualMaximum follows the month's real length, so in February it returns 28 or 29
        // depending on the year.
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return currentDay == lastDay;
    }

    /**
     * Check current time with MonthEndHoliday time from SharedPreferences
     * If current time >= MonthEndHoliday time, return true (games should be disabled)
     * If current time < MonthEndHoliday time, return false (games can be played)
     *
     * @return true if games should be disabled, false if games can be played
     */
    private boolean isMonthEndHolidayStarted() {
        try {
            // Get MonthEndHoliday time from SharedPreferences (format: HH:mm:ss)
            String monthEndHolidayTime = getShared("monthEndHoliday");
            
            if (monthEndHolidayTime == null || monthEndHolidayTime.trim().isEmpty()) {
                // If no month end holiday time is set, allow game access
                return false;
            }

            // Parse the month end holiday time (HH:mm:ss)
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            // Non-lenient parsing rejects out-of-range fields such as "25:00:00", which throws and
            // is treated by the catch as no holiday.
            sdf.setLenient(false); // Strict mode for better validation
            
            // Get current time
            Date currentTime = sdf.parse(sdf.format(new Date()));
            Date holidayStart = sdf.parse(monthEndHolidayTime.trim());
            
            // If current time is equal to or after holiday start time, return true (disable games)
            // Otherwise return false (allow games)
            return !currentTime.before(holidayStart);
            
        } catch (Exception e) {
            // If parsing fails, allow game access
            return false;
        }
    }

    @Override
    public void onBackPressed(){
        // Back always opens Home with the fade transition instead of the default back behaviour.
        startActivityFade(Home.class);
    }
}

/*
 * Collects stake amounts for the hundred two-digit numbers 00 to 99 of the game held in shared
 * storage, keeps a running total, and submits them as one bid request. onCreate builds the input
 * grid, starts a one-second ticker for the total, balance, countdown and delete button, wires the
 * buttons, and finally loads the user's existing bids into a checkbox list. The e array is the
 * shared store for getdata, the paste parser, autofill and clearing, while to_delete gathers ids
 * for the delete dialogs. PlaceBids sends the bids from a worker thread and returns to PlayChoice
 * on success.
 */
package com.cyvalia.game.Activities;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Uses helpers such as getShared, tv, sendToast, the obj lists and the request queue without
 * declaring them here, so they come from MainActivity or its ancestors; the screen is the drawer
 * shell with the jodi layout inflated into it.
 */
public class PlayJodi extends MainActivity {
    /**
     * One input per two-digit number, indexed so that e[n] holds the stake for number n; the grid
     * loop in onCreate fills all 100 slots and every later reader assumes that.
     */
    EditText[] e = new EditText[100];
    /**
     * Bid ids picked for bulk deletion, kept in step with the row checkboxes and the select-all
     * box; its size drives the visibility of the delete button.
     */
    List<String> to_delete = new ArrayList<String>();
    /**
     * Row checkboxes for the loaded bids, allocated to the response size in Volley_MYBIDS so that
     * index x matches the bid built from array entry x.
     */
    CheckBox[] chks;
    /**
     * Size of the most recently parsed response array, written by both Volley_MYBIDS and
     * Volley_AutoFill.
     */
    int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);

        // The drawer shell holds a stub that is swapped for the jodi layout here; the findViewById
        // calls below need this inflate to have run first.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_jodi);
        viewStub.inflate();

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.GONE);
        }
        // The top icon opens the navigation drawer from the start edge.
        findViewById(R.id.top_ic).setOnClickListener(v -> {
            DrawerLayout drawer = dl(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
        });
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        NotifyUser(R.id.bell1, R.id.bell2);
        setToolbarBalance(R.id.bal);
        tv(R.id.top_txt2).setText("Play Game");
        tv(R.id.gamename).setText(getShared("gamename") + " - ");

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_up);
        animation.setDuration(1000);
        findViewById(R.id.animateTxt).startAnimation(animation);


        // Each include_jodi row carries five label and input pairs, so 20 rows give the 100 inputs
        // for numbers 00 to 99.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        LayoutInflater layoutInflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout myLayout = findViewById(R.id.jodiinflator);

        View[] childView = new View[20];

        // x runs across the whole grid while y counts rows; x is read for each label before the
        // post-increment stores the input, so row 3 labels and fills slots 15 to 19.
        for (int x = 0, y = 0; y < childView.length; y++) {

            childView[y] = layoutInflate.inflate(R.layout.include_jodi, null);
            ((TextView) childView[y].findViewById(R.id.t0)).setText(twoDigits(x + ""));
            ((TextView) childView[y].findViewById(R.id.t0)).setTypeface(typeface);
            e[x++] = childView[y].findViewById(R.id.e0);
            ((TextView) childView[y].findViewById(R.id.t1)).setText(twoDigits(x + ""));
            ((TextView) childView[y].findViewById(R.id.t1)).setTypeface(typeface);
            e[x++] = childView[y].findViewById(R.id.e1);
            ((TextView) childView[y].findViewById(R.id.t2)).setText(twoDigits(x + ""));
            ((TextView) childView[y].findViewById(R.id.t2)).setTypeface(typeface);
            e[x++] = childView[y].findViewById(R.id.e2);
            ((TextView) childView[y].findViewById(R.id.t3)).setText(twoDigits(x + ""));
            ((TextView) childView[y].findViewById(R.id.t3)).setTypeface(typeface);
            e[x++] = childView[y].findViewById(R.id.e3);
            ((TextView) childView[y].findViewById(R.id.t4)).setText(twoDigits(x + ""));
            ((TextView) childView[y].findViewById(R.id.t4)).setTypeface(typeface);
            e[x++] = childView[y].findViewById(R.id.e4);

            myLayout.addView(childView[y]);
        }

        //Auto Refresh - Countdown State
        Handler handler = new Handler();
        // First run comes after 1 ms, then it reposts itself every second until the activity is
        // destroyed; posting the next tick first keeps the loop going even if a later step of this
        // run throws.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!isDestroyed()) handler.postDelayed(this, 1000);
                // Sums every non-empty, non-negative entry; split indices still match field
                // numbers because split drops only trailing empty strings.
                String[] splits = getdata().split(";");
                int total = 0;
                for (int x = 0; x < splits.length; x++) {
                    if (!splits[x].isEmpty()) {
                        if (Integer.parseInt(splits[x]) >= 0) {

                            total = total + Integer.parseInt(splits[x]);
                        }
                    }
                }
                tv(R.id.total).setText(total + "");
                setToolbarBalance(R.id.bal);
                delete_checker();
                try {
                    // Both times are parsed with the same HH:mm:ss pattern, so each lands on the
                    // same reference day and the difference reflects time of day only.
                    String timeString = MainActivity.getShared("PlayEndTime");

                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

                    Date endTime = sdf.parse(timeString);

                    // Formatting and re-parsing the current time strips today's date, which is
                    // what lets it be subtracted from the parsed end time.
                    Date currentTime = sdf.parse(sdf.format(new Date()));

                    long difference = endTime.getTime() - currentTime.getTime();
                    // Once the end time has passed the display holds at 00:00:00 instead of going
                    // negative.
                    if (difference < 0) {
                        difference = 0;
                    }

                    // Example: end 14:30:00 and now 13:15:20 give 4480000 ms, so 4480 s, 1 hour,
                    // 880 s left over for 14 minutes and 40 seconds, shown as 01:14:40.
                    long seconds = difference / 1000;
                    long hours = seconds / 3600;
                    long minutes = (seconds % 3600) / 60;
                    long remainingSeconds = seconds % 60;
                    String formattedTime = String.format("Remaining Time : %02d:%02d:%02d", hours, minutes, remainingSeconds);
                    tv(R.id.remaining_time).setText(formattedTime);
                }catch (Exception r){

                }
                // Checked only while this window has focus, so a dialog on top holds off the jump;
                // the third semicolon-separated field of getCountdown's result marks the session
                // as ended and sends the user to PlayGame, and a shorter result throws and is
                // swallowed.
                if(hasWindowFocus()) {
                    try {
                        String countdown = getCountdown(getShared("PlayStartTime"), getShared("PlayEndTime"));
                        if(countdown.split(";")[2].contains("ended")){
                            startActivityFade(PlayGame.class);
                        }
                    } catch (Exception r) {

                    }
                }

            }
        }, 1);

        // Asks for confirmation, then deletes every id in to_delete in one request.
        findViewById(R.id.delete_all).setOnClickListener(v -> {
            try {
                delete_all_bid();
            } catch (Exception e) {

        Log.e("ERROR", "LINE "+e.getStackTrace()[0]+" : "+ e.getMessage());

            }
        });



        // Select-all: checking adds each loaded bid id once and ticks its box, unchecking removes
        // each loaded id and clears its box. obj1 and chks are walked with one index, so entry x
        // of each must belong to the same bid.
        findViewById(R.id.chk).setOnClickListener(v -> {
            try {
                if (chk(R.id.chk).isChecked()) {

                    for (int x = 0; x < obj1.size(); x++) {
                        if (!to_delete.contains(obj1.get(x))) to_delete.add(obj1.get(x));
                        chks[x].setChecked(true);
                    }
                }else {
                    for (int x = 0; x < obj1.size(); x++) {
                        to_delete.remove(obj1.get(x));
                        chks[x].setChecked(false);
                    }
                }
            } catch (Exception e) {

                Log.e("ERROR", "LINE "+e.getStackTrace()[0]+" : "+ e.getMessage());
            }

        });

        // Validation runs in passes over the same split: any entry below the minimum blocks the
        // play, then the stakes are summed, then the stored balance is compared with that sum
        // before anything is sent.
        findViewById(R.id.play).setOnClickListener(v -> {
            try {
                String[] splits = getdata().split(";");
                int total = 0;

                for (int x = 0; x < splits.length; x++) {
                    if (!splits[x].isEmpty()) {
                        // The message names the offending slot by its split index, which equals
                        // the number because getdata keeps one slot per field.
                        if (Integer.parseInt(splits[x]) < getSharedInt("minBidAmount")) {

                            sendSnackBarS("Minimum Bid Amount Should be " + getShared("minBidAmount", "1") + " at " + twoDigits(x + ""), tv(R.id.play));
                            return;
                        }
                    }
                }

                for (int x = 0; x < splits.length; x++) {
                    if (!splits[x].isEmpty()) {
                        if (Integer.parseInt(splits[x]) >= 0) {

                            total = total + Integer.parseInt(splits[x]);
                        }
                    }
                }

                // A total below 1 means every entry was empty or zero.
                if (total < 1) {
                    sendSnackBarS("No Numbers are Selected", tv(R.id.play));
                    return;
                }
                // Balance is the locally stored figure, which a successful bid overwrites with the
                // server's reply.
                if (Integer.parseInt(getShared("Balance", "0")) < total) {
                    show_dialog_insuff();
                } else {

                    // Builds parallel space-separated lists; with 05 set to 10 and 47 set to 20
                    // they become 05 47 and 10 20 once the trailing space is cut.
                    String sNumbers = "";
                    String sAmount = "";
                    for (int x = 0; x < splits.length; x++) {
                        if (!splits[x].isEmpty()) {
                            if (Integer.parseInt(splits[x]) >= 0) {
                                sNumbers = sNumbers + twoDigits(x + "") + " ";
                                sAmount = sAmount + (Integer.parseInt(splits[x])) + " ";

                                // Sits inside the loop, so the toast is requested once per
                                // included number.
                                sendToast("Placing Bids...");
                            }
                        }
                    }
                    // The play button stays hidden while the request runs; PlaceBids makes it
                    // visible again on failure or a rejected status, and leaves the screen on
                    // success.
                    findViewById(R.id.play).setVisibility(View.GONE);
                    // Each substring drops the single trailing space left by the loop above.
                    Thread t = new Thread(new PlaceBids(sNumbers.substring(0, sNumbers.length() - 1), sAmount.substring(0, sAmount.length() - 1)));
                    t.start();

                }
            } catch (Exception ignored) {

            }

        });

        // Parses pasted lines of the form numbers followed by a parenthesised amount and adds that
        // amount to each listed number's current stake.
        findViewById(R.id.done_copy_paste).setOnClickListener(v -> {
            try {
                String bulkData = edt(R.id.copy_paste_box).getText().toString().trim();

                if (bulkData.isEmpty()) {
                    sendToast("Paste Data Required");
                    return;
                }

                // Split by new lines
                String[] lines = bulkData.split("\\n");

                for (String line : lines) {
                    line = line.trim();
                    if (line.isEmpty()) continue;

                    // Extract bid amount from parentheses
                    Pattern pattern = Pattern.compile("\\((\\d+)\\)");
                    Matcher matcher = pattern.matcher(line);

                    // find takes the first parenthesised run of digits as the amount, and the
                    // number list is cut at the first opening parenthesis.
                    if (matcher.find()) {
                        int bidAmount = Integer.parseInt(matcher.group(1));

                        // Extract numbers before the parentheses
                        String numbersPart = line.substring(0, line.indexOf("(")).trim();

                        // Split numbers by comma
                        String[] numbers = numbersPart.split(",");

                        for (String num : numbers) {
                            num = num.trim();

                            // Validate: must be 2 digits between 00-99
                            if (num.length() == 2 && isNumeric(num)) {
                                int numInt = Integer.parseInt(num);

                                if (numInt >= 0 && numInt <= 99) {
                                    // Add to existing value
                                    String currentValue = e[numInt].getText().toString().trim();
                                    // Amounts accumulate, so pasting the same line twice doubles
                                    // the stake; an empty field counts as zero.
                                    int currentAmount = currentValue.isEmpty() ? 0 : Integer.parseInt(currentValue);
                                    int newAmount = currentAmount + bidAmount;

                                    e[numInt].setText(String.valueOf(newAmount));
                                }
                            }
                        }
                    }
                }

                // The paste box is cleared only after every line is applied; an exception part-way
                // leaves the earlier lines applied and the text in place.
                edt(R.id.copy_paste_box).setText("");
                sendToast("Data Applied Successfully");

            } catch (Exception ex) {
                Log.e("COPY_PASTE_ERROR", "LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
            }
        });

        findViewById(R.id.clear_all_inputs).setOnClickListener(v -> {
            try {
                // Empties all 100 stake inputs and the paste box; the next tick then shows a total
                // of 0.
                for (int i = 0; i < 100; i++) {
                    e[i].setText("");
                }
                edt(R.id.copy_paste_box).setText("");
                sendToast("All Inputs Cleared");
            } catch (Exception ex) {
                Log.e("CLEAR_ALL_ERROR", "LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
            }
        });

        // Clears only the paste box and leaves the stake inputs untouched.
        findViewById(R.id.clear_cp_text).setOnClickListener(v -> {
            try {
                edt(R.id.copy_paste_box).setText("");
                sendToast("Copy Paste Text Cleared");
            } catch (Exception ex) {
                Log.e("CLEAR_CP_ERROR", "LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
            }
        });

        // Loads the existing bids once, after the grid and all handlers are in place.
        Volley_MYBIDS();

    }

    /**
     * Fetches this user's jodi bids for the current game and builds one row per bid showing time,
     * number and amount, with a selection checkbox and a single-delete control.
     */
    void Volley_MYBIDS() {

        // Query keys a to d carry the user id, the game id, the fixed type jodi and an empty
        // value.
        String url = getShared("host") + "findBids.php?a=" + getShared("userID") + "&b=" + getShared("gameid") + "&c=jodi&d=";


        StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Set before parsing so it stays as the message when no row is added; the
                    // first added row hides it.
                    tv(R.id.loading).setText("No Bids Placed");
                    String string = response;
                    // The last two characters of the body are replaced by a closing bracket before
                    // the text is parsed as a JSON array.
                    string = string.substring(0, string.length() - 2);
                    string = string + "]";
                    JsonElement jsonTree = new JsonParser().parse(string);
                    JsonArray jsonArray = jsonTree.getAsJsonArray();
                    count = jsonArray.size();
                    chks = new CheckBox[count];
                    for (int x = 0; x < count; x++) {
                        JsonObject jsonObject = jsonArray.get(x).getAsJsonObject();
                        // toString on a JSON string element keeps its quotes, so the substring
                        // strips the first and last character; "42" becomes 42.
                        obj1.add(jsonObject.get("id").toString().substring(1, jsonObject.get("id").toString().length() - 1));
                        obj2.add(jsonObject.get("number").toString().substring(1, jsonObject.get("number").toString().length() - 1));
                        obj3.add(jsonObject.get("amount").toString().substring(1, jsonObject.get("amount").toString().length() - 1));
                        obj4.add(jsonObject.get("time").toString().substring(1, jsonObject.get("time").toString().length() - 1));
                    }
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
                    LayoutInflater layoutInflate = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    LinearLayout myLayout = findViewById(R.id.ntcontainer);

                    try {

                        View[] childView = new View[count];
                        for (int x = 0; x < count; x++) {
                            childView[x] = layoutInflate.inflate(R.layout.mybids, null);

                            TextView cnt1 = childView[x].findViewById(R.id.cnt1);
                            cnt1.setTypeface(typeface);
                            TextView cnt2 = childView[x].findViewById(R.id.cnt2);
                            cnt2.setTypeface(typeface);
                            TextView cnt3 = childView[x].findViewById(R.id.cnt3);
                            cnt3.setTypeface(typeface);

                            cnt1.setText(Html.fromHtml(MainActivity.formatTime(obj4.get(x))));
                            cnt2.setText(Html.fromHtml(obj2.get(x)));
                            cnt3.setText(Html.fromHtml(obj3.get(x)));

                            final int finalI = x;
                            chks[finalI] = childView[x].findViewById(R.id.chk);
                            // Each checkbox adds or removes its own bid id in to_delete; finalI
                            // fixes the row index for the listener.
                            chks[finalI].setOnClickListener(view -> {
                                try {
                                    if (chks[finalI].isChecked()) {
                                        to_delete.add(obj1.get(finalI)+"");
                                    } else {
                                        to_delete.remove(obj1.get(finalI)+"");
                                    }
                                } catch (Exception e) {
                                    Log.e("ERROR", "LINE "+e.getStackTrace()[0]+" : "+ e.getMessage());
                                }
                            });
                            // Tapping l3 asks to delete just this row's bid.
                            childView[x].findViewById(R.id.l3).setOnClickListener(view -> {
                                try {
                                    deletebid(obj1.get(finalI));
                                } catch (Exception e) {

                                    Log.e("ERROR", "LINE "+e.getStackTrace()[0]+" : "+ e.getMessage());
                                }
                            });
                            myLayout.addView(childView[x]);
                            tv(R.id.loading).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {

                        Log.e("ERROR4", "LINE "+e.getStackTrace()[0]+" : "+ e.getMessage());
                    }

                } catch (Exception e) {
                    log("VOLLEY_ERROR","Error :LINE "+e.getStackTrace()[0]+" : "+ e.getMessage());

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                sendToast("Try Again");
            }
        });
        // Uses the inherited request queue; Volley delivers both callbacks on the main thread, so
        // views are touched directly.
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Fills the stake inputs from the user's earlier bids on this game, one number and amount per
     * array entry, using the same quote-stripping parse as Volley_MYBIDS.
     */
    void Volley_AutoFill() {

        String url = getShared("host") + "findPrevBids.php?a=" + getShared("userID") + "&b=" + getShared("gameid");
        RequestQueue mRequestQueue;
        // Unlike Volley_MYBIDS this builds its own queue from the application context.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String string = response;
                try {
                    string = string.substring(0, string.length() - 2);
                    string = string + "]";
                    JsonElement jsonTree = new JsonParser().parse(string);
                    JsonArray jsonArray = jsonTree.getAsJsonArray();
                    count = jsonArray.size();
                    for (int x = 0; x < count; x++) {
                        JsonObject jsonObject = jsonArray.get(x).getAsJsonObject();
                        // Numbers and amounts go into obj5 and obj6 side by side; the fill loop
                        // below reads entries 0 to count minus one as pairs.
                        obj5.add(jsonObject.get("number").toString().substring(1, jsonObject.get("number").toString().length() - 1));
                        obj6.add(jsonObject.get("amount").toString().substring(1, jsonObject.get("amount").toString().length() - 1));
                    }
                    if (count == 0) {

                        sendSnackBarS("No Previous Games Played", tv(R.id.play));
                        return;
                    }
                    for (int x = 0; x < count; x++) {
                        // Each number names the slot to fill, and its amount replaces whatever the
                        // field held instead of adding to it.
                        e[Integer.parseInt(obj5.get(x))].setText(obj6.get(x));

                    }
                    sendSnackBarS(count + " Numbers Auto Filled From Previous Games", tv(R.id.play));
                } catch (Exception e) {
                    log("VOLLEY_ERROR","Error :LINE "+e.getStackTrace()[0]+" : "+ e.getMessage());

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                sendToast("Try Again");
            }
        });
        mRequestQueue.add(mStringRequest);
    }




    /**
     * Runs every tick, so the delete button follows to_delete within a second of any checkbox
     * change.
     */
    void delete_checker() {
        if (to_delete.size() > 0) {
            findViewById(R.id.delete_all).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.delete_all).setVisibility(View.GONE);
        }
    }

    /**
     * Joins the selected ids with single spaces, for example 7 12 31, and passes them to
     * Volley_DELETEBID after confirmation.
     */
    void delete_all_bid() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog).setTitle("Delete Selected Bids")
                .setMessage("Do you want to delete all selected bids, You cannot " +
                        "restore it later.")
                .setCancelable(true)
                .setPositiveButton("Delete All", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String ids = "";
                        for (int x = 0; x < to_delete.size(); x++) {
                            ids = ids + to_delete.get(x) + " ";
                        }
                        sendToast("Deleting...");
                        Volley_DELETEBID(ids.substring(0, ids.length() - 1));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).
                show();
    }

    /**
     * Same confirmation flow for a single bid id.
     */
    void deletebid(final String ids) {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog).setTitle("Delete Bid")
                .setMessage("Do you want to delete this bid, You cannot restore" +
                        " it later.")
                .setCancelable(true)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Volley_DELETEBID(ids);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).
                show();
    }

    /**
     * Offers to open PointsAdd when the stake total exceeds the stored balance.
     */
    void show_dialog_insuff() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog).setTitle("Insufficient Points")
                .setMessage("You do not have enough points to place a bid.")
                .setCancelable(true)
                .setPositiveButton("Buy Points", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityFade(PointsAdd.class);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).
                show();
    }


    /**
     * Serialises all 100 inputs in slot order, each followed by a semicolon; with only slot 3 set
     * to 20 the text starts ;;;20; and splitting it yields four items, index 3 holding 20.
     */
    String getdata() {
        StringBuilder data = new StringBuilder();
        for (int x = 0; x < 100; x++) {
            data.append(e[x].getText().toString()).append(";");
        }
        return data.toString();
    }


    /**
     * Turns HH:mm style times into HHmm integers, for example 09:30 into 930, and closes the
     * screen when the current time is before the start or at or after the end; the check applies
     * when start is not later than end.
     */
    public void finishIfOutsidePlayTime(String startTime, String endTime) {
        String cTime = new SimpleDateFormat("HHmm").format(new Date());
        int dbstarttime = Integer.parseInt(startTime.substring(0, 2) + startTime.substring(3, 5));
        int dbendtime = Integer.parseInt(endTime.substring(0, 2) + endTime.substring(3, 5));
        int curtime = Integer.parseInt(cTime);
        if (dbstarttime <= dbendtime) {
            //normal
            if (curtime < dbstarttime || curtime >= dbendtime) {
                finish();
            }
        }

    }


    /**
     * Back opens PlayChoice through startActivityFade in place of the default back handling.
     */
    @Override
    public void onBackPressed() {
        startActivityFade(PlayChoice.class);
    }

    /**
     * Sends the collected numbers and amounts in one GET to makeBidNew.php; the amount list goes
     * under keys f, g and h alike.
     */
    public class PlaceBids implements Runnable {
        private String number = "", amount = "";

        public PlaceBids(String number, String amount) {
            this.number = number;
            this.amount = amount;

        }

        @Override
        public void run() {

            // enqueue hands the call to OkHttp's own threads, so the callbacks run off the main
            // thread and every view update goes through runOnUiThread.
            OkHttpClient client = new OkHttpClient();
            String url = getShared("host") + "makeBidNew.php?a=" + getShared("userID") + "&b=" + getShared("gameid") + "&c=jodi&d=&e=" + number + "&f=" + amount + "&g=" + amount + "&h=" + amount;
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        findViewById(R.id.play).setVisibility(View.VISIBLE);
                        sendToast("Try Again");
                    });
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The body is read on the callback thread before the hand-off, since
                        // reading it may still involve the network.
                        final String resString = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject obj = new JSONObject(new JSONTokener(resString));

                                    // A status of true means the bids were accepted: the returned
                                    // balance replaces the stored one and the user goes back to
                                    // PlayChoice. Any other status text is shown as the toast and
                                    // the play button returns.
                                    if (obj.get("status").toString().equals("true")) {
                                        Notify("Bids Placed Successfully", "Keep using our app to check whether yours number got in or not.");
                                        sendToast("Bid Placed Successfully");
                                        putShared("Balance", obj.get("balance").toString());
                                        startActivityFade(PlayChoice.class);
                                    } else {
                                        findViewById(R.id.play).setVisibility(View.VISIBLE);
                                        sendToast(obj.get("status").toString());
                                    }
                                } catch (Exception e) {
                                    Log.e("ERROR6", e.toString());
                                }
                            }
                        });
                    } else {
                        // A non-2xx reply is closed and treated like a network failure, passing
                        // null as the exception.
                        response.close();
                        onFailure(call, null);
                    }
                }
            });
        }
    }
}

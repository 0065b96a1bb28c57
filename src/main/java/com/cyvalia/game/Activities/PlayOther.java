/*
 * Runs the screen for two kinds of bid, Harup and Cross, inside the drawer layout inherited from
 * MainActivity. A one-second handler loop calls getdata to rebuild the selection and total,
 * refreshes the balance, the delete button and the remaining time, and opens PlayGame once the
 * countdown reports "ended". Cross crosses the digits typed in two boxes into two-digit numbers
 * that share one amount. Harup reads twenty amount boxes. Each play button validates the input and
 * hands it to PlaceBids or Harup, which send OkHttp GET requests. Volley_MYBIDS fills a list of
 * existing bids, filtered by gameType, whose checkboxes collect bid ids in to_delete for bulk
 * deletion.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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
import java.util.LinkedHashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PlayOther extends MainActivity {
    /**
     * r keeps the two radio buttons of groupradio; radioButton is the one last reported by the
     * change listener.
     */
    RadioButton radioButton, r[] = new RadioButton[2];
    /**
     * getdata reads e[0] and e[1] as the Andar and Bahar digits, and e[2] as the amount per Cross
     * number. hae and hbe are the ten Andar and ten Bahar Harup amount boxes, at positions 0–9 and
     * 10–19 of getdata's output.
     */
    EditText e[] = new EditText[3], hae[] = new EditText[10], hbe[] = new EditText[10];
    /**
     * pv holds the 100 Cross preview cells (20 inflated rows of 5), filled in order by getdata.
     */
    TextView pv[] = new TextView[100], crosshelp;
    /**
     * chks is rebuilt on every list load with one slot per bid, aligned by index with obj1; slots
     * for bids filtered out of the current type stay null.
     */
    CheckBox ck, chks[];
    int count;
    /**
     * The default is replaced in onCreate, because select_game("Harup") runs before any input is
     * read.
     */
    String gameType = "Cross";
    /**
     * Ids of bids ticked for bulk deletion; the list is kept across reloads so rows can be ticked
     * again when they are rebuilt.
     */
    List<String> to_delete = new ArrayList<>();

    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_other);
        viewStub.inflate();
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) layoutStatus.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        tv(R.id.top_txt2).setText("Play Harup & Cross");
        NotifyUser(R.id.bell1,R.id.bell2);
        setToolbarBalance(R.id.bal);
        tv(R.id.gamename).setText(getShared("gamename"));
        ck = findViewById(R.id.checkBox);
        crosshelp = findViewById(R.id.help);

        tv(R.id.cnt1).setText("Type");
        // Ticks run on the main thread, so the loop may touch views directly.
        final Handler handler = new Handler();
        // The first tick comes after 1 ms, and each tick posts the next one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reposting before the work keeps the loop alive even if a later step fails; once
                // the activity is destroyed no more ticks are queued.
                if (!isDestroyed()) handler.postDelayed(this, 1000);
                // Called for its side effects: it keeps the preview cells and the total up to date
                // as the user types.
                getdata();
                setToolbarBalance(R.id.bal);
                delete_checker();

                try {
                    String timeString = MainActivity.getShared("PlayEndTime");
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

                    // Both times are parsed with a time-only pattern, so they land on the same
                    // base day and only the time of day is compared. Example: end 14:00:00 and now
                    // 13:58:30 gives 90000 ms, 90 s, shown as 00:01:30.
                    Date endTime = sdf.parse(timeString);
                    Date currentTime = sdf.parse(sdf.format(new Date()));

                    long diffMillis = endTime.getTime() - currentTime.getTime();

                    // Once the end time has passed, the display stays at 00:00:00 rather than
                    // going negative.
                    if (diffMillis < 0) {
                        diffMillis = 0;
                    }

                    long seconds = diffMillis / 1000;

                    long hours = seconds / 3600;
                    long minutes = (seconds % 3600) / 60;
                    long secs = seconds % 60;

                    tv(R.id.remaining_time).setText(String.format("Remaining Time : %02d:%02d:%02d", hours, minutes, secs));
                } catch (Exception e) {
                }

                // The redirect is checked only while this window has focus, for example not while
                // a dialog is showing.
                if (hasWindowFocus()) {
                    try {
                        String dtime = getCountdown(MainActivity.getShared("PlayStartTime"), MainActivity.getShared("PlayEndTime"));
                        // The countdown string is split on ';', and its third field signals that
                        // play has ended.
                        if (dtime.split(";")[2].contains("ended")) {
                            startActivityFade(PlayGame.class);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 1);

        radioGroup = findViewById(R.id.groupradio);
        r[0] = findViewById(R.id.radia_id1);
        r[1] = findViewById(R.id.radia_id2);
        // Shows the Harup panel and button first and hides the Cross ones.
        select_game("Harup");

        e[0] = findViewById(R.id.bx1);
        e[1] = findViewById(R.id.bx2);
        e[2] = findViewById(R.id.bx33);

        hae[0] = findViewById(R.id.ha0);
        hae[1] = findViewById(R.id.ha1);
        hae[2] = findViewById(R.id.ha2);
        hae[3] = findViewById(R.id.ha3);
        hae[4] = findViewById(R.id.ha4);
        hae[5] = findViewById(R.id.ha5);
        hae[6] = findViewById(R.id.ha6);
        hae[7] = findViewById(R.id.ha7);
        hae[8] = findViewById(R.id.ha8);
        hae[9] = findViewById(R.id.ha9);

        hbe[0] = findViewById(R.id.hb0);
        hbe[1] = findViewById(R.id.hb1);
        hbe[2] = findViewById(R.id.hb2);
        hbe[3] = findViewById(R.id.hb3);
        hbe[4] = findViewById(R.id.hb4);
        hbe[5] = findViewById(R.id.hb5);
        hbe[6] = findViewById(R.id.hb6);
        hbe[7] = findViewById(R.id.hb7);
        hbe[8] = findViewById(R.id.hb8);
        hbe[9] = findViewById(R.id.hb9);

        final Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");

        final LayoutInflater Previewinflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        final LinearLayout Crosscontainer = findViewById(R.id.cross);

        // 20 rows of 5 cells fill pv[0..99] exactly. makeinvi and makevisible walk all 100, so the
        // row count and cells per row must stay in step with the size of pv. With digits only,
        // Cross yields at most 10 × 10 = 100 numbers.
        int current = 0;
        for (int i = 0; i < 20; i++) {
            View childview = Previewinflater.inflate(R.layout.include_jodi_preview, null);

            pv[current++] = childview.findViewById(R.id.pv0);
            ((TextView) childview.findViewById(R.id.pv0)).setTypeface(typeface);
            pv[current++] = childview.findViewById(R.id.pv1);
            ((TextView) childview.findViewById(R.id.pv1)).setTypeface(typeface);
            pv[current++] = childview.findViewById(R.id.pv2);
            ((TextView) childview.findViewById(R.id.pv2)).setTypeface(typeface);
            pv[current++] = childview.findViewById(R.id.pv3);
            ((TextView) childview.findViewById(R.id.pv3)).setTypeface(typeface);
            pv[current++] = childview.findViewById(R.id.pv4);
            ((TextView) childview.findViewById(R.id.pv4)).setTypeface(typeface);

            Crosscontainer.addView(childview);
        }

        // Changing the type switches the visible panel and reloads the bid list, so the rows match
        // the new gameType.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioButton = group.findViewById(checkedId);

                // A radio group reports -1 when no button is checked.
                if (radioGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(getApplicationContext(), "No answer has been selected", Toast.LENGTH_SHORT).show();
                } else {
                    select_game(radioButton.getText().toString());
                    Volley_MYBIDS();
                }
            }
        });

        findViewById(R.id.delete_all).setOnClickListener(v -> {
            try {
                delete_all_bid();
            } catch (Exception e1) {
                Log.e("ERROR", "LINE " + e1.getStackTrace()[0] + " : " + e1.getMessage());
            }
        });

        findViewById(R.id.chk).setOnClickListener(v -> {
            try {
                // Ticking the header box adds every shown bid's id to to_delete once; unticking
                // removes those ids and leaves ids of other types alone.
                if (chk(R.id.chk).isChecked()) {
                    // Only the rows shown for the chosen type have a box; bids of the other type are skipped
                    for (int k = 0; k < obj1.size(); k++) {
                        if (chks[k] == null) continue;
                        if (!to_delete.contains(obj1.get(k))) to_delete.add(obj1.get(k));
                        chks[k].setChecked(true);
                    }
                } else {
                    for (int k = 0; k < obj1.size(); k++) {
                        if (chks[k] == null) continue;
                        to_delete.remove(obj1.get(k));
                        chks[k].setChecked(false);
                    }
                }
            } catch (Exception e1) {
                Log.e("ERROR", "LINE " + e1.getStackTrace()[0] + " : " + e1.getMessage());
            }
        });

        findViewById(R.id.play1).setOnClickListener(view -> {
            String Amounts = "";
            try {
                // Calling getdata first also rewrites R.id.total, so the total read below equals
                // amount × number count for the current input.
                String segments = getdata();
                String[] splits = segments.split(";");

                // The checks run in order: amount present, amount at least minBidAmount, some
                // numbers chosen, balance covers the total. A non-numeric amount makes parseInt
                // throw, which is logged, and nothing is sent.
                if (e[2].getText().toString().isEmpty()) {
                    sendSnackBarS("Amount is not entered", e[0]);
                    return;
                }

                if (Integer.parseInt(e[2].getText().toString()) < Integer.parseInt(getShared("minBidAmount", "1"))) {
                    sendSnackBarS("Minimum Bid Amount : " + getShared("minBidAmount", "1"), e[0]);
                    return;
                }

                if (segments.isEmpty()) {
                    sendSnackBarS("No numbere are selected", e[0]);
                    return;
                }
                int Total = Integer.parseInt(tv(R.id.total).getText().toString());
                if (Integer.parseInt(getShared("Balance", "0")) < Total) {
                    show_dialog_insuff();
                    return;
                }

                String Numbers = "";
                // Numbers and amounts are built as parallel space-separated lists, for example
                // "12;21;" with amount 50 gives "12 21" and "50 50".
                for (int i = 0; i < splits.length; i++) {
                    if (!splits[i].isEmpty()) {
                        Numbers += splits[i] + " ";
                        Amounts += Integer.parseInt(e[2].getText().toString()) + " ";
                        sendToast("Placing Bids...");
                    }
                }

                // The button is hidden so a second tap cannot send the same bids; the failure
                // paths in PlaceBids show it again.
                findViewById(R.id.play1).setVisibility(View.GONE);
                // The substring drops the trailing space; segments is known to be non-empty here,
                // so both strings have at least one entry.
                Thread t = new Thread(new PlaceBids(Numbers.substring(0, Numbers.length() - 1), Amounts.substring(0, Amounts.length() - 1)));
                t.start();

            } catch (Exception e1) {
                Log.e("ERROR", "LINE " + e1.getStackTrace()[0] + " : " + e1.getMessage());
            }
        });

        findViewById(R.id.play2).setOnClickListener(view -> {
            try {
                // Index i in splits is the box number: 0–9 are Andar boxes and 10–19 are Bahar
                // boxes. split drops trailing empty fields, but empty fields in the middle remain,
                // so indices still line up with the boxes.
                String[] splits = getdata().split(";");
                int total = 0;
                for (int i = 0; i < splits.length; i++) {
                    // Every filled box must hold at least haruplimit; the message names the box
                    // through get_label, for example index 12 shows "B 2".
                    if (!splits[i].isEmpty() && Integer.parseInt(splits[i]) < Integer.parseInt(getShared("haruplimit", "1"))) {
                        sendSnackBarS("Minimum Bid Amount Should be " + getShared("haruplimit", "1") + " at " + get_label("" + i), e[0]);
                        return;
                    }
                }

                for (String split : splits)
                    if (!split.isEmpty() && Integer.parseInt(split) >= 0)
                        total += Integer.parseInt(split);

                // A total below 1 means every box is empty or holds zero.
                if (total < 1) {
                    sendSnackBarS("Please Enter Values", e[0]);
                    return;
                }

                if (Integer.parseInt(getShared("Balance", "0")) < total) {
                    show_dialog_insuff();
                    return;
                }

                // One request is sent per filled box. Each carries its own amount and the shared
                // total, and boxes holding zero are sent as well.
                findViewById(R.id.play2).setVisibility(View.GONE);
                for (int i = 0; i < splits.length; i++) {
                    if (!splits[i].isEmpty() && Integer.parseInt(splits[i]) >= 0) {
                        Thread t = new Thread(new Harup("" + i, Integer.parseInt(splits[i]), total));
                        t.start();
                    }
                }
                // PlayChoice is opened right after the threads start, without waiting for the
                // server's replies.
                startActivityFade(PlayChoice.class);

            } catch (Exception e1) {
                Log.e("ERROR", "LINE " + e1.getStackTrace()[0] + " : " + e1.getMessage());
            }
        });

        // First load of the bid list; later loads follow each change of game type.
        Volley_MYBIDS();
    }

    void Volley_MYBIDS() {
        // Fetches this user's bids for the current game with c=jodi; the rows are then filtered
        // client-side by gameType.
        String url=getShared("host")+"findBids2.php?a="+getShared("userID")+"&b="+getShared("gameid")+"&c=jodi&d=";
        StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The text is set before parsing, so it stays if the list turns out empty or
                    // the parse fails.
                    tv(R.id.loading).setText("No Games Played");
                    // The body is cut at its last comma and closed with "]", for example
                    // "[{..},{..}," becomes "[{..},{..}]". A body with no comma makes substring
                    // throw, which is logged by the outer catch.
                    response=response.substring(0,response.lastIndexOf(","))+"]";
                    JsonElement jsonTree = new JsonParser().parse(response);
                    final JsonArray jsonArray = jsonTree.getAsJsonArray();
                    count = jsonArray.size();
                    // chks is sized to all bids, not just the shown ones, so it can be indexed
                    // with the same i as obj1..obj5.
                    chks = new CheckBox[count];

                    // The five lists are cleared before refilling, so index i refers to the same
                    // bid in each.
                    clearObjs();
                    for (int i = 0; i < count; i++) {
                        JsonObject obj = jsonArray.get(i).getAsJsonObject();
                        // toString on a JSON string element includes its quotes, and the substring
                        // strips the first and last character, for example "\"42\"" becomes 42.
                        obj1.add(obj.get("id").toString().substring(1,obj.get("id").toString().length()-1));
                        obj2.add(obj.get("number").toString().substring(1,obj.get("number").toString().length()-1));
                        obj3.add(obj.get("amount").toString().substring(1,obj.get("amount").toString().length()-1));
                        obj4.add(obj.get("type").toString().substring(1,obj.get("type").toString().length()-1));
                        obj5.add(obj.get("subtype").toString().substring(1,obj.get("subtype").toString().length()-1));
                    }

                    Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
                    Typeface.createFromAsset(getAssets(), "font.ttf");

                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService
                            (LAYOUT_INFLATER_SERVICE);
                    LinearLayout container = findViewById(R.id.ntcontainer);

                    // The first two children of the container are kept; only bid rows from earlier
                    // loads are removed.
                    while(container.getChildCount() > 2) {
                        container.removeViewAt(2);
                    }


                    try {
                        final View childViews[] = new View[count];


                        // In Cross mode only jodi bids with subtype cross are shown; in Harup mode
                        // only harup bids are shown. Any other gameType shows every bid.
                        for (int i = 0; i < count; i++) {
                            String bidType = obj4.get(i);
                            String bidSubtype = obj5.get(i);
                            if (gameType.equals("Cross")) {
                                if(!bidType.equalsIgnoreCase("jodi")) continue;
                                if(!bidSubtype.equalsIgnoreCase("cross")) continue;
                            } else if (gameType.equals("Harup")) {
                                if(!bidType.equalsIgnoreCase("harup")) continue;
                            }
                            final int finalI = i;
                            // Rows are stored at the bid's own index, so gaps left by filtered
                            // bids stay null.
                            childViews[finalI] = inflater.inflate(R.layout.mybids, null);

                            final TextView cnt1 = childViews[finalI].findViewById(R.id.cnt1);
                            cnt1.setTypeface(typeface);

                            final TextView cnt2 = childViews[finalI].findViewById(R.id.cnt2);
                            cnt2.setTypeface(typeface);

                            final TextView cnt3 = childViews[finalI].findViewById(R.id.cnt3);
                            cnt3.setTypeface(typeface);

                            cnt1.setText(Html.fromHtml(obj4.get(finalI)+" ("+obj5.get(finalI)+")"));
                            cnt2.setText(Html.fromHtml(obj2.get(finalI)));
                            cnt3.setText(Html.fromHtml(obj3.get(finalI)));

                            chks[finalI] = childViews[finalI].findViewById(R.id.chk);
                            // A reloaded list shows the bids still chosen for deletion as ticked
                            chks[finalI].setChecked(to_delete.contains(obj1.get(finalI)));

                            // Track the bid for bulk deletion while its box is checked
                            chks[finalI].setOnClickListener(view -> {
                                try {
                                    if (chks[finalI].isChecked()) {
                                        to_delete.add("" + obj1.get(finalI));
                                    } else {
                                        to_delete.remove("" + obj1.get(finalI));
                                    }
                                } catch (Exception e1) {
                                    Log.e("ERROR", "LINE " + e1.getStackTrace()[0] + " : " + e1.getMessage());
                                }
                            });

                            // Tapping l3 deletes just this bid after a confirmation dialog.
                            childViews[finalI].findViewById(R.id.l3).setOnClickListener(view1 -> {
                                try {
                                    deletebid(obj1.get(finalI));
                                } catch (Exception e1) {
                                    Log.e("ERROR", "LINE " + e1.getStackTrace()[0] + " : " + e1.getMessage());
                                }
                            });

                            container.addView(childViews[finalI]);
                            // The loading text is hidden only once at least one row has been
                            // added.
                            tv(R.id.loading).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                } catch (Exception e) {
                    log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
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
     * Turns a Harup box index into a label: below 10 gives "A i", and 10 or more gives "B (i-10)",
     * so 3 gives "A 3" and 15 gives "B 5".
     */
    String get_label(String i){
        if(Integer.parseInt(i)<10){
            i="A "+i;
        } else if(Integer.parseInt(i)>=10){
            i="B "+(Integer.parseInt(i)-10);
        }
        return i;
    }

    /**
     * Maps a box index to its side: 0–9 is Andar and 10–19 is Bahar. Like its neighbours, it
     * throws on a non-numeric string.
     */
    String get_subtype(String i){
        if(Integer.parseInt(i)<10){
            i="Andar";
        } else if(Integer.parseInt(i)>=10){
            i="Bahar";
        }
        return i;
    }

    /**
     * Bahar indices lose their offset and gain a leading zero, so "13" becomes "03"; Andar indices
     * are returned as given, so "3" stays "3".
     */
    String get_number(String i){
        return Integer.parseInt(i)>=10?"0"+(Integer.parseInt(i)-10):i;
    }

    /**
     * The button that calls this is shown only while to_delete is non-empty (see delete_checker).
     * The ids are sent as one space-separated string.
     */
    void delete_all_bid(){
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Delete Selected Bids")
                .setMessage("Do you want to delete all selected bids, You cannot restore it later.")
                .setCancelable(true)
                .setPositiveButton("Delete All", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String delete = "";
                        for (int x = 0; x < to_delete.size(); x++) {
                            delete += to_delete.get(x) + " ";
                        }
                        sendToast("Deleting...");
                        Volley_DELETEBID(delete.substring(0, delete.length() - 1));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                })
                .show();
    }

    void deletebid(String ids){
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Delete Bid")
                .setMessage("Do you want to delete this bid, You cannot restore it later.")
                .setCancelable(true)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Volley_DELETEBID(ids);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                })
                .show();
    }

    void show_dialog_insuff() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Insufficient Points")
                .setMessage("You donot have enough points to place a bid.")
                .setCancelable(true)
                .setPositiveButton("Buy Points", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityFade(PointsAdd.class);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                })
                .show();
    }

    /**
     * Runs on every tick, so the bulk delete button follows the ticked boxes within about a
     * second.
     */
    void delete_checker() {
        if (to_delete.size() > 0) {
            findViewById(R.id.delete_all).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.delete_all).setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the first copy of each character in its original order, so "1213" becomes "123"; this
     * stops a digit being crossed twice.
     */
    String removeDuplicates(String text) {
        StringBuilder op = new StringBuilder();
        LinkedHashSet<Character> lhs = new LinkedHashSet<>();

        for (int i = 0; i < text.length(); i++)
            lhs.add(text.charAt(i));

        for (Character ch : lhs)
            op.append(ch);

        return op.toString();
    }

    /**
     * Each pair in the list is two characters followed by ';', so a match such as "11;" can only
     * be a whole pair. Example: "11;12;21;22;" becomes "12;21;".
     */
    String removeSameDigitPairs(String text){
        return text.replace("00;","").replace("11;","").replace("22;","").replace("33;","").replace("44;","").replace("55;","").replace("66;","").replace("77;","").replace("88;","").replace("99;","");
    }

    void makeinvi() {
        for (int j = 0; j < 100; j++) {
            pv[j].setVisibility(View.GONE);
        }
    }

    /**
     * Hides every cell, then shows the first i. An index past 99 throws, and the exception is
     * ignored.
     */
    void makevisible(int i) {
        try {
            makeinvi();
            for (int j = 0; j < i; j++) {
                pv[j].setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the current selection and writes its total to R.id.total. Any parse failure is
     * logged and returns "", so a non-numeric amount or box counts as no selection for the play
     * buttons.
     */
    String getdata() {
        try {
            if (gameType.equals("Cross")) {
                String Andar = e[0].getText().toString();
                String Bahar = e[1].getText().toString();
                if (Andar.isEmpty()) {
                    makeinvi();
                    return "";
                }
                Andar = removeDuplicates(Andar);
                // An empty Bahar box crosses Andar with itself, so Andar "12" alone gives 11, 12,
                // 21 and 22.
                if (Bahar.isEmpty()) Bahar = Andar;
                Bahar = removeDuplicates(Bahar);
                crosshelp.setText(Html.fromHtml("Crossing : " + Andar + " x " + Bahar));

                StringBuilder Nums = new StringBuilder();
                // Every Andar digit is paired with every Bahar digit, Andar first, for example
                // "12" × "3" gives "13;23;".
                for (int i = 0; i < Andar.length(); i++)
                    for (int j = 0; j < Bahar.length(); j++)
                        Nums.append(Andar.charAt(i)).append(Bahar.charAt(j)).append(";");

                String Numbers = Nums.toString();
                // The checkbox drops pairs with the same digit twice, such as 11 and 22.
                if (ck.isChecked()) {
                    Numbers = removeSameDigitPairs(Numbers);
                }

                if (!Numbers.isEmpty()) {
                    String[] splits = Numbers.split(";");
                    makevisible(splits.length);
                    for (int j = 0; j < splits.length; j++) {
                        pv[j].setVisibility(View.VISIBLE);
                        pv[j].setText(splits[j]);
                    }

                    String Amt = e[2].getText().toString();
                    // Each number costs the same amount, for example 4 numbers at 50 give a total
                    // of 200. An empty amount makes parseInt throw, so the preview stays shown but
                    // "" is returned.
                    int Total = Integer.parseInt(Amt) * splits.length;
                    tv(R.id.total).setText("" + Total);
                } else {
                    makeinvi();
                }
                return Numbers;
            } else {
                // Harup output is twenty ';'-terminated fields, Andar boxes first, with empty
                // fields for empty boxes, for example "50;;30;" followed by further empty fields.
                StringBuilder builder = new StringBuilder();
                int total = 0;
                for (int i = 0; i < 10; i++){
                    builder.append(hae[i].getText().toString()).append(";");
                    if (!hae[i].getText().toString().isEmpty()) total += Integer.parseInt(hae[i].getText().toString());
                }
                for (int i = 0; i < 10; i++) {
                    builder.append(hbe[i].getText().toString()).append(";");
                    if (!hbe[i].getText().toString().isEmpty()) total += Integer.parseInt(hbe[i].getText().toString());
                }
                tv(R.id.total).setText("" + total);
                return builder.toString();
            }
        } catch (Exception e) {
            Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            return "";
        }
    }

    /**
     * Sends all Cross numbers in one request; number and amount are parallel space-separated lists
     * built by the play1 handler.
     */
    public class PlaceBids implements Runnable {
        private String number, amount;

        public PlaceBids(String number, String amount) {
            this.number = number;
            this.amount = amount;
        }

        @Override
        public void run() {
            // enqueue returns at once, so the thread only queues the call; the callbacks run on
            // OkHttp's threads, which is why they switch to the UI thread.
            OkHttpClient client = new OkHttpClient();
            String url = MainActivity.getShared("host") + "makeBidNew.php?a=" + MainActivity.getShared("userID") + "&b=" + MainActivity.getShared("gameid") + "&c=jodi&d=cross&e=" + number + "&f=" + amount + "&g=" + amount + "&h=" + amount;
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    PlayOther.this.runOnUiThread(() -> {
                        findViewById(R.id.play1).setVisibility(View.VISIBLE);
                        sendToast("Try Again");
                    });
                }

                @Override
                public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String resString = response.body().string();
                        PlayOther.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    // On success the balance is taken from the server's reply
                                    // rather than computed here, and the screen moves to
                                    // PlayChoice.
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        Notify("Bids Placed Successfully", "Keep using our app to check whether yours number got in or not.");
                                        sendToast("Bid Placed Successfully");
                                        putShared("Balance", jsonObject.get("balance").toString());
                                        startActivityFade(PlayChoice.class);
                                    } else {
                                        findViewById(R.id.play1).setVisibility(View.VISIBLE);
                                        sendToast(jsonObject.get("status").toString());
                                    }
                                } catch (Exception e) {
                                    Log.e("ERROR6", e.toString());
                                }
                            }
                        });
                    } else {
                        // A non-2xx reply is closed and then handled like a network failure, with
                        // a null exception.
                        response.close();
                        onFailure(call, null);
                    }
                }
            });
        }
    }

    /**
     * Sends one Harup box as one bid; number is the box index 0–19, turned into subtype and number
     * by get_subtype and get_number.
     */
    public class Harup implements Runnable {
        private String number;
        private int amount, Total;

        public Harup(String number, int amount, int Total) {
            this.number = number;
            this.amount = amount;
            this.Total = Total;
        }

        @Override
        public void run() {
            OkHttpClient client = new OkHttpClient();
            String url = MainActivity.getShared("host") + "makeBid.php?a=" + MainActivity.getShared("userID") + "&b=" + MainActivity.getShared("gameid") + "&c=harup&d=" + get_subtype(number) + "&e=" + get_number(number) + "&f=" + amount + "&g=" + amount + "&h=" + Total;
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    PlayOther.this.runOnUiThread(() -> {
                        findViewById(R.id.play2).setVisibility(View.VISIBLE);
                        sendToast("Try Again");
                    });
                }

                @Override
                public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String resString = response.body().string();
                        PlayOther.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        // The balance is lowered locally by this box's amount, so
                                        // after several successes it drops by their sum, for
                                        // example 500 minus 50 and 30 gives 420.
                                        putShared("Balance", "" + (MainActivity.getSharedInt("Balance") - amount));
                                        Notify("Bids Placed Succesfully", "Keep using our app to check whether yours number got in or not.");
                                        sendToast("Bid Placed Succesfully");
                                    } else {
                                        findViewById(R.id.play2).setVisibility(View.VISIBLE);
                                        sendToast(jsonObject.get("status").toString());
                                    }
                                } catch (Throwable e) {
                                    Log.e("ERROR", e.toString());
                                }
                            }
                        });
                    } else {
                        response.close();
                        onFailure(call, null);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to PlayChoice instead of the default back behaviour.
        startActivityFade(PlayChoice.class);
    }

    /**
     * Compares times as HHmm integers taken from characters 0–1 and 3–4, so "09:30" becomes 930.
     * It finishes the activity only when the current time is outside [start, end). A window that
     * crosses midnight (start > end) is never checked.
     */
    public void finishIfOutsidePlayTime(String st, String et) {
        String time = new SimpleDateFormat("HHmm").format(new Date());

        String time1 = st.substring(0, 2) + st.substring(3, 5);
        int dbstarttime = Integer.parseInt(time1);
        time1 = et.substring(0, 2) + et.substring(3, 5);
        int dbendtime = Integer.parseInt(time1);
        int curtime = Integer.parseInt(time);

        if (dbstarttime <= dbendtime) {
            if (!(curtime >= dbstarttime && curtime < dbendtime))
                finish();
        }
    }

    /**
     * Only "Harup" and "Cross" change the visible panels; any other value still becomes gameType
     * and changes how the list is filtered.
     */
    void select_game(String id) {
        gameType = id;
        if (id.equals("Harup")) {
            findViewById(R.id.play1).setVisibility(View.GONE);
            findViewById(R.id.play2).setVisibility(View.VISIBLE);
            findViewById(R.id.cross).setVisibility(View.GONE);
            findViewById(R.id.harup).setVisibility(View.VISIBLE);
        } else if (id.equals("Cross")) {
            findViewById(R.id.play1).setVisibility(View.VISIBLE);
            findViewById(R.id.play2).setVisibility(View.GONE);
            findViewById(R.id.cross).setVisibility(View.VISIBLE);
            findViewById(R.id.harup).setVisibility(View.GONE);
        }
    }

    void removeall() {
        for (int i = 0; i < 3; i++)
            e[i].setText("");
    }

}

/*
 * Lets the user build one bid entry for each number in an inclusive range, all at the same amount,
 * submit them in a single request, and view or delete bids already placed for the current game.
 * The pending entries are stored as JSON under the shared key ntonitems, which onCreate resets to
 * an empty array. The Add button writes that key, and a one-second handler loop and the Play
 * button read it back to compute the total. Placed bids are fetched once by Volley_MYBIDS into
 * four parallel lists plus a checkbox array, and ticked ids collect in to_delete for the delete
 * dialogs. Play passes the joined numbers and amounts to PlaceBid, which sends them with OkHttp
 * and returns to PlayChoice on success.
 */
package com.cyvalia.game.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.Adapters.NtoNAdapter;
import com.cyvalia.game.Models.NtoNModel;
import com.cyvalia.game.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Inherits the drawer, shared-preference, snackbar, toast and request-queue helpers it calls from
 * MainActivity.
 */
public class PlayNtoN extends MainActivity {

    /**
     * Pending entries built by the Add button. calculateprice() replaces this field with a fresh
     * copy parsed from ntonitems every second, so the stored JSON, not this list, decides the
     * total.
     */
    List<NtoNModel> ntoNModels = new ArrayList<>();

    /**
     * Parallel lists filled by Volley_MYBIDS: index i in each describes the same placed bid, and
     * chks[i] is that bid's row checkbox.
     */
    ArrayList<String> bidIds = new ArrayList<>();
    ArrayList<String> bidNumbers = new ArrayList<>();
    ArrayList<String> bidAmounts = new ArrayList<>();
    ArrayList<String> bidTimes = new ArrayList<>();

    /**
     * Ids of placed bids ticked for bulk deletion; delete_checker shows the Delete All button
     * whenever this list is non-empty.
     */
    List<String> to_delete = new ArrayList<>();

    int count;
    /**
     * One checkbox per placed bid, created once the bid list has loaded; until then it is null and
     * the select-all handler's exception is only logged.
     */
    CheckBox[] chks;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.neotoolight));

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_nto_n);
        viewStub.inflate();

        LinearLayout layout_status = findViewById(R.id.layout_status);
        if (layout_status != null)
        {
            layout_status.setVisibility(View.GONE);
        }

        findViewById(R.id.top_ic).setOnClickListener(view -> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname),tv(R.id.unumber));
        NotifyUser(R.id.bell1,R.id.bell2);
        setToolbarBalance(R.id.bal);
        tv(R.id.top_txt2).setText("Play Game");
        tv(R.id.gamename).setText(getShared("gamename") + " - ");

        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_up);
        slideUp.setDuration(1000);
        findViewById(R.id.animateTxt).startAnimation(slideUp);

        // Clears pending entries left over from an earlier visit, so the total starts at 0 and the
        // empty placeholder shows.
        putShared("ntonitems","[]");

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The task reschedules itself before doing any work, so an exception further down
                // cannot stop the one-second loop; it stops once the screen is destroyed. The first
                // run happens after 1 ms.
                if (!isDestroyed()) handler.postDelayed(this, 1000);

                setToolbarBalance(R.id.bal);
                calculateprice();
                delete_checker();

                try {
                    String endtime = getShared("PlayEndTime");

                    // Both times go through the same HH:mm:ss pattern, so they fall on the same
                    // epoch day and the difference covers only the time of day. For example, end
                    // 18:30:00 and now 18:28:55 give 65000 ms, shown as 00:01:05.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    Date end = formatter.parse(endtime);
                    Date now = formatter.parse(formatter.format(new Date()));

                    long diff = end.getTime() - now.getTime();

                    // An end time earlier in the day than now, including one across midnight,
                    // shows 00:00:00 instead of a negative count. A missing or unparsable
                    // PlayEndTime throws and leaves the previous text unchanged.
                    if (diff < 0 )
                        diff = 0;

                    long seconds = diff / 1000;
                    long hours = seconds / 3600;
                    long minutes = (seconds % 3600) / 60;
                    seconds = seconds % 60;

                    tv(R.id.remaining_time).setText(String.format("Remaining Time : %02d:%02d:%02d", hours, minutes, seconds));
                } catch (Exception ignore){}


                // The end-of-play check runs only while this window has focus. When the third
                // ';'-separated field of getCountdown's result contains "ended", the screen
                // switches to PlayGame.
                if (hasWindowFocus()) {
                    try {
                        if (getCountdown(getShared("PlayStartTime"),getShared("PlayEndTime")).split(";")[2].contains("ended")) {
                            startActivityFade(PlayGame.class);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 1);

        findViewById(R.id.add).setOnClickListener(view -> {
            try{

                if (edt(R.id.frm).getText().toString().isEmpty()){
                    sendSnackBarS("Please enter first number",tv(R.id.add));
                    return;
                }

                if (edt(R.id.to).getText().toString().isEmpty()){
                    sendSnackBarS("Please enter last number",tv(R.id.add));
                    return;
                }

                if (edt(R.id.amt).getText().toString().isEmpty()){
                    sendSnackBarS("Please enter amount",tv(R.id.add));
                    return;
                }

                // The amount is checked against minBidAmount before the numbers are parsed.
                // Non-numeric input makes parseInt throw, and the outer catch drops the click
                // silently.
                if (Integer.parseInt(edt(R.id.amt).getText().toString()) < getSharedInt("minBidAmount")){
                    sendSnackBarS("Min amount " + getSharedInt("minBidAmount"),tv(R.id.add));
                    return;
                }

                int frm = Integer.parseInt(edt(R.id.frm).getText().toString());
                int to = Integer.parseInt(edt(R.id.to).getText().toString());
                int amt = Integer.parseInt(edt(R.id.amt).getText().toString());

                // Requires a range of at least two numbers; equal values are rejected as well.
                if (frm >= to){
                    sendSnackBarL("First number should be lesser than last number",tv(R.id.add));
                    return;
                }

                // Each Add replaces the pending list instead of appending. For example, from 5 to
                // 8 at 10 gives four entries (5, 6, 7 and 8 passed through twoDigits) and a total
                // of 40.
                ntoNModels = new ArrayList<>();
                for (int i = frm; i <= to; i++) {
                    NtoNModel ntoNModel = new NtoNModel();
                    ntoNModel.setAmount(""+ amt);
                    ntoNModel.setNumber(twoDigits(""+ i));
                    ntoNModels.add(ntoNModel);
                }
                // The range is persisted before the adapter is rebuilt, because calculateprice and
                // the Play button read only the stored JSON.
                putShared("ntonitems",gson.toJson(ntoNModels));
                setuprecycler();
                calculateprice();

            }catch (Exception ignored){}
        });

        findViewById(R.id.delete_all).setOnClickListener(view -> {
            try {
                delete_all_bid();
            } catch (Exception e){ Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage()); }
        });
        
        findViewById(R.id.chk).setOnClickListener(view -> {
            try {
                if (chk(R.id.chk).isChecked()) {
                    // Select-all adds every loaded bid id not already ticked to the deletion list.
                    // chks is indexed in step with bidIds by the bid loader.
                    for (int k = 0; k < bidIds.size(); k++) {
                        if (!to_delete.contains(bidIds.get(k))) to_delete.add(bidIds.get(k));
                        chks[k].setChecked(true);
                    }
                }
                else {
                    to_delete = new ArrayList<>();
                    for (int k = 0; k < bidIds.size(); k++) {
                        chks[k].setChecked(false);
                    }
                }
            } catch (Exception e){ Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage()); }
        });

        findViewById(R.id.play).setOnClickListener(view -> {
            String numbers = "";
            String amounts = "";
            try {

                // The submission is built from the stored entries, so it matches the total the
                // timer last displayed.
                List<NtoNModel> selectedBids = custstrToList(getShared("ntonitems","[]"));

                // The one-argument calculateprice returns the sum and also writes it to the total
                // view. A total above the stored Balance opens the buy-points dialog instead of
                // sending.
                if (calculateprice(selectedBids) > Integer.parseInt(getShared("Balance", "0"))) {
                    show_dialog_insuff();
                    return;
                }
                if (calculateprice(selectedBids) == 0) {
                    sendSnackBarL("Add some numbers before bidding",tv(R.id.add));
                    return;
                }

                // Numbers and amounts are joined with a space each. The trailing space is cut off
                // below, which the zero-total check above keeps from running on empty strings.
                for (int i = 0; i < selectedBids.size(); i++) {
                    numbers += selectedBids.get(i).getNumber() + " ";
                    amounts += selectedBids.get(i).getAmount() + " ";
                }
                sendToast("Placing Bids...");

                // Play is hidden while the request is in flight to prevent a second submission.
                // A non-true status or a failed request shows it again.
                findViewById(R.id.play).setVisibility(View.GONE);

                // PlaceBid only builds the URL and enqueues the call; OkHttp runs the request on
                // its own threads.
                Thread thread = new Thread(new PlaceBid(numbers.substring(0,numbers.length() - 1),amounts.substring(0,amounts.length() - 1)));
                thread.start();
            } catch (Exception ignored){}
        });

        Volley_MYBIDS();
    }

    void Volley_MYBIDS() {
        // Fetches this user's placed bids for the current game; the d parameter is sent empty.
        String url = getShared("host") + "findBids3.php?a=" + getShared("userID") + "&b=" + getShared("gameid") + "&c=jodi&d=";
        StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    tv(R.id.loading).setText("No Bids Placed");
                    // drop the last two characters of the response and close the JSON array
                    String resString = response.substring(0, response.length() - 2);
                    resString = resString + "]";

                    JsonElement root = new JsonParser().parse(resString);
                    JsonArray jsonArray = root.getAsJsonArray();

                    // chks is sized to this response, so its indices match the entries appended to
                    // the bid lists in this loop.
                    count = jsonArray.size();
                    chks = new CheckBox[count];
                    for (int i = 0; i < count; i++) {
                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        // JsonElement.toString() returns JSON text, so a string value keeps its
                        // quotes; removing the first and last characters drops them. Each of the
                        // four fields is handled the same way.
                        bidIds.add(jsonObject.get("id").toString().substring(1,jsonObject.get("id").toString().length() - 1));
                        bidNumbers.add(jsonObject.get("number").toString().substring(1,jsonObject.get("number").toString().length() - 1));
                        bidAmounts.add(jsonObject.get("amount").toString().substring(1,jsonObject.get("amount").toString().length() - 1));
                        bidTimes.add(jsonObject.get("time").toString().substring(1,jsonObject.get("time").toString().length() - 1));
                    }

                    Typeface type = Typeface.createFromAsset(getAssets(), "font1.ttf");
                    LayoutInflater inflater1 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    LinearLayout linearLayout = findViewById(R.id.ntcontainer);

                    try {
                        View[] childView = new View[count];
                        for (int i = 0; i < count; i++) {

                            childView[i] = inflater1.inflate(R.layout.mybids, null);

                            TextView cnt1 = childView[i].findViewById(R.id.cnt1);
                            cnt1.setTypeface(type);

                            TextView cnt2 = childView[i].findViewById(R.id.cnt2);
                            cnt2.setTypeface(type);

                            TextView cnt3 = childView[i].findViewById(R.id.cnt3);
                            cnt3.setTypeface(type);

                            // Each row shows the formatted time, the number and the amount, and
                            // each value is passed through Html.fromHtml.
                            cnt1.setText(Html.fromHtml(formatTime(bidTimes.get(i))));
                            cnt2.setText(Html.fromHtml(bidNumbers.get(i)));
                            cnt3.setText(Html.fromHtml(bidAmounts.get(i)));

                            int finalI = i;
                            chks[finalI] = childView[i].findViewById(R.id.chk);
                            // finalI ties this checkbox to its own bid id, so ticking adds that id
                            // to to_delete and unticking removes one occurrence of it.
                            chks[finalI].setOnClickListener(view -> {
                                try{
                                    if(chks[finalI].isChecked()){
                                        to_delete.add(""+ bidIds.get(finalI));
                                    }
                                    else {
                                        to_delete.remove(""+ bidIds.get(finalI));
                                    }
                                }catch (Exception e){ Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage()); }
                            });

                            // The l3 view deletes only this row's bid, after confirmation.
                            childView[i].findViewById(R.id.l3).setOnClickListener(view -> {
                                try{ deletebid(bidIds.get(finalI)); }catch (Exception e){ Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage()); }
                            });

                            linearLayout.addView(childView[i]);
                            // The placeholder is hidden once a row is added. With zero bids it
                            // stays visible and reads "No Bids Placed".
                            tv(R.id.loading).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e("ERROR4", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                } catch (Exception e) { log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage()); }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                sendToast("Try Again");
            }
        });
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Reloads the pending entries from ntonitems, sums their amounts into the total view, and
     * shows either the empty placeholder or the list. The timer calls it every second, and the Add
     * button calls it after building entries.
     */
    void calculateprice() {
        int amount = 0;
        ntoNModels = custstrToList(getShared("ntonitems","[]"));
        for (int t = 0; t < ntoNModels.size(); t++) {
            amount = amount + Integer.parseInt(ntoNModels.get(t).getAmount());
        }
        tv(R.id.total).setText(""+ amount);

        if (amount == 0){
            findViewById(R.id.loading2).setVisibility(View.VISIBLE);
            findViewById(R.id.recycler).setVisibility(View.GONE);
        }else{
            findViewById(R.id.loading2).setVisibility(View.GONE);
            findViewById(R.id.recycler).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Sums the given entries and writes the total; an empty list gives 0. A non-numeric amount
     * makes parseInt throw to the caller.
     */
    int calculateprice(List<NtoNModel> selectedbids) {
        int amount = 0;
        for (int t = 0; t < selectedbids.size(); t++) {
            amount = amount + Integer.parseInt(selectedbids.get(t).getAmount());
        }
        tv(R.id.total).setText(""+ amount);
        return amount;
    }
    /**
     * Builds a new adapter over the current ntoNModels on each Add, replacing the previous one.
     */
    private void setuprecycler() {

        RecyclerView recyclerView = findViewById(R.id.recycler);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        NtoNAdapter mAdapter = new NtoNAdapter(ntoNModels,getApplicationContext());

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Polled by the one-second loop, so the Delete All button follows row, select-all and clear
     * changes within a second.
     */
    void delete_checker(){
        if (to_delete.size() > 0){
            findViewById(R.id.delete_all).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.delete_all).setVisibility(View.GONE);
        }
    }
    /**
     * Joins the ticked ids with single spaces and passes them to Volley_DELETEBID in one call,
     * after confirmation. The button that opens this dialog is visible only while to_delete is
     * non-empty.
     */
    void delete_all_bid() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Delete Selected Bids")
                .setMessage("Do you want to delete all selected bids, You cannot restore it later.")
                .setCancelable(true)
                .setPositiveButton("Delete All",
                        (dialog, id) -> {
                            String delete= "";
                            for (int x = 0;x<to_delete.size();x++) {
                                delete += to_delete.get(x)+" ";
                            }
                            sendToast("Deleting...");Volley_DELETEBID(delete.substring(0,delete.length()-1));
                        })
                .setNegativeButton("Cancel",
                        (dialog, id) -> {
                        })
                .show();
    }
    /**
     * Confirms before sending a single bid id to Volley_DELETEBID.
     */
    void deletebid(String ids) {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Delete Bid")
                .setMessage("Do you want to delete this bid, You cannot restore it later.")
                .setCancelable(true)
                .setPositiveButton("Delete",
                        (dialog, id) -> Volley_DELETEBID(ids))
                .setNegativeButton("Cancel",
                        (dialog, id) -> {
                        })
                .show();
    }
    /**
     * Shown when the pending total exceeds the stored balance; the positive button opens
     * PointsAdd.
     */
    void show_dialog_insuff() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Insufficient Points")
                .setMessage("You donot have enough points to place a bid.")
                .setCancelable(true)
                .setPositiveButton("Buy Points",
                        (dialog, id) -> {
                            startActivityFade(PointsAdd.class);
                        })
                .setNegativeButton("Cancel",
                        (dialog, id) -> {
                        })
                .show();
    }

    /**
     * Back always goes to PlayChoice through startActivityFade, replacing the default back
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        startActivityFade(PlayChoice.class);
    }

    /**
     * Sends one request carrying every pending number and amount; the strings are space-separated
     * lists built by the Play button.
     */
    public class PlaceBid implements Runnable {
        private String number;
        private String amount;

        public PlaceBid(String number, String amount){
            this.number = number;
            this.amount = amount;
        }

        @Override
        public void run() {
            OkHttpClient client = new OkHttpClient();
            // The same amount list is passed in f, g and h.
            String url = getShared("host") + "makeBidNew.php?a=" + getShared("userID") + "&b=" + getShared("gameid") + "&c=jodi&d=nton&e=" + number + "&f=" + amount + "&g=" + amount + "&h=" + amount;
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Both network failures and non-2xx replies reach this handler. It shows Play
                    // again so the user can retry; the exception argument is not used.
                    runOnUiThread(() -> { findViewById(R.id.play).setVisibility(View.VISIBLE); sendToast("Try Again"); });
                }
                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // A non-2xx reply is closed and handled as a failure.
                    if (response.isSuccessful()) {
                        // The body is read here, off the UI thread; view and toast calls need the
                        // UI thread, so the rest of the handling is posted there.
                        final String resString = response.body().string();
                        runOnUiThread(new Runnable() { @Override public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                // Only the string "true" counts as success. Any other status text
                                // is shown as a toast and re-enables Play. A reply that is not
                                // JSON or has no status is only logged, and Play stays hidden.
                                if (jsonObject.get("status").toString().equals("true")) {
                                    Notify("Bids Placed Successfully","Keep using our app to check whether yours number got in or not.");
                                    sendToast("Bid Placed Successfully");
                                    // The server's returned balance is stored locally, which the
                                    // toolbar reads on its next refresh.
                                    putShared("Balance",jsonObject.get("balance").toString());

                                    startActivityFade(PlayChoice.class);
                                } else{
                                    findViewById(R.id.play).setVisibility(View.VISIBLE);
                                    sendToast(jsonObject.get("status").toString());
                                }
                            } catch (Exception e) {
                                Log.e("ERROR6",e.toString());
                            }
                        }});
                    } else {
                        response.close();
                        onFailure(call, null);
                    }
                }
            });
        }
    }
}

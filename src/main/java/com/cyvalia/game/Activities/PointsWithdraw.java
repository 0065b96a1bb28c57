/*
 * Lets the user request a withdrawal from their wallet balance inside the shared drawer screen.
 * Typing an amount triggers calculateInterest, which adds a percentage processing fee and stores
 * the total in fields. handleWithdraw checks that total against the daily request limit, the
 * balance, the minimum that must stay in the wallet and the minimum withdrawal before
 * sendWithdrawRequest sends it with OkHttp. Volley_Bank, started from onCreate, caches the user's
 * payout details in shared storage, and sendWithdrawRequest reads those cached values to build the
 * HTML description it sends. A withdraw time window, checked once in onCreate, can disable the pay
 * button, and onResume refreshes the notices around the form.
 */
package com.cyvalia.game.Activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;

import com.android.volley.toolbox.StringRequest;
import com.cyvalia.game.Chat.Activities.ChatActivity;
import com.cyvalia.game.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PointsWithdraw extends MainActivity {

    /**
     * Both are written only by calculateInterest and read by handleWithdraw and
     * sendWithdrawRequest, so they always reflect the last parsed amount, or 0 after unparsable
     * input.
     */
    double service_fee, total_withdraw;
    /**
     * Captured at submit time and sent as the net amount, which excludes the fee included in
     * total_withdraw.
     */
    String user_entered_amt;
    List<String> payment_modes = new ArrayList<>(), payment_types = new ArrayList<>();
    List<Double> payment_charges = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_withdrawpoints);
        // The withdraw form is inflated into the drawer layout's stub, so every findViewById below
        // for form views depends on this inflate having run first.
        viewStub.inflate();

        LinearLayout topStatusLayout = findViewById(R.id.layout_status);
        // The status strip may not exist in this layout, hence the null check before hiding it.
        if (topStatusLayout != null) topStatusLayout.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.top_txt2).setText("Withdraw Money");




        EditText col2=findViewById(R.id.col2);
        col2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override public void beforeTextChanged(CharSequence s, int start,int count,int after) {}
            // Recalculating after every edit keeps total_withdraw in step with the field, so the
            // pay button never validates a stale amount.
            @Override public void afterTextChanged(Editable s) { calculateInterest();}
        });
        findViewById(R.id.send).setOnClickListener(view -> {
            Intent i=new Intent(this, ChatActivity.class);
            // Conversation id 0 is passed with the user and device ids when opening the support
            // chat.
            i.putExtra("conversation_id", 0);
            i.putExtra("user_id", getShared("userID"));
            i.putExtra("device_uuid", getShared("device_uuid"));
            startActivity(i);
        });
        // This listener is replaced further down when the current time falls outside the withdraw
        // window, so the timing check must run after this line.
        findViewById(R.id.pay).setOnClickListener(view -> handleWithdraw(col2));

        // Check Withdraw Timing
        String withdrawTime = trim(getShared("withdrawTime"));
        if (!withdrawTime.isEmpty()) {
            try {
                // Expected Format: "10:00 AM - 02:00 PM"
                String[] times = withdrawTime.split("\\s+-\\s+");
                if (times.length == 2) {
                    SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                    SimpleDateFormat sdfHour = new SimpleDateFormat("h a", Locale.ENGLISH);
                    SimpleDateFormat sdfNow = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                    
                    Date start, end;
                    try {
                        start = sdf.parse(times[0].trim());
                    } catch (Exception e) {
                        // Falls back to the hour-only form, so "10 AM" parses when "h:mm a" fails.
                        start = sdfHour.parse(times[0].trim());
                    }
                    try {
                        end = sdf.parse(times[1].trim());
                    } catch (Exception e) {
                        end = sdfHour.parse(times[1].trim());
                    }
                    
                    Date now = sdfNow.parse(sdfNow.format(new Date()));
                    start = sdfNow.parse(sdfNow.format(start));
                    // Round-tripping through "HH:mm" strips the date, so now, start and end all
                    // lie on the same reference day and compare by time of day alone.
                    end = sdfNow.parse(sdfNow.format(end));

                    boolean inTime = false;
                    if (start.before(end) || start.equals(end)) {
                        inTime = !now.before(start) && !now.after(end);
                    } else { // Overnight
                        // For a window such as "10:00 PM - 02:00 AM", start 22:00 is after end
                        // 02:00, so 23:00 and 01:30 both count as inside while 12:00 does not.
                        inTime = !now.before(start) || !now.after(end);
                    }

                    if (!inTime) {
                        findViewById(R.id.pay).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.Gray)));
                        String finalWithdrawTime = withdrawTime;
                        // Outside the window the pay button is greyed and tapping it only shows
                        // the allowed hours, so handleWithdraw is never reached.
                        findViewById(R.id.pay).setOnClickListener(view -> sendToast("Withdraw Time : " + finalWithdrawTime));
                    }
                }
            } catch (Exception ignored) {}
        }

        Volley_Bank();
    }

    @Override protected void onResume() {
        super.onResume();
        // The lambda given to Volley_Company reads shared values such as withdrawpoint,
        // withdrawTime and the request counts to refresh the notices on each resume.
        Volley_Company(false, () -> {
            setHtmlText(R.id.trouble, getShared("withdrawpoint"));

            // Show Withdraw Time
            String withdrawTime = trim(getShared("withdrawTime"));
            if (!withdrawTime.isEmpty()) {
                tv(R.id.timings).setText(HtmlCompat.fromHtml("Withdraw Time : <b>" + withdrawTime + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                tv(R.id.timings).setVisibility(View.VISIBLE);
            } else tv(R.id.timings).setVisibility(View.GONE);

            // Show Request Limit
            String usageStr = getShared("User_Withdraw_Req");
            String limitStr = getShared("withdraw_limit");
            // The usage line shows only when both the used count and the limit are non-null, as in
            // "2 / 5".
            if (usageStr != null && limitStr != null) {
                tv(R.id.limit).setText(HtmlCompat.fromHtml("Used Daily Withdraw Requests : <b>" + usageStr + " / " + limitStr + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                tv(R.id.limit).setVisibility(View.VISIBLE);
            } else tv(R.id.limit).setVisibility(View.GONE);
            tv(R.id.send).setText(HtmlCompat.fromHtml( "Any Issues? <font color='#ff1100'><b>Contact us</b></font>",HtmlCompat.FROM_HTML_MODE_LEGACY));
        });
    }

    /**
     * Maps null to an empty string so that callers can test isEmpty without a null check.
     */
    String trim(String s) { return s == null ? "" : s.trim(); }

    /**
     * Renders the text as legacy HTML and hides the view when the value is blank, so no empty box
     * is left on screen.
     */
    void setHtmlText(int id, String s) {
        s = trim(s);
        if (!s.isEmpty()) { tv(id).setText(HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY)); tv(id).setVisibility(View.VISIBLE); }
        else tv(id).setVisibility(View.GONE);
    }

    void handleWithdraw(EditText col2) {
        try {
            user_entered_amt = col2.getText().toString();
            // The checks run in this order and stop at the first failure, showing its message on
            // the amount field instead of sending anything.
            if (getSharedInt("User_Withdraw_Req") >= getSharedInt("withdraw_limit")) {col2.setError("Daily Request Limit Reached");return;}
            if (total_withdraw > getSharedInt("Balance")) { col2.setError("Available : " + getShared("Balance")); return; }
            // With Balance 5000, minstay 500 and total_withdraw 4600, 5000 - 4600 = 400 is below
            // 500, so the request is rejected.
            if (getSharedInt("Balance") - total_withdraw < getSharedInt("minstay")) { col2.setError("You should leave " + getShared("minstay") + " in wallet"); return; }
            // Unparsable input leaves total_withdraw at 0, so this check rejects it whenever the
            // minimum withdrawal is positive.
            if (total_withdraw < getSharedInt("withdrawl")) { col2.setError("Min Withdraw : " + getShared("withdrawl")); return; }

            sendToast("Processing Request...");
            sendWithdrawRequest();
        } catch (Exception e) { Log.e("ERROR", e.getMessage()); }
    }

    void sendWithdrawRequest() {
        OkHttpClient client = new OkHttpClient();
        // Builds an HTML block with one section per non-blank cached payout field, using the
        // values Volley_Bank stored, joined by <br> tags.
        String payment_details = "";
        if (!getShared("acc_upiid").trim().isEmpty()) payment_details += "----UPI----<br>" + getShared("acc_upiid");
        if (!getShared("acc_paytm").trim().isEmpty()) payment_details += "<br>----PAYTM----<br>" + getShared("acc_paytm");
        if (!getShared("acc_gpay").trim().isEmpty()) payment_details += "<br>----GPAY----<br>" + getShared("acc_gpay");
        if (!getShared("acc_phonepe").trim().isEmpty()) payment_details += "<br>----PHONEPE----<br>" + getShared("acc_phonepe");
        if (!getShared("acc_number").trim().isEmpty()) payment_details += "<br>----BANK ACCOUNT----<br>Acc No : " + getShared("acc_number");
        if (!getShared("acc_holder").trim().isEmpty()) payment_details += "<br>Acc Name : " + getShared("acc_holder");
        if (!getShared("acc_ifsc").trim().isEmpty()) payment_details += "<br>IFSC : " + getShared("acc_ifsc");
        if (!getShared("acc_pin").trim().isEmpty()) payment_details += "<br>Pin : " + getShared("acc_pin");
        if (!getShared("acc_phone").trim().isEmpty()) payment_details += "<br>Phone : " + getShared("acc_phone");

        String url = Uri.parse(getShared("host") + "withdrawPoints.php").buildUpon()
                .appendQueryParameter("a", getShared("userID"))
                .appendQueryParameter("b", String.valueOf(total_withdraw))
                .appendQueryParameter("c", payment_details + ",<br><br><font color='red'>Net Withdraw : " + user_entered_amt + "</font>")
                .build().toString();

        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            // OkHttp invokes these callbacks off the main thread, so every toast and navigation is
            // posted back with runOnUiThread.
            @Override public void onFailure(Call call, IOException e) { Log.e("ERROR", e.getMessage()); runOnUiThread(() -> sendToast("Try Again")); }
            @Override public void onResponse(Call call, Response response) throws IOException {
                String res = response.body() != null ? response.body().string() : "";
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(new JSONTokener(res));
                        // Only a status value equal to the string "true" counts as success and
                        // returns to Home; any other status text is shown to the user as a toast.
                        if (jsonObject.get("status").equals("true")) runOnUiThread(() -> { sendToast("Request Taken Successfully");startActivityFade(Home.class); });
                        else { String s = jsonObject.get("status").toString(); runOnUiThread(() -> sendToast(s)); }
                    } catch (Exception e) { Log.e("ERROR", e.toString()); runOnUiThread(() -> sendToast("Try Again")); }
                } else runOnUiThread(() -> sendToast("Try Again"));
            }
        });
    }

    void calculateInterest() {
        try {
            // An empty, decimal or non-numeric entry makes parseInt throw, and the catch then
            // resets the total and the button label.
            int amt=Integer.parseInt(edt(R.id.col2).getText().toString());
            double serviceCharge = getSharedDouble("upi_service");
            // With amt 1000 and upi_service 2, service_fee is 1000 * 2 / 100 = 20 and
            // total_withdraw is 1020.
            service_fee = (amt * serviceCharge) / 100.0;
            total_withdraw = amt + service_fee;

            // The button shows only the typed amount, while the fee appears separately in the
            // cutoff line.
            tv(R.id.pay).setText(Html.fromHtml("Withdraw ₹" + amt));
            if (serviceCharge > 0) {
                tv(R.id.cutoff).setVisibility(View.VISIBLE);
                tv(R.id.cutoff).setText("+ Processing Fee ₹" + service_fee + " (" + serviceCharge + "%)");
            } else {
                tv(R.id.cutoff).setVisibility(View.GONE);
            }
        } catch (Exception e) { total_withdraw = 0; tv(R.id.pay).setText("Withdraw"); tv(R.id.cutoff).setText(""); }
    }




    void Volley_Bank() {
        String URL = getShared("host") + "bankDetails.php?a=" + getShared("userID");
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, URL, response -> {
            try {
                // A "[]" body means no saved details, so both the cache and the form fields are
                // blanked to avoid leaving older values in place.
                if (response.trim().equals("[]")) {
                    putShared("acc_number", "");
                    putShared("acc_holder", "");
                    putShared("acc_ifsc", "");
                    putShared("acc_pin", "");
                    putShared("acc_city", "");
                    putShared("acc_phone", "");
                    putShared("acc_upiid", "");
                    putShared("acc_paytm", "");
                    putShared("acc_gpay", "");
                    putShared("acc_phonepe", "");

                    edt(R.id.acc_number).setText("");
                    edt(R.id.acc_holder).setText("");
                    edt(R.id.acc_ifsc).setText("");
                    edt(R.id.acc_pin).setText("");
                    edt(R.id.acc_city).setText("");
                    edt(R.id.acc_phone).setText("");
                    edt(R.id.upi_id).setText("");
                    edt(R.id.paytm).setText("");
                    edt(R.id.gpay).setText("");
                    edt(R.id.phonepe).setText("");
                } else {
                    // Only these seven keys are refreshed here; acc_pin, acc_city and acc_phone
                    // keep whatever value was cached before.
                    JSONObject j = new JSONObject(new JSONTokener(response));
                    putShared("acc_number", j.optString("acc_number"));
                    putShared("acc_holder", j.optString("acc_holder"));
                    putShared("acc_ifsc", j.optString("acc_ifsc"));
                    putShared("acc_upiid", j.optString("acc_upiid"));
                    putShared("acc_paytm", j.optString("acc_paytm"));
                    putShared("acc_gpay", j.optString("acc_gpay"));
                    putShared("acc_phonepe", j.optString("acc_phonepe"));
                }
            } catch (Exception e) { Log.e("BANK_ERROR", e.getMessage()); }
        }, error -> sendToast("Try Again"));
        mRequestQueue.add(request);
    }

    /**
     * Back navigates to Home through startActivityFade rather than returning to the previous
     * screen.
     */
    @Override public void onBackPressed() { startActivityFade(Home.class); }
}

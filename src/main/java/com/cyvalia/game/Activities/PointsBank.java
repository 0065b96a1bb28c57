/*
 * Shows and edits the user's payout details, a bank account plus a UPI id and payment-app ids,
 * inside the drawer shell. On create the fields are prefilled from shared preferences, and
 * Volley_Bank then fetches the server copy, which overwrites them when it arrives. Save first
 * checks the password typed in col1 against the stored one. It then validates according to which
 * of bank and UPI the stored flags enable and writes every field to shared preferences.
 * Volley_Bank_Update builds its request from those preferences, so the putShared calls must run
 * before it; success returns to Home.
 */
package com.cyvalia.game.Activities;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvalia.game.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PointsBank extends MainActivity
{
    boolean fingerprint=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_bank_details);
        viewStub.inflate();

        LinearLayout layout = findViewById(R.id.layout_status);
        if(layout!=null)layout.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener((View v) -> { dl(R.id.drawer_layout).openDrawer(Gravity.START); });

        setUserData(tv(R.id.uname),tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);

        tv(R.id.top_txt2).setText("UPI & Bank Details");

        // The request is asynchronous, so the prefill from shared preferences below runs first and
        // the server values replace it once the response arrives.
        Volley_Bank();

        tv(R.id.trouble).setText(getShared("bankdetails"));
        // The plain text set just above is replaced here by rendered HTML; API 24 and later take
        // the two-argument form with the legacy mode flag, older versions the single-argument
        // form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            tv(R.id.trouble).setText(Html.fromHtml(getShared("bankdetails"),Html.FROM_HTML_MODE_LEGACY));
        else
            tv(R.id.trouble).setText(Html.fromHtml(getShared("bankdetails")));

        // UPI IS ENABLED OR NOT
        if(getShared("enableupi").equals("Y"))
            findViewById(R.id.upienable).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.upienable).setVisibility(View.GONE);


        // BANK IS ENABLED OR NOT
        View bankenable = findViewById(R.id.bankenable);
        // Comparing with the literal first keeps this check from throwing if the stored value were
        // null.
        if("Y".equals(getShared("enablebank")))
            bankenable.setVisibility(View.VISIBLE);
        else
            bankenable.setVisibility(View.GONE);


        // BANK DETAILS CODE
        edt(R.id.acc_number).setText(getShared("acc_number"));
        edt(R.id.acc_holder).setText(getShared("acc_holder"));
        edt(R.id.acc_pin).setText(getShared("acc_pin"));
        edt(R.id.acc_city).setText(getShared("acc_city"));
        edt(R.id.acc_ifsc).setText(getShared("acc_ifsc"));
        // The filter upper-cases characters entered from now on, so IFSC codes are typed in
        // capitals.
        edt(R.id.acc_ifsc).setFilters(new InputFilter[]{ new InputFilter.AllCaps()});
        edt(R.id.acc_phone).setText(getShared("acc_phone"));

        // FETCHING DATA FROM SHARED PREFERENCES
        edt(R.id.upi_id).setText(getShared("acc_upiid"));
        edt(R.id.paytm).setText(getShared("acc_paytm"));
        edt(R.id.gpay).setText(getShared("acc_gpay"));
        edt(R.id.phonepe).setText(getShared("acc_phonepe"));

        findViewById(R.id.save).setOnClickListener((View view) ->
        {
            // Both sides are trimmed, so leading or trailing spaces in the typed password are
            // ignored.
            if(!edt(R.id.col1).getText().toString().trim().equals(getShared("password").trim()))
            {
                sendToast("Incorrect Password");
                return;
            }

            boolean bankEnabled = "Y".equals(getShared("enablebank"));
            boolean upiEnabled = "Y".equals(getShared("enableupi"));
            // A complete bank set needs, after trimming, a holder of at least 5, an account number
            // of at least 9, an IFSC of at least 11 and a PIN of at least 6 characters. A
            // 10-character IFSC makes the whole flag false.
            boolean bankFieldsFilled = edt(R.id.acc_holder).getText().toString().trim().length() >= 5 &&
                    edt(R.id.acc_number).getText().toString().trim().length() >= 9 &&
                    edt(R.id.acc_ifsc).getText().toString().trim().length() >= 11 &&
                    edt(R.id.acc_pin).getText().toString().trim().length() >= 6;
            String upiId = edt(R.id.upi_id).getText().toString().trim();
            String paytm = edt(R.id.paytm).getText().toString().trim();
            String gpay = edt(R.id.gpay).getText().toString().trim();
            String phonepe = edt(R.id.phonepe).getText().toString().trim();
            // Text in any one of the four payment fields is enough to count as UPI details.
            boolean upiFieldsFilled = !upiId.isEmpty() || !paytm.isEmpty() || !gpay.isEmpty() || !phonepe.isEmpty();

            // The three branches cover both enabled, only bank, and only UPI. When neither flag is
            // "Y", no validation runs and saving goes straight ahead.
            if (bankEnabled && upiEnabled)
            {
                // Both enabled: require at least one filled COMPLETELY
                if (!bankFieldsFilled && !upiFieldsFilled)
                {
                    // If some bank field is filled but not completely, show error for that field
                    boolean anyBankFieldFilled = edt(R.id.acc_holder).getText().toString().trim().length() > 0 ||
                            edt(R.id.acc_number).getText().toString().trim().length() > 0 ||
                            edt(R.id.acc_ifsc).getText().toString().trim().length() > 0 ||
                            edt(R.id.acc_pin).getText().toString().trim().length() > 0;
                    // When the user has started on the bank details, the fields are checked in the
                    // order holder, number, IFSC, PIN. Only the first short field gets the error
                    // and focus, and the handler stops there.
                    if (anyBankFieldFilled) {
                        if (edt(R.id.acc_holder).getText().toString().length() < 5) {
                            edt(R.id.acc_holder).setError("Enter Full Name");
                            edt(R.id.acc_holder).requestFocus();
                            return;
                        }
                        if (edt(R.id.acc_number).getText().toString().length() < 9) {
                            edt(R.id.acc_number).setError("Minimum of 9 digit");
                            edt(R.id.acc_number).requestFocus();
                            return;
                        }
                        if (edt(R.id.acc_ifsc).getText().toString().length() < 11) {
                            edt(R.id.acc_ifsc).setError("IFSC must be 11 characters");
                            edt(R.id.acc_ifsc).requestFocus();
                            return;
                        }
                        if (edt(R.id.acc_pin).getText().toString().length() < 6) {
                            edt(R.id.acc_pin).setError("Pin must be 6 digits");
                            edt(R.id.acc_pin).requestFocus();
                            return;
                        }
                    }


                    // Reached when no bank field has text or every bank field passed its check
                    // above, so the user is asked for one complete set of either kind.
                    edt(R.id.upi_id).setError("Enter either Bank or UPI details");
                    edt(R.id.upi_id).requestFocus();
                    sendToast("Enter either Bank details or UPI details");
                    return;
                }
                // If bankFieldsFilled or upiFieldsFilled, proceed to save
            }
            else if (bankEnabled)
            {
                // Only bank enabled: require all bank fields filled
                if (edt(R.id.acc_holder).getText().toString().length() < 5) {
                    edt(R.id.acc_holder).setError("Enter Full Name");
                    edt(R.id.acc_holder).requestFocus();
                    return;
                }
                if (edt(R.id.acc_number).getText().toString().length() < 9) {
                    edt(R.id.acc_number).setError("Minimum of 9 digit");
                    edt(R.id.acc_number).requestFocus();
                    return;
                }
                if (edt(R.id.acc_ifsc).getText().toString().length() < 11) {
                    edt(R.id.acc_ifsc).setError("IFSC must be 11 characters");
                    edt(R.id.acc_ifsc).requestFocus();
                    return;
                }
                if (edt(R.id.acc_pin).getText().toString().length() < 6) {
                    edt(R.id.acc_pin).setError("Pin must be 6 digits");
                    edt(R.id.acc_pin).requestFocus();
                    return;
                }
            }
            else if (upiEnabled)
            {
                // Only UPI enabled: require at least one UPI field filled
                if (!upiFieldsFilled)
                {
                    // The error is attached to the UPI id field even when the user meant to fill a
                    // payment-app field, as that field stands for the whole group.
                    edt(R.id.upi_id).setError("Enter atleast one UPI detail");
                    edt(R.id.upi_id).requestFocus();
                    sendToast("Enter atleast one UPI detail");
                    return;
                }
            }

            // Store data in shared preferences
            putShared("acc_number",edt(R.id.acc_number).getText().toString());
            putShared("acc_holder",edt(R.id.acc_holder).getText().toString());
            putShared("acc_city",edt(R.id.acc_city).getText().toString());
            putShared("acc_pin",edt(R.id.acc_pin).getText().toString());
            putShared("acc_ifsc",edt(R.id.acc_ifsc).getText().toString());
            putShared("acc_upiid",edt(R.id.upi_id).getText().toString());
            putShared("acc_paytm",edt(R.id.paytm).getText().toString());
            putShared("acc_gpay",edt(R.id.gpay).getText().toString());
            putShared("acc_phonepe",edt(R.id.phonepe).getText().toString());
            putShared("acc_phone",edt(R.id.acc_phone).getText().toString());

            // Update UPI and Bank Details on server
            Volley_Bank_Update();
        });
    }

    /**
     * Reads every value back from shared preferences, not from the edit fields, and URI-encodes
     * each into parameters a to l. The button shows "Saving..." until a response or an error puts
     * "Save" back.
     */
    void Volley_Bank_Update()
    {
        tv(R.id.save).setText("Saving...");
        String url = getShared("host") + "bankDetailsUpdate.php?a=" + getShared("userID")+ "&b=" + Uri.encode(getShared("acc_number"))+ "&c=" + Uri.encode(getShared("acc_holder"))+ "&d=" + Uri.encode(getShared("acc_bank"))+ "&e=" + Uri.encode(getShared("acc_ifsc"))+ "&f=" + Uri.encode(getShared("acc_paytm"))+ "&g=" + Uri.encode(getShared("acc_gpay"))+ "&h=" + Uri.encode(getShared("acc_phonepe"))+ "&i=" + Uri.encode(getShared("acc_phone"))+ "&j=" + Uri.encode(getShared("acc_city"))+ "&k=" + Uri.encode(getShared("acc_pin"))+ "&l=" + Uri.encode(getShared("acc_upiid"));

        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    tv(R.id.save).setText("Save");
                    JSONObject jsonObject = new JSONObject(new JSONTokener(response));

                    // getString throws when "status" is missing, and the catch below only logs
                    // that case; any status other than "true" is shown as the toast text.
                    if(jsonObject.getString("status").equals("true"))
                    {
                        sendToast("Updated Successfully");
                        // Success leaves this screen for Home, so the user sees the saved values
                        // only on a later visit.
                        startActivityFade(Home.class);
                    }
                    else
                        sendToast(jsonObject.getString("status"));

                }
                catch (Throwable t)
                {
                    Log.e("BANK_UPDATE","LINE " + t.getStackTrace()[0] + " : " + t.getMessage());
                }
            }
        }, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) { tv(R.id.save).setText("Save"); sendToast("Try Again"); } });
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Fetches the server copy of the payout details and writes it into the ten edit fields without
     * touching shared preferences. A later Save uploads whatever the fields then hold.
     */
    void Volley_Bank()
    {
        String url = getShared("host") + "bankDetails.php?a=" + getShared("userID");

        StringRequest req = new StringRequest(Request.Method.GET, url, (String response) ->
        {
            try
            {
                // HANDLE "[]" AS EMPTY FIELD
                if (response.trim().equals("[]"))
                {
                    // A "[]" body means the server holds no record, so all ten fields are cleared,
                    // including any prefill from shared preferences.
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
                    return;
                }

                JSONObject j = new JSONObject(response);
                // optString returns an empty string for a missing key, so any field the server
                // omits is blanked rather than left unchanged.
                edt(R.id.acc_number).setText(j.optString("acc_number"));
                edt(R.id.acc_holder).setText(j.optString("acc_holder"));
                edt(R.id.acc_ifsc).setText(j.optString("acc_ifsc"));
                edt(R.id.acc_pin).setText(j.optString("acc_pin"));
                edt(R.id.acc_city).setText(j.optString("acc_city"));
                edt(R.id.acc_phone).setText(j.optString("acc_phone"));
                edt(R.id.upi_id).setText(j.optString("acc_upiid"));
                edt(R.id.paytm).setText(j.optString("acc_paytm"));
                edt(R.id.gpay).setText(j.optString("acc_gpay"));
                edt(R.id.phonepe).setText(j.optString("acc_phonepe"));
            }
            catch (Exception e)
            {
                Log.e("BANK_ERROR",e.getMessage());
            }
        }, error -> { Log.e("BANK_ERROR", error.toString()); });
        mRequestQueue.add(req);
    }

    /**
     * Back always opens Home instead of returning through the activity stack.
     */
    @Override
    public void onBackPressed() { startActivityFade(Home.class); }
}

/*
 * Shows an offline recharge form inside the shared drawer layout, where the user picks a payment
 * app, enters an amount and a 10-digit mobile number, and sends the request to the server. The
 * click handler on the pay view checks the input and stores it in the three fields.
 * Volley_AddPoints_Request then reads those fields to build its GET URL. A "true" status moves to
 * HistoryPassbook, and back navigation always goes to PointsAdd.
 */
package com.cyvalia.game.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvalia.game.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PointsAddManual extends MainActivity
{
    /**
     * Set by the pay click handler just before Volley_AddPoints_Request reads them, so the request
     * is only correct when sent from that handler.
     */
    String provider="", amount="", mobileNumber="";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);

        // The drawer shell is set first and the page layout is then inflated into its stub; the
        // later lookups of category, col2, col3 and pay only find views after this inflation.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_add_points_manual);
        viewStub.inflate();

        LinearLayout layout = findViewById(R.id.layout_status);
        if(layout!=null)layout.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener((View v) -> { dl(R.id.drawer_layout).openDrawer(Gravity.START); });

        setUserData(tv(R.id.uname),tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);

        tv(R.id.top_txt2).setText("Recharge Offline");

        imv(R.id.nav_ic3).setColorFilter(getResources().getColor(R.color.colorAccent));
        tv(R.id.nav_txt3).setTextColor(getResources().getColor(R.color.colorAccent));

        tv(R.id.trouble).setText(Html.fromHtml(getShared("addpointoffline")));

        Spinner spinner = findViewById(R.id.category);
        List<String> spinnerArray = new ArrayList<String>();
        // Each label is the app name, one space, then the stored value in parentheses, because the
        // pay handler cuts at the first space: "GPay (x)" yields "GPay".
        spinnerArray.add("Paytm ("+getShared("comp_paytm")+")");
        spinnerArray.add("GPay ("+getShared("comp_googlePe")+")");
        spinnerArray.add("PhonePe ("+getShared("comp_phonePe")+")");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,R.layout.spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final EditText col2=findViewById(R.id.col2);
        final EditText col3=findViewById(R.id.col3);

        col2.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                try
                {
                    // Mirrors the amount into the button text as the user types, e.g. typing 500
                    // shows "Request ₹500".
                    tv(R.id.pay).setText(Html.fromHtml("Request ₹"+String.valueOf(s)));
                }
                catch(Exception e)
                {
                    tv(R.id.pay).setText(Html.fromHtml("Request"));
                }
            }
        });

        findViewById(R.id.send).setOnClickListener((View v) -> { gotoUrl("https://wa.me/91"+getShared("comp_whatsapp")+"?text=Hi"); });

        findViewById(R.id.pay).setOnClickListener((View view) ->
        {
            try
            {
                // COLLECTING USER INPUT AND STORING IN VARIABLES
                provider=spinner.getSelectedItem().toString();
                provider=provider.substring(0,provider.indexOf(" "));
                amount=col2.getText().toString();
                mobileNumber=col3.getText().toString();

                // Integer.parseInt throws on empty, non-numeric or out-of-int-range text, and the
                // catch below then shows the same minimum-deposit error. With no stored minimum
                // the limit is 100, so 50 is rejected and 100 passes.
                if(Integer.parseInt(amount)<Integer.parseInt(getShared("minAddAmount","100")))
                {
                    col2.setError("Minimum Deposit : "+getShared("minAddAmount"));
                    col2.requestFocus();
                    return;
                }
                // Only the length is checked, so any ten characters pass.
                if(mobileNumber.length()!=10)
                {
                    col3.setError("Please Enter Valid Number");
                    col3.requestFocus();
                    return;
                }

                sendToast("Processing Request...");
                Volley_AddPoints_Request();
            }
            catch(Exception e)
            {
                Log.e("ERROR",e.toString());
                col2.setError("Minimum Deposit : "+getShared("minAddAmount"));
                col2.requestFocus();
            }
        });
    }

    // SENDING THE ADD POINTS REQUEST TO THE SERVER
    void Volley_AddPoints_Request()
    {
        // Query parameters a to d carry the user id, the provider name cut from the spinner label,
        // the amount and the mobile number.
        String url=getShared("host") + "addPointsM.php?" + "a=" + getShared("userID") + "&b=" + provider + "&c=" + Uri.encode(amount) + "&d=" + Uri.encode(mobileNumber);

        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(new JSONTokener(response));

                    // The server's "status" is compared as text, and any value other than "true"
                    // is shown to the user as the message.
                    if(jsonObject.get("status").toString().equals("true"))
                    {
                        sendToast("Your Request Taken Successfully");
                        startActivityFade(HistoryPassbook.class);
                    }
                    else
                        Toast.makeText(getApplicationContext(),jsonObject.get("status").toString(), Toast.LENGTH_SHORT).show();
                }
                catch(Exception e)
                {
                    // Parse failures are only logged, so the user sees no toast in that case.
                    Log.e("VOLLEY_ERROR","Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) { } });
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Back always opens PointsAdd instead of returning through the activity stack.
     */
    @Override
    public void onBackPressed() { startActivityFade(PointsAdd.class); }
}

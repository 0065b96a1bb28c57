/*
 * Registers a new account. The submit button checks the name, the ten-character number and the
 * password, then posts them with the referral code and a per-device UUID to register.php. A true
 * status saves the reply's account fields to preferences, marks the session logged in and starts
 * Splash. Any other status, an unparsable reply or a network error shows a short message on the
 * submit button for two seconds, then the button reads REGISTER again.
 */
package com.cyvalia.game.Activities;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyvalia.game.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthRegistration extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        findViewById(R.id.reg_login).setOnClickListener(v -> {
            finish();
        });
        findViewById(R.id.reg_submit).setOnClickListener(v -> {
            // The checks run one at a time, so only the first failing field gets the error and
            // focus. The name is trimmed for its check and when sent; the number is checked only
            // for length.
            if (edt(R.id.reg_name).getText().toString().trim().isEmpty()) {
                edt(R.id.reg_name).setError("Please Enter Name");
                edt(R.id.reg_name).requestFocus();
            } else if (edt(R.id.reg_number).getText().toString().length() != 10) {
                edt(R.id.reg_number).setError("Please Enter Valid Number");
                edt(R.id.reg_number).requestFocus();
            } else if (edt(R.id.reg_password).getText().toString().isEmpty()) {
                edt(R.id.reg_password).setError("Please Enter Password");
                edt(R.id.reg_password).requestFocus();
            } else {
                // The button label serves as progress text until makeDelay or success replaces it.
                tv(R.id.reg_submit).setText("Validating...");
                Volley_Register();
            }
        });
    }

    void Volley_Register() {
        // The device UUID is made once: a missing or empty preference gets a new random value,
        // stored before the request so later readers such as the chat menu in setUserData get the
        // same value.
        String uuid = getShared("device_uuid");
        if (uuid == null || uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            putShared("device_uuid", uuid);
        }
        // A final copy is needed because uuid is reassigned above, and getParams in the anonymous
        // request class captures this value.
        final String deviceUuid = uuid;
        String URL = getShared("host") + "register.php";
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject = new JSONObject(new JSONTokener(response));
                // The status is compared as text, so a JSON true and the string "true" both count
                // as success. Any other value is itself shown on the button as the error.
                if (jsonObject.get("status").toString().equals("true")) {
                    putShared("userID", jsonObject.get("userid").toString());
                    putShared("Username", jsonObject.get("username").toString());
                    putShared("password", jsonObject.get("password").toString());
                    putShared("Number", jsonObject.get("phone").toString());
                    putShared("refcode", jsonObject.get("refcode").toString());
                    putShared("ownrefcode", jsonObject.get("ownrefcode").toString());
                    putShared("userrole", jsonObject.get("userrole").toString());
                    sendToast("Welcome " + jsonObject.get("username").toString());
                    tv(R.id.reg_submit).setText("Registered");
                    // Logged is set before Splash starts, and Splash routes on it, so the user
                    // lands on Home.
                    putShared("Logged", "true");
                    startActivityFade(Splash.class);
                } else {
                    makeDelay(R.id.reg_submit, jsonObject.get("status").toString(), "REGISTER");
                }
            } catch (Exception e) {
                makeDelay(R.id.reg_submit, "Try Again", "REGISTER");
            }
        }, error -> {
            makeDelay(R.id.reg_submit, "Time Out", "REGISTER");
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("a", edt(R.id.reg_name).getText().toString().trim());
                params.put("b", edt(R.id.reg_number).getText().toString());
                params.put("c", edt(R.id.reg_password).getText().toString());
                params.put("d", edt(R.id.reg_refcode).getText().toString().trim());
                params.put("f", deviceUuid);
                return params;
            }
        };
        mRequestQueue.add(mStringRequest);
    }
}

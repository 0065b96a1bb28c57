/*
 * Signs a user in with phone and password, prefilling both from values saved by recovery or an
 * earlier login. The login button checks that both fields are non-empty, then Volley_Login posts
 * them with a per-install device UUID to login.php. On success the returned profile is stored,
 * Logged is set to true and Splash opens. The other buttons lead to password recovery and
 * registration.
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

public class AuthLogin extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edt(R.id.col1).setText(getShared("Number"));
        edt(R.id.col2).setText(getShared("password"));
        findViewById(R.id.forgot).setOnClickListener(v -> {
            startActivityFade(AuthForgotPasswordDevice.class);
        });
        findViewById(R.id.register).setOnClickListener(v -> {
            startActivityFade(AuthRegistration.class);
        });
        findViewById(R.id.login).setOnClickListener(v -> {
            // The number is checked first, so only one field is flagged at a time.
            if (edt(R.id.col1).getText().toString().isEmpty()) {
                edt(R.id.col1).setError("Please Enter Number");
                edt(R.id.col1).requestFocus();
            } else if (edt(R.id.col2).getText().toString().isEmpty()) {
                edt(R.id.col2).setError("Please Enter Password");
                edt(R.id.col2).requestFocus();
            } else {
                // Signals the request in flight; every outcome of Volley_Login replaces this text.
                tv(R.id.login).setText("Validating...");
                Volley_Login();
            }
        });
    }

    void Volley_Login() {
        // The device UUID is created on the first login that finds none, then saved so later
        // logins send the same value.
        String uuid = getShared("device_uuid");
        if (uuid == null || uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            putShared("device_uuid", uuid);
        }
        // A final copy is needed because the anonymous request class below captures it.
        final String deviceUuid = uuid;
        String URL = getShared("host") + "login.php";
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject = new JSONObject(new JSONTokener(response));    //converting response to json object
                // status is compared as text. Any other value is shown on the login button, a
                // parse failure shows Try Again, and a network error shows Time Out.
                if(jsonObject.get("status").toString().equals("true")){
                    putShared("userID", jsonObject.get("userid").toString());
                    putShared("Username", jsonObject.get("username").toString());
                    putShared("password", jsonObject.get("password").toString());
                    putShared("Number", jsonObject.get("phone").toString());
                    putShared("refcode", jsonObject.get("refcode").toString());
                    putShared("ownrefcode", jsonObject.get("ownrefcode").toString());
                    putShared("userrole", jsonObject.get("userrole").toString());
                    sendToast("Welcome Back " + jsonObject.get("username").toString());
                    tv(R.id.login).setText("Login Success");
                    // Logged is set only after all profile fields are stored, and Splash takes
                    // over from here.
                    putShared("Logged", "true");
                    startActivityFade(Splash.class);
                }
                else{
                    makeDelay(R.id.login, jsonObject.get("status").toString(), "LOGIN");
                }
            } catch (Exception e) {
                makeDelay(R.id.login, "Try Again", "LOGIN");
            }
        }, error -> {
            makeDelay(R.id.login, "Time Out", "LOGIN");
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("a", edt(R.id.col1).getText().toString());
                params.put("b", edt(R.id.col2).getText().toString());
                params.put("f", deviceUuid);
                return params;
            }
        };
        mRequestQueue.add(mStringRequest);
    }
}

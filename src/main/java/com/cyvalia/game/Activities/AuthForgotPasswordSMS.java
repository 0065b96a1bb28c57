/*
 * Recovers a saved password by phone through the app's own SMS server rather than Firebase. After
 * the user confirms the number in a dialog, the sendotp thread calls sendotp.php with the number
 * and SMS_Key's app signature. The reply says whether the account exists and carries the code,
 * which is stored under OTP. The code, typed or auto-filled by the SMS_Detector receiver, is
 * compared with that stored value. A match runs the verify thread, which calls forgot.php and
 * shows and copies the returned password. A one-second handler drives the resend countdown once
 * sentotp is true.
 */
package com.cyvalia.game.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cyvalia.game.Interfaces.SMS_Detector;
import com.cyvalia.game.Interfaces.SMS_Key;
import com.cyvalia.game.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthForgotPasswordSMS extends MainActivity {
    /**
     * Set from the number field when Send OTP is pressed; the dialog, forgot.php and the info text
     * use this captured value, not the field's later content.
     */
    String phone;
    int timeout = 60;
    /**
     * True only after the server confirmed the account exists and sent a code; it gates both the
     * countdown and auto-filled codes.
     */
    boolean sentotp = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        edt(R.id.number).setText(getShared("Number"));
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        // Starts listening for an incoming SMS through the SMS Retriever; a failure to start is
        // only logged, and manual code entry still works.
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(aVoid -> {
            // The SMS Retriever API has started and is listening for incoming SMS messages.
        });
        task.addOnFailureListener(e -> {
            // Failed to start the SMS Retriever API.
            log(e.getMessage());
        });
        SMS_Key appSignatureHelper = new SMS_Key(this);
        sms_detector = new SMS_Detector();
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(sms_detector, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"));
        sms_detector.init(new SMS_Detector.OTPReceiveListener() {
            @Override
            public void onOTPReceived(String otp) {
                // Codes that arrive before a successful send are ignored. Verify is pressed
                // automatically only when this window has focus; while a dialog or another screen
                // is in front, the code is just filled in.
                if(sentotp) {
                    edt(R.id.otp).setText(otp);
                    if (hasWindowFocus()) {
                        findViewById(R.id.verify).performClick();
                    }
                }
            }

            @Override
            public void onOTPTimeOut() {
            }
        });
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reposts itself every second until the activity is destroyed. With sentotp set,
                // the label counts down from the current timeout and reads Resend OTP once it
                // reaches 0.
                if (!isDestroyed()) handler.postDelayed(this, 1000);
                if(sentotp) {
                    if (timeout > 0) {
                        timeout--;
                        tv(R.id.resend).setText(timeout + "");
                    } else {
                        timeout = 0;
                        tv(R.id.resend).setText("Resend OTP");
                    }
                }
            }
        }, 1000);
        sendotp = new Thread(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // The number is read from the field at the moment the thread runs, and the value
                // of SMS_Key's getAppSignatures is passed as text in b.
                String url = getShared("host") + "sendotp.php?a=" + edt(R.id.number).getText().toString()+"&b="+appSignatureHelper.getAppSignatures().toString();
                Request request = new Request.Builder().url(url).build();
                // enqueue runs the request on OkHttp's own threads, so the callbacks below run off
                // the main thread and view changes in the response path go through runOnUiThread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        makeDelay(R.id.sendotp, "Time Out", "Send OTP");
                        log("ERROR",e.getMessage());
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()){
                            // Only successful HTTP responses are parsed, and the body is read on
                            // the network thread before switching to the UI thread.
                            final String resString = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject=new JSONObject(new JSONTokener(resString));
                                        if(jsonObject.get("status").toString().equals("true")){
                                            // Clearing sentotp first and setting it only inside
                                            // the exists branch means that a true status for an
                                            // unknown number leaves both the countdown and
                                            // auto-fill off.
                                            sentotp=false;
                                            if(jsonObject.get("exists").toString().equals("true")){
                                                sentotp=true;
                                                tv(R.id.info).setText("Sit back & relax we will try to auto verify your number "+phone+". if not, you can manually enter otp later.");
                                                findViewById(R.id.sendpart).setVisibility(View.GONE);
                                                findViewById(R.id.verifypart).setVisibility(View.VISIBLE);
                                                // The server's code is kept locally, and the verify
                                                // button compares the user's entry against this
                                                // value.
                                                putShared("OTP",jsonObject.get("otp").toString());
                                            }
                                            else{
                                                sendToast("Number Doesn't Exists");
                                                findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
                                                tv(R.id.sendotp).setText("Send OTP");
                                            }
                                        }
                                        else{
                                            sendToast(jsonObject.get("status").toString());
                                        }
                                    }
                                    catch (Throwable e){
                                        log("ERROR",e.toString());
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        verify = new Thread(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // Uses the phone captured when Send OTP was pressed.
                String url = getShared("host")+"forgot.php?a="+phone;
                Request request = new Request.Builder().url(url).build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        makeDelay(R.id.verify, "Time Out", "Verify");
                        log("ERROR",e.getMessage());
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()){
                            final String resString = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject=new JSONObject(new JSONTokener(resString));
                                        if(jsonObject.get("status").toString().equals("true")){
                                            // Stores the number, user name and password returned
                                            // by forgot.php, then shows and copies the password.
                                            // The placeholder pattern is the fallback argument
                                            // passed to getShared.
                                            putShared("Number",phone);
                                            putShared("User",jsonObject.get("User_Name").toString());
                                            putShared("password",jsonObject.get("Password").toString());
                                            findViewById(R.id.verifypart).setVisibility(View.GONE);
                                            findViewById(R.id.passwordpart).setVisibility(View.VISIBLE);
                                            tv(R.id.password).setText(getShared("password","XX XX XX XX XX"));
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("label", getShared("password","XX XX XX XX XX"));
                                            clipboard.setPrimaryClip(clip);
                                            sendToast("Password Copied Successfully");
                                        }
                                        else{
                                            // A non-true status is shown on the verify button
                                            // through makeDelay, together with Verify as the
                                            // button's other label.
                                            makeDelay(R.id.verify,jsonObject.get("status").toString(), "Verify");
                                        }
                                    }
                                    catch (Throwable e){
                                        log("ERROR",e.toString());
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        findViewById(R.id.contactus).setOnClickListener(v -> {
            gotoUrl("https://wa.me/91"+getShared("comp_whatsapp")+"?text=Hi, I am having trouble in resetting password.");
        });
        findViewById(R.id.sendotp).setOnClickListener(v -> {
            try {
                phone=edt(R.id.number).getText().toString();
                // Only 10 characters reach the confirmation dialog; anything else marks the field
                // with an error.
                if(phone.length()==10){
                    alertconfirm();
                }
                else
                    edt(R.id.number).setError("Please Enter valid Number to Verify");
            }catch (Exception e){
                log("ERROR",e.toString());
            }
        });
        findViewById(R.id.resend).setOnClickListener(v -> {
            // Works only once the countdown is at or below 0, and restarts it at 60. It skips the
            // confirmation dialog and reuses the same sendotp thread and captured phone.
            if(timeout<=0) {
                tv(R.id.sendotp).setText("Sending OTP...");
                timeout=60;
                try {
                    // A Thread can be started only once, so a second start throws
                    // IllegalThreadStateException and run() then executes the runnable on the UI
                    // thread. This stays short because the runnable only enqueues an asynchronous
                    // call.
                    sendotp.start();
                } catch (Exception e) {
                    sendotp.run();
                }
            }
        });
        findViewById(R.id.verify).setOnClickListener(v -> {
            try {
                String otp=edt(R.id.otp).getText().toString();
                // The typed code is compared with the one stored from the sendotp response, and
                // only a match leads to a network call.
                if(otp.equals(getShared("OTP"))){
                    tv(R.id.verify).setText("Validating...");
                    try {
                        // Same start-once fallback as sendotp: later verifications run the
                        // runnable directly.
                        verify.start();
                    } catch (Exception e) {
                        verify.run();
                        log("ERROR",e.toString());
                    }
                }
                else{
                    makeDelay(R.id.verify,"Incorrect OTP","Verify");
                }
            }catch (Exception e){
                log("ERROR",e.getMessage());
            }
        });
    }
    /**
     * Each thread wraps one request; because a Thread object can start only once, repeated sends
     * and verifies rely on the run() fallbacks.
     */
    Thread sendotp, verify;
    SMS_Detector sms_detector;
    /**
     * Confirms the captured phone before any request. OK sends the code; EDIT flags the number
     * field, returns focus to it and sends nothing.
     */
    void alertconfirm() {
        new MaterialAlertDialogBuilder(AuthForgotPasswordSMS.this, R.style.CurvedAlertDialog)
                .setTitle("Confirm Phone")
                .setMessage("We will be verifying your phone - " + phone + "\n\nIs this OK, or you would like to edit your number.")
                .setCancelable(true)
                .setPositiveButton("OK, Send OTP", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        tv(R.id.sendotp).setText("Sending OTP...");
                        try {
                            sendotp.start();
                        } catch (Exception e) {
                            sendotp.run();
                            log("ERROR",e.toString());
                        }
                    }
                })
                .setNegativeButton("EDIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        edt(R.id.number).setError("Please Enter Valid Phone To Verify");
                        edt(R.id.number).requestFocus();
                    }
                }).show();
    }
    @Override
    protected void onDestroy() {
        // Releases the receiver registered in onCreate.
        unregisterReceiver(sms_detector);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back leads to the login screen.
        startActivityFade(AuthLogin.class);
    }
}

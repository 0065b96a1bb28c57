/*
 * Runs phone verification by one-time code. The send button asks for confirmation, then a request
 * to the host's sendotp endpoint returns a status and a code; on status "true" the code is saved
 * under the shared key "OTP" and the screen switches from the send part to the verify part. Codes
 * picked up by the SMS Retriever broadcast are typed into the code field and, while the window has
 * focus, press the verify button, which compares the entry with the saved code before calling
 * verifyphone. A one-second handler loop counts down the resend delay once a code has been sent.
 * Both requests are wrapped in Thread objects built once in onCreate and reused by every press,
 * and responses touch views only through runOnUiThread.
 */
package com.cyvalia.game.Activities;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

public class AuthVerifyPhoneSMS extends MainActivity {

    /**
     * Built once in onCreate and reused by the send, resend and verify buttons; each body only
     * enqueues an OkHttp call, so it finishes at once.
     */
    Thread sendotp, verify;
    SMS_Detector smsVerification;
    String phoneNumber;
    /**
     * Seconds left before Resend is accepted; starts at 20, is reset to 60 on each resend, and is
     * only counted down while sentotp is true.
     */
    int timeout = 20;
    /**
     * Set only after the send reply has status "true"; it gates both the auto-fill of received
     * codes and the countdown.
     */
    boolean sentotp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        // Prefills the number stored by the last successful verify.
        edt(R.id.number).setText(getShared("Number"));

        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
// Task to start SMS Retriever
        Task<Void> task = client.startSmsRetriever();
//Listener for error and success
        task.addOnSuccessListener(aVoid -> {
            //on sucess do nothing
        });
        task.addOnFailureListener(e -> {
            // Failed to start retriever, nothing is done here
        });

        SMS_Key smsHelper = new SMS_Key(this);
        smsVerification = new SMS_Detector();

        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks or unregistering throws.
        registerReceiver(smsVerification, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
        smsVerification.init(new SMS_Detector.OTPReceiveListener() {
            @Override
            public void onOTPReceived(String otp) {
                // Codes arriving before a send succeeded are ignored, so the field is never filled
                // early.
                if(sentotp){
                    edt(R.id.otp).setText(otp);
                    // Auto-submits only while this screen has focus; otherwise the filled code
                    // waits for a manual tap.
                    if(hasWindowFocus())
                        findViewById(R.id.verify).performClick();
                }
            }

            @Override
            public void onOTPTimeOut() {

            }
        });

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reschedules itself first, so the tick runs every second until the activity is
                // destroyed, whatever the branches below do.
                if (!isDestroyed()) handler.postDelayed(this, 1000);
                if(sentotp){
                    // With timeout 2, the ticks show 1, then 0, then "Resend OTP" on every later
                    // tick until a resend sets it back to 60.
                    if(timeout > 0){
                        timeout--;
                        tv(R.id.resend).setText(""+timeout);
                    }else{
                        timeout = 0;
                        tv(R.id.resend).setText("Resend OTP");
                    }
                }
            }
        }, 1000);

        sendotp = new Thread(() -> {
            OkHttpClient httpClient = new OkHttpClient();
            // Reads the number field at request time, not phoneNumber; b carries the string form
            // of the list returned by getAppSignatures.
            String url = getShared("host") + "sendotp.php?a=" + Uri.encode(edt(R.id.number).getText().toString()) + "&b=" + smsHelper.getAppSignatures().toString();
            Request request = new Request.Builder().url(url).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    makeDelay(R.id.sendotp, "Time Out", "Send OTP");
                    log("ERROR", e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Unsuccessful HTTP replies cause no UI change here.
                    if (response.isSuccessful()) {
                        final String resString = response.body().string();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    // Any status other than the string "true" is shown to the user
                                    // verbatim as a toast.
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        sentotp = true;
                                        tv(R.id.info).setText("Sit back & relax we will try to auto verify your number "+ phoneNumber +". if not, you can manually enter otp later.");
                                        findViewById(R.id.sendpart).setVisibility(View.GONE);
                                        findViewById(R.id.verifypart).setVisibility(View.VISIBLE);
                                        // The returned code is kept locally; the verify button
                                        // compares against it and the verify request sends it back
                                        // as c.
                                        putShared("OTP", jsonObject.get("otp").toString());
                                    }else{
                                        sendToast(jsonObject.get("status").toString());
                                    }
                                } catch (Throwable e) {
                                    log("ERROR", e.toString());
                                }
                            }
                        });
                    }
                }
            });
        });

        // OkHttp callbacks arrive on a background thread, hence runOnUiThread before any view is
        // changed.
        verify = new Thread(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // Uses phoneNumber captured when Send was tapped, while the success branch stores
                // the current field text.
                String url = getShared("host") + "verifyphone.php?a=" + Uri.encode(phoneNumber) + "&b=" + getShared("Username") + "&c=" + getShared("OTP");
                Request request = new Request.Builder().url(url).build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        makeDelay(R.id.verify, "Time Out", "Verify");
                        Log.e("ERROR", e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            final String resString = response.body().string();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                        // Only "true" and the exact number-exists message are
                                        // handled; any other status leaves the screen as it is.
                                        if(jsonObject.get("status").toString().equals("true")){
                                            putShared("Number", edt(R.id.number).getText().toString());
                                            // Waits one second after saving the number before
                                            // moving to Splash.
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startActivityFade(Splash.class);
                                                }
                                            }, 1000);
                                        }else if(jsonObject.get("status").toString().equals("Number exists, Please enter another number")){
                                            sendToast(jsonObject.get("status").toString());
                                            // Restores the send part and both button labels so
                                            // another number can be entered.
                                            tv(R.id.sendotp).setText("Send OTP");
                                            tv(R.id.verify).setText("Verify");
                                            edt(R.id.col1).setText("");
                                            findViewById(R.id.verifypart).setVisibility(View.GONE);
                                            findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
                                        }
                                    } catch (Throwable e) {
                                        Log.e("ERROR", e.toString());
                                    }

                                }
                            });
                        }
                    }
                });
            }
        });

        findViewById(R.id.contactus).setOnClickListener(view -> gotoUrl("https://wa.me/91" + getShared("comp_whatsapp") + "?text=Hi, I am having trouble in resetting password."));

        findViewById(R.id.sendotp).setOnClickListener(view -> {
            try{
                phoneNumber = edt(R.id.number).getText().toString();
                alertconfirm();
            }catch (Exception e){ Log.e("ERROR", e.toString());}
        });

        // Taps are ignored until the countdown reaches zero; setting 60 restarts the countdown on
        // the next tick.
        findViewById(R.id.resend).setOnClickListener(view -> {
            if(timeout <= 0){
                tv(R.id.sendotp).setText("Sending OTP...");
                timeout = 60;
                try {
                    // A Thread can be started only once, so from the second send on start throws
                    // IllegalThreadStateException and the catch runs the body on the UI thread,
                    // which still works because the body only enqueues the call.
                    sendotp.start();
                } catch (Exception e) {
                    sendotp.run();
                }
            }
        });

        findViewById(R.id.verify).setOnClickListener(view -> {
            try{
                EditText otpInput = findViewById(R.id.otp);
                String otp = otpInput.getText().toString();
                // The entered code must equal the one saved from the send reply before any verify
                // request is made; a mismatch never reaches the network.
                if(otp.equals(getShared("OTP"))){
                    tv(R.id.verify).setText("Validating...");
                    try {
                        verify.start();
                    } catch (Exception e) {
                        verify.run();
                        Log.e("ERROR", e.toString());
                    }
                }else{
                    makeDelay(R.id.verify, "Incorrect OTP", "Verify");
                }
            }catch (Exception t){ Log.e("ERROR", t.toString());}
        });
    }

    /**
     * Confirms the number held in phoneNumber; OK sends the code, while EDIT marks the number
     * field with an error and focuses it without sending.
     */
    void alertconfirm() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Confirm Phone")
                .setMessage("We will be verifying your phone - " + phoneNumber + "\n\nIs this OK, or you would like to edit your number.")
                .setCancelable(true)
                .setPositiveButton("OK, Send OTP",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                tv(R.id.sendotp).setText("Sending OTP...");
                                try {
                                    sendotp.start();
                                } catch (Exception e) {
                                    sendotp.run();
                                    Log.e("ERROR", e.toString());
                                }
                            }
                        })
                .setNegativeButton("EDIT",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                edt(R.id.number).setError("Please Enter Valid Phone To Verify");
                                edt(R.id.number).requestFocus();
                            }
                        })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(smsVerification);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes to AuthLogin instead of simply finishing.
        startActivityFade(AuthLogin.class);
    }
}

/*
 * Recovers a saved account password by phone number. The 10-digit number is first looked up
 * through the server's findUser.php, and the reply carries the password. Firebase phone
 * authentication then sends an SMS code to the +91 number. A successful sign-in with that code
 * shows the password and copies it to the clipboard. Volley_Find must succeed before sendFBOTP
 * runs, and onCodeSent must have set verificationId before verifyCode can build a credential. A
 * one-second handler loop shares timeout and sentotp with the click handlers to drive the resend
 * countdown.
 */
package com.cyvalia.game.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.FirebaseException;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.cyvalia.game.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthForgotPasswordFB extends MainActivity {
    FirebaseAuth mAuth;
    String verificationId;
    /**
     * Seconds left before Resend OTP is allowed; the ticker counts it down and the resend click
     * reads it.
     */
    int timeout=60;
    /**
     * Stays false until the first code request, so the ticker leaves the resend label untouched
     * before then.
     */
    boolean sentotp=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        mAuth = FirebaseAuth.getInstance();
        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
        edt(R.id.number).setText(getShared("Number"));
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable reposts itself every second until the activity is destroyed, but
                // the countdown only moves once sentotp is true. For example, after sendFBOTP sets
                // 60 the label shows 59 down to 0, and the next tick shows Resend OTP.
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
        findViewById(R.id.sendotp).setOnClickListener(v -> {
            // Only exactly 10 characters pass; the +91 prefix is added later in sendFBOTP.
            if(edt(R.id.number).getText().toString().length()==10){
                sendToast("Finding...");
                Volley_Find(edt(R.id.number).getText().toString());
            }
            else
                sendToast("Invalid Number");
        });
        tv(R.id.resend).setOnClickListener(v -> {
            // Acts only once the countdown has reached 0. performClick reruns the whole
            // lookup-and-send path, and sendFBOTP sets timeout back to 60 in any case.
            if(timeout==0){
                timeout+=60;
                sendToast("Resending OTP...");
               findViewById(R.id.sendotp).performClick();
            }
        });
        findViewById(R.id.verify).setOnClickListener(v -> {
            String code=edt(R.id.otp).getText().toString();
            // Input that is not six characters is rejected without any Firebase call.
            if(code.length()==6)
                verifyCode(code);
            else
                sendToast("Enter 6 Digit Code");
        });
        findViewById(R.id.contactus).setOnClickListener(v -> {
            gotoUrl("https://wa.me/91"+getShared("comp_whatsapp")+"?text=Hi, I am having trouble in resetting password.");
        });
    }
    void sendFBOTP(){
        timeout=60;
        sentotp=true;
        FirebaseAuth mAuth;
        mAuth = FirebaseAuth.getInstance();
        // The 60-second Firebase timeout matches the on-screen countdown; the number is sent as
        // +91 followed by the 10 entered digits.
        PhoneAuthOptions options =PhoneAuthOptions.newBuilder(mAuth).setPhoneNumber("+91"+edt(R.id.number).getText().toString()).setTimeout(60L,TimeUnit.SECONDS).setActivity(this).setCallbacks(mCallBack).build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallBack=new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            // Keeps the verification ID that verifyCode pairs with the typed code to build a
            // credential.
            verificationId = s;
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // getSmsCode can be null when verification completes without an SMS being read; in
            // that case nothing is filled in or signed in here.
            String code=phoneAuthCredential.getSmsCode();
            if (code!=null){
                edt(R.id.otp).setText(code);
                verifyCode(code);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            log(e.getMessage());
            // Any verification failure sends the user back to the number entry step, with the
            // error text shown.
            findViewById(R.id.verifypart).setVisibility(View.GONE);
            findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
            sendToast(e.getMessage());
        }
    };
    private void verifyCode(String code){
        try {
            sendToast("Verifying...");
            // Any exception while building the credential or starting sign-in lands in the catch
            // block below, which also returns the user to the number step.
            PhoneAuthCredential credential= PhoneAuthProvider.getCredential(verificationId,code);
            mAuth.signInWithCredential(credential).addOnCompleteListener(task -> {
                if(task.isSuccessful()){
                    putShared("Number",edt(R.id.number).getText().toString());
                    // Copies the password that Volley_Find saved under Tpassword into the password
                    // key, but only after Firebase accepts the code.
                    putShared("password",getShared("Tpassword"));
                    findViewById(R.id.verifypart).setVisibility(View.GONE);
                    findViewById(R.id.passwordpart).setVisibility(View.VISIBLE);
                    tv(R.id.password).setText(getShared("password","XX XX XX XX XX"));
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", getShared("password","XX XX XX XX XX"));
                    clipboard.setPrimaryClip(clip);
                    sendToast("Password Copied Successfully");
                }
                else
                    sendToast("Invalid OTP");
            });
        }catch (Exception e){
            log(e.getMessage());
            findViewById(R.id.verifypart).setVisibility(View.GONE);
            findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
            sendToast(e.getMessage());
        }
    }
    void Volley_Find(String phone){
        String URL = getShared("host")+"findUser.php?a="+phone;
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, URL, response -> {
            try {
                JSONObject jsonObject = new JSONObject(new JSONTokener(response));    //converting response to json object
                // status is compared as text, so a JSON true and the string "true" both pass; any
                // other value is shown to the user as the message.
                if(jsonObject.get("status").toString().equals("true")){
                    sendToast("Sending OTP...");
                    findViewById(R.id.sendpart).setVisibility(View.GONE);
                    findViewById(R.id.verifypart).setVisibility(View.VISIBLE);
                    tv(R.id.info).setText("Enter code received on "+edt(R.id.number).getText().toString());
                    // Holds the returned password under a temporary key; verifyCode promotes it
                    // only after a successful sign-in.
                    putShared("Tpassword",jsonObject.get("Password").toString());
                    sendFBOTP();
                }
                else{
                    sendToast(jsonObject.get("status").toString());
                }
            } catch (Exception e) {
                // Parse failures, such as a missing status or Password field, are only logged with
                // the first stack frame, and the user sees no message.
                log("VOLLEY_HOME", "Error :" + "LINE " + e.getStackTrace()[0]+" : "+e.getMessage());
            }
        }, error -> sendToast("Try Again"));
        mRequestQueue.add(mStringRequest);
    }
    @Override
    public void onBackPressed() {
        // Back leads to the login screen instead of simply closing this activity.
        startActivityFade(AuthLogin.class);
    }
}

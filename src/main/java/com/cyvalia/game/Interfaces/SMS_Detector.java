/*
 * Broadcast receiver for the SMS retriever. Once init has stored a listener, a successful
 * retrieval passes the code taken from the message text, and a timeout status calls onOTPTimeOut.
 * A broadcast with another action, no extras or no status is ignored, and so is one that arrives
 * before init.
 */
package com.cyvalia.game.Interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS retriever broadcast and hands the code in the message (the first run of 4-8 digits)
 * to the listener.
 */
public class SMS_Detector extends BroadcastReceiver {

    private OTPReceiveListener otpListener;

    public interface OTPReceiveListener {
        void onOTPReceived(String otp);

        void onOTPTimeOut();
    }

    public void init(OTPReceiveListener otpListener) {
        this.otpListener = otpListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || otpListener == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Status status = extras.getParcelable(SmsRetriever.EXTRA_STATUS);
        if (status == null) {
            return;
        }
        // Status codes other than success and timeout end here with no callback.
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
                // A success with no message text, or with no matching digit run, gives no callback
                // at all.
                if (message != null) {
                    // The lookarounds keep a match from starting or ending inside a longer number:
                    // in "ref 1234567890 code 4821" every run inside the ten digits fails, and
                    // 4821 is returned.
                    Matcher matcher = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)").matcher(message);
                    if (matcher.find()) {
                        otpListener.onOTPReceived(matcher.group());
                    }
                }
                break;
            case CommonStatusCodes.TIMEOUT:
                otpListener.onOTPTimeOut();
                break;
        }
    }
}

// Stand-in for Firebase Authentication: phone number verification by a six-digit code.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {

    private static final Map<String, String> issued = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * Sends no SMS, unlike Firebase: the code is only logged, onCodeSent always follows, and the
     * timeout, activity and completed or failed callbacks go unused.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        synchronized (issued) {
            issued.put(verificationId, code);
        }
        Log.i("PhoneAuth", "Code for " + options.phoneNumber + ": " + code);
        new Handler(Looper.getMainLooper()).post(() ->
                options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    static boolean isIssued(PhoneAuthCredential credential) {
        synchronized (issued) {
            String code = issued.get(credential.verificationId);
            return code != null && code.equals(credential.smsCode);
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}

// Stand-in for Firebase Authentication (phone number sign-in).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Checks codes locally, where Firebase verifies them on its servers.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (PhoneAuthProvider.isIssued(credential)) {
            return Tasks.forResult(new AuthResult() {});
        }
        return Tasks.forException(new FirebaseException("The sms verification code is invalid."));
    }
}

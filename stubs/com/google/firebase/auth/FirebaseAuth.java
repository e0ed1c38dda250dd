// Stand-in for Firebase Auth FirebaseAuth: signs in with a phone credential only when its code is the one PhoneAuthProvider sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * The task comes back already finished, where Firebase completes sign-in later after a server
     * round trip.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (credential != null && PhoneAuthProvider.matches(credential)) {
            return Tasks.<AuthResult>forResult(new AuthResult() {
            });
        }
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                "The sms verification code used to create the phone auth credential is invalid."));
    }
}

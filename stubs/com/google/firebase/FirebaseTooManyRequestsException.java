// Stand-in for Firebase FirebaseTooManyRequestsException: too many requests (e.g. SMS quota).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}

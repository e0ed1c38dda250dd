// Stand-in for Firebase Auth AuthResult: the result of a sign-in.
package com.google.firebase.auth;

/**
 * Empty here, where Firebase's AuthResult also gives the signed-in user.
 */
public interface AuthResult {
}

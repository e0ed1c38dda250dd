/*
 * Verifies a phone number with a Firebase SMS one-time code. onCreate reads the phoneNum and
 * userName extras, builds the callbacks, asks Firebase to send a code with a 120-second timeout,
 * and starts a matching 120-second countdown. The PIN input stays disabled until onCodeSent stores
 * verificationId and enables it. A typed sixth digit and automatic detection both lead to
 * signInWithCredential. On success it opens OTPSuccess with the same extras and finishes. Failures
 * are reported in red snackbars on the screen layout.
 */
package com.selvalix.family;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaos.view.PinView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import app.logging.AppLogger;

import java.util.concurrent.TimeUnit;

public class EnterOtp extends AppCompatActivity {

    private FirebaseAuth auth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    private String verificationId;
    private String phoneNum=null;
    private String userName=null;
    private TextView sentLabel,resendView;
    private CountDownTimer countDownTimer;
    private ProgressDialog progressDialog;
    private PinView otpInput;
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is initialised before FirebaseAuth.getInstance is called below.
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_enterotp);
        otpInput = (PinView) findViewById(R.id.pinView);
        layout=(LinearLayout) findViewById(R.id.enter_otp_layout);
        // Stays disabled until onCodeSent, so no code can be typed before a verificationId exists
        // to pair it with.
        otpInput.setEnabled(false);

        Intent i = getIntent();
        phoneNum = i.getStringExtra("phoneNum");
        userName = i.getStringExtra("userName");

        auth = FirebaseAuth.getInstance();

        TextView phoneLabel = (TextView) findViewById(R.id.phoneLabel);
        sentLabel = (TextView) findViewById(R.id.phoneLabel2);
        resendView=(TextView)findViewById(R.id.resendOtp);
        phoneLabel.setText(phoneNum);

        // Must run before verifyPhoneNumber, which receives the current value of
        // verificationCallbacks. The 120-second timeout there matches the 120000 ms countdown
        // started after it.
        setupCallbacks();

        //Request for OTP to be sent
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNum, 120, TimeUnit.SECONDS, this, verificationCallbacks);
        //calling method to display the timer in the resend otp from 2 mins
        startCountdown(120000);

        //Assign tasks to the views
        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Verification is triggered each time the text reaches six characters. Deleting a
                // digit and typing it again retries with the new code.
                if (s.length() == 6) {
                    //all six digits entered: verify the code

                    String verCode = ((AppCompatEditText) findViewById(R.id.pinView)).getText().toString();

                    // Pairs the typed code with the verificationId stored in onCodeSent.
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, verCode);

                    signInWithCredential(credential);
                }
            }
        });
    }

    private void setupCallbacks() {

        verificationCallbacks =
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        // The branches split on the quota exception. The quota case shows a fixed
                        // retry message. Any other failure shows the exception's localized
                        // message.
                        if (!(e instanceof FirebaseTooManyRequestsException)) {
                            AppLogger.log("EnterOTPActivity> Verification Failed: " + e.getLocalizedMessage());
                            Snackbar snackbar = Snackbar
                                    .make(layout, "Verification Failed: " + e.getLocalizedMessage(), Snackbar.LENGTH_SHORT);

                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            View snackbarView=snackbar.getView();
                            snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.red_dark));
                            textView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));

                            snackbar.show();
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            AppLogger.log("EnterOTPActivity> SMS Quota exceeded.");
                            Snackbar snackbar = Snackbar
                                    .make(layout, "OTP limit exhausted, retry after sometime", Snackbar.LENGTH_SHORT);
                            View snackbarView=snackbar.getView();
                            snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.red_dark));
                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
                            snackbar.show();
                        }
                    }

                    @Override
                    public void onCodeSent(String s,
                                           PhoneAuthProvider.ForceResendingToken forceResendingToken) {

                        // Stored for pairing with a code the user types. The indefinite snackbar
                        // stays visible until another snackbar or the screen replaces it.
                        verificationId = s;
                        if(progressDialog!=null)
                            progressDialog.dismiss();
                        Snackbar snackbar = Snackbar.
                                make(layout,"OTP Sent. Please wait we will auto detect it. If it fails, then check your SMS and enter it manually.", Snackbar.LENGTH_INDEFINITE);

                        View snackbarView=snackbar.getView();
                        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimaryUltraLight));
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));

                        snackbar.show();
                        sentLabel.setText("OTP sent to your mobile number");
                        otpInput.setEnabled(true);
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // The detected code signs in as a typed one does, which then opens OTPSuccess
                        signInWithCredential(credential);
                    }
                };
    }

    /**
     * Cancels any earlier timer first, so only one timer updates resendView. Ticks arrive every
     * 1000 ms.
     */
    private void startCountdown(int millis) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long l) {
                // Integer division truncates, so 59,999 ms remaining shows "59 sec".
                resendView.setText("OTP expiring in " + l / 1000 + " sec");
            }

            @Override
            public void onFinish() {
                resendView.setText("Resend OTP?");
            }
        }.start();
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // The same extras are passed on. finish removes this screen, so going back from
                // OTPSuccess does not return to code entry.
                if (task.isSuccessful()) {

                    Intent i = new Intent(EnterOtp.this, OTPSuccess.class);
                    i.putExtra("phoneNum", phoneNum);
                    i.putExtra("userName", userName);
                    startActivity(i);
                    finish();
                } else {
                    // Only invalid-credential failures show a message. Other sign-in failures
                    // leave the screen unchanged.
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        Snackbar snackbar = Snackbar
                                .make(layout, "You have entered wrong OTP, please try again.", Snackbar.LENGTH_SHORT);

                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        View snackbarView=snackbar.getView();
                        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.red_dark));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));

                        snackbar.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so it no longer ticks or writes to resendView after the activity is
        // destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }
}

/*
 * Reads the user name and phone number from the intent and starts a ConfigFetchTask with them and
 * the URL from the OTA_URL string resource.
 */
package com.selvalix.family;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import pl.droidsonroids.gif.GifImageView;

public class OTPSuccess extends AppCompatActivity {


    @Override
    protected void onCreate (Bundle savedInstanceState){
    super . onCreate (savedInstanceState);
    final String OTA_URL;
    setContentView(R.layout.activity_otpsuccess);
    Intent intent = getIntent();
    String userName = intent.getStringExtra("userName");
    // phoneNum must be present, since startsWith is called on it; for example "+123" becomes
    // "123".
    String phoneNum = intent.getStringExtra("phoneNum");

        String managePhoneNum = phoneNum.startsWith("+") ? phoneNum.substring(1) : phoneNum;//drop a leading "+" from the phone number
    GifImageView gifImageView = (GifImageView) findViewById(R.id.gifImageView);
    OTA_URL = getResources().getString(R.string.OTA_URL);
        new ConfigFetchTask(this, OTA_URL, userName, managePhoneNum).execute();
}

}

package com.selvalix.family;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher: fetches the OTA config, which then logs in with the stored credentials or opens the
 * onboarding screens.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        new ConfigFetchTask(this, getString(R.string.OTA_URL), "LOGIN", "LOGIN").execute();
    }
}

package com.selvalix.family;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts DevicesFragment; the picked device's id comes back to the caller as the result.
 */
public class DevicesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a fresh start avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.devices_content, new DevicesFragment())
                    .commit();
        }
    }
}

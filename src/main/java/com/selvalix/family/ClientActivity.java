package com.selvalix.family;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.logging.AppLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Client screen that shows the device code and holds the service, high-accuracy and autostart
 * switches. The first two are backed by loginPrefs.
 */
public class ClientActivity extends android.support.v7.app.AppCompatActivity {

    private final String fbAppId = "YOUR_PLACEMENT_ID";
    String intervalUnit = "MINUTES";
    Boolean busy = false;
    private Switch serviceSwitch;
    private String deviceCode;
    private SharedPreferences prefs;
    private final String TAG = ClientActivity.class.getSimpleName();

    private static final Set<ArrayAdapter<String>> adapters =
            new HashSet<ArrayAdapter<String>>();
    private PowerManager powerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get or set the unique device code via a class
        DeviceIdActivity deviceIdActivity = new DeviceIdActivity();

        prefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE");
        deviceIdActivity.getDeviceId(getBaseContext());

        setContentView(R.layout.activity_client);

        final TextView identifier = (TextView) findViewById(R.id.identifier);
        Button shareKey = (Button) findViewById(R.id.button);
        final TextView statusText = (TextView) findViewById(R.id.statusText);
        statusText.setText(R.string.status_ng);

        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            networkInfo.isConnectedOrConnecting();
        }

        serviceSwitch = (Switch) findViewById(R.id.switchService);
        Switch highAccuracySwitch = (Switch) findViewById(R.id.switchGPS);
        Switch autoStartSwitch = (Switch) findViewById(R.id.switchAutostart);

        // Device code shown to and shared by the user
        String shortId = deviceIdActivity.getShortId(getBaseContext());
        // Inserts " - " before the last five characters, e.g. "ABCD12345" becomes "ABCD - 12345".
        // A code shorter than five characters throws StringIndexOutOfBoundsException.
        shortId = new StringBuilder(shortId).insert(shortId.length() - 5, " - ").toString();

        // Copied to a field because shortId is reassigned, so the share listener cannot capture
        // it.
        deviceCode = shortId;
        identifier.setText(shortId);

        // A service status that was never saved counts as on.
        Boolean serviceStatus = prefs.getBoolean("status", true);
        serviceSwitch.setChecked(serviceStatus);
        String accuracyStatus = prefs.getString("accuracy", "medium");
        // Only "high" checks the switch; any other stored value, including the "medium" default,
        // leaves it off.
        if (accuracyStatus.equals("high")) {
            highAccuracySwitch.setChecked(true);
        } else {
            highAccuracySwitch.setChecked(false);
        }

        powerManager = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);

        // The autostart switch reflects whether RECEIVE_BOOT_COMPLETED is granted, not a saved
        // preference.
        int autoStartPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.RECEIVE_BOOT_COMPLETED");
        if (autoStartPermission == PackageManager.PERMISSION_GRANTED) {
            autoStartSwitch.setChecked(true);
        }

        // Share the device code
        shareKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Family360 Code");
                    String shareMessage = "\nMy Family360 code is\n\n" + deviceCode + "\n\n";

                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "https://play.google.com/store/apps/details?id=com.selvalix.family");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                } catch (Exception e) {
                }
            }
        });

        identifier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) (getSystemService(Context.CLIPBOARD_SERVICE));
                ClipData clip = ClipData.newPlainText(identifier.getText(), identifier.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getBaseContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        CompoundButton.OnCheckedChangeListener switchListener =
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                        switch (view.getId()) {
                            case R.id.switchService:
                                // Turning the service off asks first; "status" is written only
                                // when Disconnect is chosen.
                                if (!isChecked) {

                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                            new android.support.v7.view.ContextThemeWrapper(ClientActivity.this, R.style.myDialog));
                                    builder.setIcon(android.R.drawable.ic_delete);
                                    builder.setTitle("Disconnect Family360 Client");
                                    builder.setMessage(R.string.service_turn_off_warning);
                                    builder.setPositiveButton("Disconnect",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    // Switches the service from ON to OFF
                                                    prefs.edit().putBoolean("status", false).apply();
                                                    Intent shortcutIntent = new Intent(ClientActivity.this, ShortcutActivity.class);
                                                    shortcutIntent.putExtra("shortcutAction", false);
                                                    startActivity(shortcutIntent);
                                                    notifyAutostart(false);
                                                    AppLogger.debug(TAG + "> switchService: false");
                                                }
                                            });
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // Re-checking the switch fires this listener again
                                            // through the ON branch, which rewrites status=true
                                            // and starts ShortcutActivity.
                                            serviceSwitch.setChecked(true);
                                        }
                                    });
                                    // Back or a tap outside keeps the service on, as Cancel does
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            serviceSwitch.setChecked(true);
                                        }
                                    });
                                    builder.show();
                                } else {
                                    // Switches the service from OFF to ON
                                    prefs.edit().putBoolean("status", isChecked).apply();
                                    Intent shortcutIntent = new Intent(ClientActivity.this, ShortcutActivity.class);
                                    shortcutIntent.putExtra("shortcutAction", isChecked);
                                    startActivity(shortcutIntent);
                                    AppLogger.debug(TAG + "> switchService: " + isChecked);
                                }
                                break;

                            case R.id.switchGPS:

                                // Sets the app to high accuracy or normal mode
                                if (isChecked) {
                                    // High accuracy stores interval 15, angle 90 and distance 10,
                                    // while normal mode stores 30, 0 and 0. All are strings under
                                    // the keys BaseActivity names intervalKey, angleKey and
                                    // distanceKey.
                                    prefs.edit().putString("accuracy", "high").apply();
                                    prefs.edit().putString("interval", "15").apply();
                                    prefs.edit().putString("angle", "90").apply();
                                    prefs.edit().putString("distance", "10").apply();
                                } else {
                                    prefs.edit().putString("accuracy", "medium").apply();
                                    prefs.edit().putString("interval", "30").apply();
                                    prefs.edit().putString("angle", "0").apply();
                                    prefs.edit().putString("distance", "0").apply();
                                }
                                // The restart comes after the writes. apply() updates the
                                // in-memory preferences at once, so readers in this process see
                                // the new values.
                                Intent shortcutIntent = new Intent(ClientActivity.this, ShortcutActivity.class);
                                shortcutIntent.putExtra("action", "restart");
                                startActivity(shortcutIntent);

                                logStatus(isChecked ? "High accuracy: ON" : "High accuracy: OFF");
                                AppLogger.debug(TAG + "> switchGPS: " + isChecked);
                                break;

                            case R.id.switchAutostart:
                                AppLogger.debug(TAG + "> switchAutostart: " + isChecked);
                                break;

                            default:
                                break;
                        }
                    }
                };
        // Listeners are attached only after the switches get their initial state, so that setup
        // triggers no dialog, preference write or restart.
        serviceSwitch.setOnCheckedChangeListener(switchListener);
        highAccuracySwitch.setOnCheckedChangeListener(switchListener);
        autoStartSwitch.setOnCheckedChangeListener(switchListener);

        String rcAction = prefs.getString("rc_action", "");
        Boolean showAds = Boolean.valueOf(Boolean.parseBoolean(prefs.getString("show_ads", "true")));

        String interval1 = prefs.getString("ad_interval1", "1");
        String interval2 = prefs.getString("ad_interval2", "2");

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * A null argument throws on booleanValue and is caught and printed, so onStatusChanged is
     * skipped.
     */
    public static void notifyStatus(Boolean status) {
        try {
            status.booleanValue();
            onStatusChanged();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Same null handling as notifyStatus.
     */
    public static void notifyAutostart(Boolean autostart) {
        try {
            autostart.booleanValue();
            onStatusChanged();
        } catch (NullPointerException npe) {
            npe.printStackTrace();

        }
    }

    private void logStatus(final String logMessage) {
        AppLogger.info(TAG + ": " + logMessage);
    }

    private static void onStatusChanged() {
    }
}

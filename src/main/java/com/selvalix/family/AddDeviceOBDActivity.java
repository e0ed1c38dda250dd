/*
 * Registers a vehicle tracker under a user-chosen nickname once its printed code passes a local
 * check, then sends it to the server as a Device. Input is checked in two stages: empty fields
 * first, then isValidDeviceCode, which decodes the code with Hashids and inspects the result. Each
 * failed check shows a red snackbar in snackbarLayout. A valid entry leads to a confirmation
 * dialog, a blocking progress dialog, MainApplication.runWhenReady and an enqueued addDevice call.
 * The device and progressDialog fields are shared between the click handler and the network
 * callbacks, which report success, a server conflict or a network error.
 */
package com.selvalix.family;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvalix.family.model.Device;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AddDeviceOBDActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    private AppCompatEditText deviceNameField;
    private AppCompatEditText uniqueIdField;
    private Button addButton;
    private LinearLayout layoutView;
    /**
     * Anchor for the validation snackbars; the network-error snackbar uses layoutView instead.
     */
    private LinearLayout snackbarLayout;
    private TextView cancelView;
    /**
     * Bundle from onCreate; whether it is null decides what the OK button of the success dialog
     * does.
     */
    private Bundle savedBundle;
    private static final String TAG = AddDeviceOBDActivity.class.getSimpleName();
    /**
     * Set by showProgress for each confirmed request and dismissed by every result path, so it
     * must exist before the request is queued.
     */
    private ProgressDialog progressDialog;
    private String uniqueId;
    /**
     * Reused across attempts: each confirmation overwrites its fields, and the result dialogs read
     * them back to name the device.
     */
    private final Device device = new Device();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Non-null only when the activity is rebuilt from saved state.
        savedBundle = savedInstanceState;
        setContentView(R.layout.activity_add_device_obd);

        StatusBarTint.tintStatusBar(this, R.color.colorPrimaryDark);

        deviceNameField = (AppCompatEditText) findViewById(R.id.device_name);
        uniqueIdField = (AppCompatEditText) findViewById(R.id.uniqeId);
        layoutView = (LinearLayout) findViewById(R.id.adddevicemobile_layout);

        addButton = (Button) findViewById(R.id.addbtn);
        cancelView = (TextView) findViewById(R.id.add_device);

        // Both views route to onClick, which compares the view reference to decide the action.
        addButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        // Looked up after the listeners are set; it is only needed once a click shows a validation
        // snackbar.
        snackbarLayout = (LinearLayout) findViewById(R.id.snackbar_layout3);

    }


    @Override
    public void onClick(View view) {
        if (view == addButton) {
            // Trimmed, so a nickname made only of spaces is rejected as empty.
            final String deviceName = deviceNameField.getText().toString().trim();
            // Kept in a field, so the Yes listener reads the value the field holds when it is
            // tapped.
            uniqueId = uniqueIdField.getText().toString().trim();

            // Per-click list read by this request's failure handler and cleared by both result
            // handlers.
            final List<MainApplication.SessionCallback> callbacks = new LinkedList<>();

            if (deviceName.equals("")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The long red snackbar with white text is built the same way for every
                        // message in this screen.
                        Snackbar snackbar = Snackbar.make(snackbarLayout, "Vehicle name can not be empty! Please provide any nickname for this vehicle.", Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
                        snackbarText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        snackbar.show();
                    }
                });
                return;
            } else if (uniqueId.equals("") || uniqueId == null || !isValidDeviceCode(uniqueId)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Snackbar snackbar = Snackbar.make(snackbarLayout, "Invalid Family360 device code. Please double check the code mentioned on the device label.", Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
                        snackbarText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        snackbar.show();
                    }
                });
                return;
            } else {
                // No request is made until the user confirms; No just closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("Add Device")
                        .setMessage("Do you want to add " + deviceName + " (" + uniqueId + ")?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // Opened before the session wait so every later dismiss call has a
                                // dialog to act on; the user cannot cancel it.
                                showProgress("Processing, please wait...");

                                MainApplication application = (MainApplication) getApplication();
                                final SharedPreferences loginPrefs = getApplicationContext().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

                                device.setUniqueId(uniqueId);
                                device.setName(deviceName);
                                // Every device added here is sent with the category "car".
                                device.setCategory("car");
                                // Phone number from the "uphoneNum" entry in loginPrefs, or null
                                // if it was never saved.
                                device.setPhone(loginPrefs.getString("uphoneNum", null));

                                // Runs the request only once the application has its HTTP client,
                                // Retrofit and WebService ready.
                                application.runWhenReady(new MainApplication.SessionCallback() {
                                    @Override
                                    public void onReady(okhttp3.OkHttpClient client, retrofit2.Retrofit retrofit, WebService webService) {
                                        webService.addDevice(device).enqueue(new ServiceCallback<Device>(getApplicationContext()) {
                                            @Override
                                            public void onSuccess(retrofit2.Response<Device> response) {

                                                progressDialog.dismiss();

                                                // Needs the activity as context because a dialog
                                                // must attach to an activity window.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(AddDeviceOBDActivity.this, R.style.MyDialogTheme);
                                                builder.setTitle("Success");
                                                builder.setMessage("Device " + device.getName() + " (" + device.getUniqueId() + ") added successfully in your account.");
                                                builder.setCancelable(true);

                                                AlertDialog alertDialog = builder.create();

                                                builder.setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {

                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Example: opened fresh, savedBundle is null and OK
                                                                // adds DevicesFragment into content_layout2; after a
                                                                // rotation or other recreation, OK finishes the
                                                                // activity.
                                                                if (savedBundle == null) {
                                                                    getSupportFragmentManager().beginTransaction().add(R.id.content_layout2, new DevicesFragment()).commit();
                                                                } else {
                                                                    finish();
                                                                }
                                                            }
                                                        });

                                                builder.show();
                                                callbacks.clear();
                                            }

                                            @Override
                                            public void onFailure(retrofit2.Call<Device> call, Throwable t) {

                                                progressDialog.dismiss();
                                                boolean handled = false;
                                                // Each callback may claim the error; the last one's
                                                // answer is what decides whether the default
                                                // handling runs.
                                                for (MainApplication.SessionCallback callback : callbacks) {
                                                    handled = callback.handleError();
                                                }
                                                callbacks.clear();
                                                if (!handled) {
                                                    // Falls back to ServiceCallback's own failure
                                                    // handling when nothing claimed the error.
                                                    super.onFailure(call, t);
                                                }
                                                // Only the server's refusal is the conflict; a network failure has its own message
                                                if (t instanceof ServiceException) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(AddDeviceOBDActivity.this, R.style.MyDialogTheme);
                                                builder.setTitle("Request Failed");
                                                builder.setMessage("Device " + device.getName() + " (" + device.getUniqueId() + ") could not added in your account due to conflict with an existing device of same ID. Please check your device ID and try again.");
                                                builder.setCancelable(true);

                                                AlertDialog alertDialog = builder.create();

                                                builder.setPositiveButton("OK", null);

                                                alertDialog.show();
                                                }
                                                callbacks.clear();
                                            }
                                        });
                                    }

                                    @Override
                                    public boolean handleError() {

                                        // This path also ends the wait, so it has to dismiss the
                                        // progress dialog itself.
                                        progressDialog.dismiss();

                                        Snackbar snackbar = Snackbar.make(layoutView, "Unable to add device due to network error. Check your internet connection and try again.", Snackbar.LENGTH_SHORT);
                                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                                        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
                                        snackbarText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                        snackbar.show();
                                        // Reports the error as unhandled, leaving any caller free
                                        // to apply its own handling as well.
                                        return false;
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        }
        if (view == cancelView) {
            // Cancel acts as the back button.
            super.onBackPressed();
        }
    }

    /**
     * Each call makes a new dialog and overwrites progressDialog, so only the newest one can be
     * dismissed later.
     */
    private void showProgress(String msg) {
        progressDialog = new ProgressDialog(AddDeviceOBDActivity.this);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Checks a device code offline with the Hashids library, configured with a fixed salt, a
     * minimum length of 0 and a custom alphabet. It decodes the code into numbers and accepts it
     * only when the text of the decoded array contains "LWI".
     */
    private Boolean isValidDeviceCode(String deviceCode) {

        final String CODE_SALT = "5550100000";
        final String CODE_ALPHABET = "123456789ABMFGHZ";
        try {
            // For a null code the equals call throws first, and the catch below turns that into
            // false, so a null code is refused too.
            if (deviceCode.equals("") || deviceCode == null) {
                return false;
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return false;
        }
        // The salt and alphabet must match the ones used to produce the printed codes, or no code
        // will decode to the expected values.
        org.hashids.Hashids decoder = new org.hashids.Hashids(CODE_SALT, 0, CODE_ALPHABET);
        // Arrays.toString turns the decoded long array into text such as "[1, 2]", and that text
        // is what the containment check searches.
        return Arrays.toString(decoder.decode(deviceCode)).contains("LWI");


    }
}

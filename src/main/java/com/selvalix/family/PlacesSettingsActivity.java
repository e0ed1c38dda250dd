/*
 * Lists the user's geofence places as a multiple-choice list for the current device and mirrors
 * each tick on the server. onCreate sorts the shared GeofenceTask name list and ticks the places
 * whose names are in GeofenceTask.geofenceNames. Each tap starts a PermissionUpdateTask with the
 * device id, the place's geofence id, POST or DELETE, and the row position. The task loads the
 * server address and phone from loginPrefs, sends the request in the background, and reverts the
 * row when no 2xx status came back. A button opens AddLocationActivity at the map's current camera
 * position.
 */
package com.selvalix.family;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlacesSettingsActivity
 * A multiple choice list with information levels that can be followed
 */


public class PlacesSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    public static Hashtable<String, String> placeNameMap = new Hashtable<>();
    private ListView listView;
    private TextView headerView;
    private View addPlaceButton;
    private SharedPreferences loginPrefs;
    private String userPhone = "";
    private String serverUrl = "";
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places_settings);
        addPlaceButton = findViewById(R.id.btnAddNewPlace);
        listView = findViewById(R.id.listView);
        StatusBarTint.tintStatusBar(this, R.color.colorPrimaryDark);

        headerView = findViewById(R.id.seedetailheader);
        headerView.setOnClickListener(this);

        addPlaceButton.setOnClickListener(this);
        LinearLayout mLayout = findViewById(R.id.places_list_layout);
        try {
            loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
            userPhone = loginPrefs.getString("uphoneNum", null);
            serverUrl = loginPrefs.getString("url", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Sorting in place reorders the static list shared with GeofenceTask; the adapter shows
        // that same list, so row positions equal its indexes, which the click handler relies on.
        Collections.sort(GeofenceTask.geofenceNameList);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, GeofenceTask.geofenceNameList);
        listView.setAdapter(arrayAdapter);
        for (int i = 0; i < GeofenceTask.geofenceNameList.size(); ++i) {
            // A row is ticked when its name appears in geofenceNames, the set of places already
            // followed.
            if (GeofenceTask.geofenceNames.contains(GeofenceTask.geofenceNameList.get(i))) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // geofenceIds maps each place name to its server id.
            String geofenceId = GeofenceTask.geofenceIds.get(GeofenceTask.geofenceNameList.get(position));
            // The ListView toggles the row before this runs, so isItemChecked gives the new state:
            // ticked sends POST, unticked sends DELETE.
            if (listView.isItemChecked(position)) {
                new PermissionUpdateTask(this).execute(DeviceSettingsActivity.deviceId, geofenceId, "POST", String.valueOf(position));
            } else {

                new PermissionUpdateTask(this).execute(DeviceSettingsActivity.deviceId, geofenceId, "DELETE", String.valueOf(position));
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v == addPlaceButton) {
            Intent addLocation = new Intent(this, AddLocationActivity.class);
            // The camera target and zoom come from MapFragment's static cameraPosition, which must
            // already be set when the button is tapped.
            addLocation.putExtra("currentLatLng", MapFragment.cameraPosition.target);
            addLocation.putExtra("currentZoom", MapFragment.cameraPosition.zoom);
            startActivity(addLocation);
        }
        if (v == headerView) {
            super.onBackPressed();
        }
    }


    //sending Json Object to the registered server:
    class PermissionUpdateTask extends AsyncTask<String, Void, String> {
        /**
         * Fields hold the request's method, row and outcome; updated stays false unless a 2xx
         * status is read, so any exception counts as a failure.
         */
        final String placeholder = "";
        String httpMethod;
        int position;
        boolean updated;
        final Context context;

        PermissionUpdateTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the main thread before doInBackground, so the activity's serverUrl and userPhone
         * are refreshed before the background thread builds the request.
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
            try {
                loginPrefs = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
                userPhone = loginPrefs.getString("uphoneNum", null);
                serverUrl = loginPrefs.getString("url", null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        void showProgressDialog() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Updating preferences. Please wait...");
            // Not cancelable, so the back key does not dismiss it during the request.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Arguments in order are device id, geofence id, HTTP method and row position as a decimal
         * string.
         */
        protected String sendPermissionRequest(String... args) {
            String deviceId = args[0];
            String geofenceId = args[1];
            httpMethod = args[2];
            position = Integer.parseInt(args[3]);
            try {
                String url = serverUrl + "/api/permissions";
                // The stored phone number serves as both user name and password for Basic
                // authorization.
                String login = userPhone + ":" + userPhone;
                URL urlForEncoding = new URL(url);
                String postData = "Basic " + Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
                HttpURLConnection con = (HttpURLConnection) urlForEncoding.openConnection();
                con.addRequestProperty("Authorization", postData);
                con.setRequestMethod(httpMethod);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.connect();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceId", deviceId);
                // The body carries geofenceId where the notification screen's body carries
                // notificationId; the endpoint is the same.
                jsonObject.put("geofenceId", geofenceId);
                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.writeBytes(jsonObject.toString());
                // Integer division keeps only the status class: 204 / 100 is 2, so updated is
                // true; 500 / 100 is 5, so it is false.
                updated = con.getResponseCode() / 100 == 2;
                os.flush();
                os.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The returned string carries nothing; the outcome reaches onPostExecute through the
            // updated field.
            return placeholder;
        }

        @Override
        protected String doInBackground(String... params) {

            return sendPermissionRequest(params);

        }

        @Override
        protected void onPostExecute(String result) {
            dismissProgressDialog(result);

        }


        protected void dismissProgressDialog(String result) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Clearing FLAG_NOT_TOUCHABLE lets the window take touches again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // When the server was not updated, the item goes back to the state that it still has there
            if (!updated) {
                // The row still holds the state set by the tap, so toggling it undoes that tap: a
                // row unticked for a failed DELETE ends up ticked again.
                listView.setItemChecked(position, !listView.isItemChecked(position));
                Toast.makeText(context, "Unable to update preferences. Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}

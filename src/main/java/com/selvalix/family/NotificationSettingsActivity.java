/*
 * Shows a device's notification types as a multiple-choice list and keeps each tick in step with
 * the server. onCreate fills the list from a name-to-id map and a list of already followed names,
 * both passed in the intent. Each tap starts a PermissionUpdateTask with the device id, the type's
 * id, POST or DELETE, and the tapped row. The task shows a blocking dialog and loads the server
 * address and phone from loginPrefs into the activity's fields. It sends the request off the main
 * thread, and back on the main thread it reverts the tick when no 2xx status came back.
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
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotificationSettingsActivity
 * A multiple choice list with information levels that can be followed
 */


public class NotificationSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    public static Hashtable<String, String> notificationTypeMap = new Hashtable<>();
    /**
     * Static, so it outlives the activity; onCreate replaces it with the intent's map, keyed by
     * display name with the server id as value.
     */
    private static HashMap<String, String> notificationIds = new HashMap<>();
    private final List<String> notificationNames = new ArrayList<>();
    /**
     * Rebuilt on every tap from the list's checked positions and used only to choose between POST
     * and DELETE.
     */
    private List<String> selectedNotifications;
    private SparseBooleanArray checkedPositions;
    private ListView listView;
    private TextView headerView;
    private SharedPreferences loginPrefs;
    private String userPhone = "";
    private String serverUrl = "";
    private ProgressDialog progressDialog;

    @SuppressWarnings("Convert2streamapi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        StatusBarTint.tintStatusBar(this, R.color.colorPrimaryDark);
        listView = findViewById(R.id.listView);
        headerView = findViewById(R.id.seedetailheader);
        getResources().getStringArray(R.array.notification_types);
        headerView.setOnClickListener(this);


        Intent intent = getIntent();
        // Both extras are required: the loop below iterates the map, and the tick-restoring loop
        // calls contains on the list.
        notificationIds = (HashMap<String, String>) intent.getSerializableExtra("accountLevelNotificationsList_type_id_List");
        ArrayList<String> checkedNotificationsList = intent.getStringArrayListExtra("deviceLevelNotificationsList_type_id_List");

        if (notificationNames != null) {
            notificationNames.clear();
        }
        try {
            // userPhone has to be loaded before the loop, because the loop compares it with the
            // device id to decide whether to hide one entry.
            loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
            userPhone = loginPrefs.getString("uphoneNum", null);
            serverUrl = loginPrefs.getString("url", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // when the device is the user's own phone, the "deviceUnknown" notification is not listed
        for (Map.Entry<String, String> entry : notificationIds.entrySet()) {
            if (DeviceSettingsActivity.deviceUniqueId.equals(userPhone)) {
                if (!entry.getKey().equals("deviceUnknown")) {
                    notificationNames.add(entry.getKey());
                }
            } else {
                notificationNames.add(entry.getKey());
            }

        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, notificationNames);
        listView.setAdapter(arrayAdapter);
        // Ticks are restored by matching display names, so a followed name that is not a key of
        // the map gets no row.
        for (int i = 0; i < notificationNames.size(); ++i) {
            if (checkedNotificationsList.contains(notificationNames.get(i))) {
                listView.setItemChecked(i, true);
            }
        }
        // The ListView has already toggled the tapped row when this runs, so the checked positions
        // reflect the new state.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            checkedPositions = listView.getCheckedItemPositions();
            StringBuilder selectedValues = new StringBuilder();
            for (int i = 0; i < checkedPositions.size(); ++i) {
                // The checked-position array can still hold false entries for rows that were
                // unticked, which is why valueAt is tested.
                if (checkedPositions.valueAt(i)) {
                    selectedValues.append(notificationNames.get(checkedPositions.keyAt(i)));
                    selectedValues.append(",");
                }
            }
            // Trailing commas are stripped before splitting: "a,b," becomes "a,b" and splits into
            // [a, b]. An empty builder gives an empty list instead of [""].
            StringBuilder selectedValues2 = new StringBuilder(selectedValues.toString().replaceAll("(,)*$", ""));
            if (selectedValues2.length() > 0)
                selectedNotifications = new ArrayList<String>(Arrays.asList(selectedValues2.toString().split(",")));
            else
                selectedNotifications = new ArrayList<String>();
            String notificationId = notificationIds.get(notificationNames.get(position));
            try {
                // A tick that is now present means follow, sent as POST; an absent one means stop,
                // sent as DELETE. The position goes as a string so the task can revert that row.
                if (selectedNotifications.contains(notificationNames.get(position))) {
                    new PermissionUpdateTask(this).execute(DeviceSettingsActivity.deviceId, notificationId, "POST", String.valueOf(position));


                } else {

                    new PermissionUpdateTask(this).execute(DeviceSettingsActivity.deviceId, notificationId, "DELETE", String.valueOf(position));
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        });

    }

    @Override
    public void onClick(View v) {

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
         * Runs on the main thread before doInBackground, so the dialog is showing and the
         * activity's serverUrl and userPhone are refreshed before the background request reads
         * them.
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
            // Not cancelable, so the back key does not dismiss it while the request is running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Arguments in order are device id, notification id, HTTP method and row position as a
         * decimal string; parseInt throws on a non-number.
         */
        protected String sendPermissionRequest(String... args) {
            String deviceId = args[0];
            String notificationId = args[1];
            httpMethod = args[2];
            position = Integer.parseInt(args[3]);
            try {
                String url = serverUrl + "/api/permissions";
                // The stored phone number is used as both user name and password, encoded with
                // NO_WRAP so no newline ends up in the header value.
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
                jsonObject.put("notificationId", notificationId);
                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.writeBytes(jsonObject.toString());
                // Integer division keeps only the status class: 201 / 100 is 2, so updated is
                // true; 404 / 100 is 4, so it is false.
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
                // row ticked for a failed POST ends up unticked again.
                listView.setItemChecked(position, !listView.isItemChecked(position));
                Toast.makeText(context, "Unable to update preferences. Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }


        }
    }


}

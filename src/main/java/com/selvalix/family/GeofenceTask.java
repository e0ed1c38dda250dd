package com.selvalix.family;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the account's geofences and those linked to the shown device, then opens
 * PlacesSettingsActivity, which reads the static lists below.
 */
class GeofenceTask extends AsyncTask<Void, Void, Void> {

    /** Names of all the account's geofences. */
    public static final ArrayList<String> geofenceNameList = new ArrayList<>();
    /** Names of the geofences linked to the shown device. */
    public static final ArrayList<String> geofenceNames = new ArrayList<>();
    /** Geofence id by name. */
    public static final HashMap<String, String> geofenceIds = new HashMap<>();
    /**
     * Array copy of geofenceNameList, taken on the UI thread once the requests end; empty until
     * the first run finishes.
     */
    public static String[] geofenceNameArray = new String[0];

    /**
     * Shared by all instances; onPreExecute replaces it with a new dialog that onPostExecute
     * dismisses.
     */
    private static ProgressDialog progressDialog;

    private final Context context;
    private String phoneNum = "";
    private String baseUrl = "";

    public GeofenceTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Retrieving, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Clearing before doInBackground means the collections hold only this run's answers; a
        // failed request leaves them empty or partly filled.
        geofenceNameList.clear();
        geofenceNames.clear();
        geofenceIds.clear();
        try {
            SharedPreferences settings = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            phoneNum = settings.getString("uphoneNum", null);
            baseUrl = settings.getString("url", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            JSONArray accountArray = NotificationsTask.fetchList(baseUrl, phoneNum, "/api/geofences");
            for (int i = 0; i < accountArray.length(); i++) {
                JSONObject geofence = accountArray.getJSONObject(i);
                geofenceNameList.add(geofence.getString("name"));
                // A name listed twice keeps the id of its last occurrence here, while
                // geofenceNameList holds it twice.
                geofenceIds.put(geofence.getString("name"), geofence.getString("id"));
            }
            // A server error on either request reads as an empty list, so the device list can be
            // empty even when the account list is not.
            JSONArray deviceArray = NotificationsTask.fetchList(baseUrl, phoneNum, "/api/geofences?deviceId=" + DeviceSettingsActivity.deviceId);
            for (int i = 0; i < deviceArray.length(); i++) {
                geofenceNames.add(deviceArray.getJSONObject(i).getString("name"));
            }
        } catch (IOException e) {
            // Errors are only printed; onPostExecute still runs and the settings screen opens with
            // whatever was collected.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        geofenceNameArray = geofenceNameList.toArray(new String[0]);
        progressDialog.dismiss();
        context.startActivity(new Intent(context, PlacesSettingsActivity.class));
    }
}

package com.selvalix.family;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the account's notifications (type to id) and the types enabled for the shown device,
 * then opens NotificationSettingsActivity with both.
 */
class NotificationsTask extends AsyncTask<Void, Void, Void> {

    /**
     * Shared across instances; each onPreExecute replaces it and the same task's onPostExecute
     * dismisses it.
     */
    private static ProgressDialog progressDialog;

    private final Context context;
    /**
     * Notification type to notification id, across the whole account.
     */
    private final HashMap<String, String> accountNotifications = new HashMap<>();
    /**
     * Types of the notifications linked to the shown device.
     */
    private final ArrayList<String> deviceNotifications = new ArrayList<>();
    private String phoneNum = "";
    private String baseUrl = "";

    public NotificationsTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Retrieving, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        try {
            SharedPreferences settings = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            phoneNum = settings.getString("uphoneNum", null);
            baseUrl = settings.getString("url", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /** GETs a JSON list from the server as the given user; an error answer reads as an empty list. */
    static JSONArray fetchList(String baseUrl, String phoneNum, String path) throws IOException, JSONException {
        // The phone number serves as both user name and password of HTTP Basic auth; NO_WRAP keeps
        // the encoded value on one header line.
        String authHeader = "Basic " + Base64.encodeToString((phoneNum + ":" + phoneNum).getBytes(), Base64.NO_WRAP);
        URL url = new URL(baseUrl + path);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.addRequestProperty("Authorization", authHeader);
        urlConnection.connect();
        StringBuilder result = new StringBuilder();
        // Any status other than 200 leaves result empty, so a 401 or 500 reads as an empty list
        // instead of an exception.
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks, which JSON does not need between
                // tokens.
                result.append(line);
            }
        }
        urlConnection.disconnect();
        // A 200 with an empty body also yields an empty array; a body that is not a JSON array
        // throws JSONException.
        return new JSONArray(result.length() > 0 ? result.toString() : "[]");
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            JSONArray accountArray = fetchList(baseUrl, phoneNum, "/api/notifications");
            for (int i = 0; i < accountArray.length(); i++) {
                JSONObject notification = accountArray.getJSONObject(i);
                // Two notifications of the same type leave the id of the later one.
                accountNotifications.put(notification.getString("type"), notification.getString("id"));
            }
            JSONArray deviceArray = fetchList(baseUrl, phoneNum, "/api/notifications?deviceId=" + DeviceSettingsActivity.deviceId);
            for (int i = 0; i < deviceArray.length(); i++) {
                deviceNotifications.add(deviceArray.getJSONObject(i).getString("type"));
            }
        } catch (IOException e) {
            // Failures are only printed; onPostExecute still opens the screen, possibly with empty
            // or partial lists.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
        Intent intent = new Intent(context, NotificationSettingsActivity.class);
        // HashMap and ArrayList are Serializable, so both travel as serializable extras, and the
        // receiving screen must read them by these exact keys.
        intent.putExtra("accountLevelNotificationsList_type_id_List", accountNotifications);
        intent.putExtra("deviceLevelNotificationsList_type_id_List", deviceNotifications);
        context.startActivity(intent);
    }
}

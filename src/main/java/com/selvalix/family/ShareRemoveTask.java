package com.selvalix.family;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes the share of a device with a phone (phone, deviceId) and says the result.
 */
class ShareRemoveTask extends AsyncTask<String, Void, Integer> {

    private final Context context;
    private String phoneNum = "";
    private String baseUrl = "";

    public ShareRemoveTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        try {
            SharedPreferences settings = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            phoneNum = settings.getString("uphoneNum", null);
            baseUrl = settings.getString("url", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            // Same Basic scheme as NotificationsTask.fetchList: the phone number is both user and
            // password.
            String authHeader = "Basic " + Base64.encodeToString((phoneNum + ":" + phoneNum).getBytes(), Base64.NO_WRAP);
            URL url = new URL(baseUrl + "/api/share");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("DELETE");
            con.setRequestProperty("Content-Type", "application/json");
            con.addRequestProperty("Authorization", authHeader);
            // Required before getOutputStream, since the share to drop is named in the request
            // body, not the url.
            con.setDoOutput(true);
            con.connect();
            JSONObject jsonObject = new JSONObject();
            // params[0] is the phone to stop sharing with and params[1] the device id; fewer than
            // two parameters throws ArrayIndexOutOfBoundsException, which no catch here handles.
            jsonObject.put("phone", params[0]);
            jsonObject.put("deviceId", params[1]);
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.writeBytes(jsonObject.toString());
            os.flush();
            os.close();
            // Reading the status sends the request and waits for the answer.
            int responseCode = con.getResponseCode();
            con.disconnect();
            return responseCode;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null tells onPostExecute that no answer was received.
        return null;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        // The null check comes first because unboxing null would throw; a 200 or any other code
        // reports failure.
        if (responseCode != null && responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            Toast.makeText(context, "Sharing removed", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Sharing could not be removed, please try again", Toast.LENGTH_LONG).show();
        }
    }
}

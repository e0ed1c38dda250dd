package com.selvalix.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the login form (url, form body). On success stores the session cookie and the device id
 * (the user's phone number) and opens BaseActivity; otherwise says why and opens onboarding.
 */
class LoginTask extends AsyncTask<String, Void, String> {

    private final Context context;

    LoginTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // Declared outside the try so finally can disconnect it on every path, including an
        // exception.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(params[0]);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
            // params[1] must already be a url-encoded form body; writeBytes keeps only the low
            // byte of each char.
            writer.writeBytes(params[1]);
            writer.flush();
            writer.close();

            int responseCode = conn.getResponseCode();
            // Only 200 counts; any other status, even 204, comes back as failure with its code and
            // message, e.g. "401 Unauthorized".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                SharedPreferences prefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                // "id", which TrackingService.reportUrl sends, becomes the stored phone number;
                // the cookie is null if the answer set none.
                prefs.edit()
                        .putString("cookie", conn.getHeaderField("Set-Cookie"))
                        .putString("id", prefs.getString("uphoneNum", null))
                        .apply();
                return null;
            }
            return responseCode + " " + conn.getResponseMessage();
        } catch (IOException e) {
            e.printStackTrace();
            // The exception text becomes the error, so a network failure still reaches
            // onPostExecute as a failure.
            return e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String error) {
        Intent intent;
        if (error == null) {
            intent = new Intent(context, BaseActivity.class);
        } else {
            Toast.makeText(context, context.getString(R.string.login_failed, error), Toast.LENGTH_LONG).show();
            intent = new Intent(context, OnBoardingActivity.class);
        }
        // NEW_TASK with CLEAR_TASK drops the current back stack, so Back does not return to the
        // screen that started the login; NEW_TASK also lets context be a non-activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}

/*
 * Deletes one device on the server with an HTTP DELETE run off the UI thread. onPreExecute shows a
 * progress dialog and loads the phone number and base URL from the "loginPrefs" preferences into
 * fields. doInBackground then hands its arguments to deleteDevice, which reads those fields, so
 * they must be loaded first. On a 204 reply it unsubscribes from a messaging topic and opens
 * HomeActivity, and onPostExecute closes the dialog whatever the outcome.
 */
package com.selvalix.family;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DeleteDeviceTask extends AsyncTask {

    /**
     * Filled in onPreExecute; a missing preference key makes these null, so the URL becomes
     * "null/api/devices/…", which has no protocol and ends in the MalformedURLException handler.
     */
    private String phoneNumber = "";
    private String baseUrl = "";
    private final Context context;

    public DeleteDeviceTask(Context context){
        this.context = context;
    }

    // can use UI thread here
    @Override
    protected void onPreExecute() {
        showProgressDialog();
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("loginPrefs", this.context.MODE_PRIVATE);
            phoneNumber = prefs.getString("uphoneNum", null);
            baseUrl = prefs.getString("url", null);
        } catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    protected String deleteDevice(String... params) {

        // The first argument is the last path segment; for example, base "B" and argument "7" give
        // "B/api/devices/7". Further arguments are ignored.
        String urlString = baseUrl+"/api/devices/"+params[0]; // URL to call

        try
        {
            URL url = new URL(urlString);

            // The same phone number serves as both user name and password; NO_WRAP keeps the
            // Base64 value on one line, as a header needs.
            String authentication = phoneNumber + ":" + phoneNumber;
            String authHeaderValue = "Basic " + Base64.encodeToString(authentication.getBytes(), Base64.NO_WRAP);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.addRequestProperty("Authorization", authHeaderValue);

            con.setRequestMethod("DELETE");

            con.setRequestProperty("Content-Type","application/json");
            con.setRequestProperty("Accept","application/json");

            con.setDoOutput(true);
            con.setDoInput(true);

            con.connect();
            Log.d(">>>>>>>>>>>>Test_url : ", url.toString());
            int responseCode = con.getResponseCode();
            Log.d("DeleteDevice", "" + responseCode);
            // Only 204 counts as success; any other code is just logged, and the dialog still
            // closes in onPostExecute.
            if(responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic(DeviceSettingsActivity.deviceId);
                Intent intent = new Intent(this.context,HomeActivity.class);
                this.context.startActivity(intent);
            }
            con.disconnect();

        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Always null, so onPostExecute receives null and the result plays no part.
        return null;
    }

    private void showProgressDialog(){
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("Removing, please wait");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void dismissProgressDialog(String result){
        progressDialog.dismiss();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast needs the argument array itself to be a String[], so the task must be started
        // with String arguments.
        return this.deleteDevice((String[])objects);
    }

    /**
     * Static, so all instances share one reference and dismissal closes whichever dialog was shown
     * last.
     */
    private static ProgressDialog progressDialog;

    /***** Post Execute to be run in the main thread *****/
    @Override
    protected void onPostExecute(Object o) {
        this.dismissProgressDialog((String) o);
    }

}

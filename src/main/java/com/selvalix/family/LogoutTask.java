/*
 * Signs the user out. Before the request, it shows a blocking progress dialog and reads the phone
 * number and server URL from "loginPrefs". In the background, it unsubscribes from the phone's
 * push topic and sends DELETE to the session endpoint with Basic credentials. A 204 reply clears
 * "loginPrefs", "tempPrefs" and all WebView cookies and yields "204"; anything else yields null.
 * Back on the main thread, the result either shows a retry toast or schedules OnBoardingActivity
 * to launch shortly and then ends the process.
 */
package com.selvalix.family;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class LogoutTask extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    private final Context context;
    private SharedPreferences prefs;


    public LogoutTask(Context context) {
        this.context = context;
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Processing, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPreExecute() {
        showProgress();
        try {
            prefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            phoneNum = prefs.getString("uphoneNum", null);
            // Either value may come back null. A null URL makes destURL start with "null", which
            // new URL rejects with MalformedURLException, so logout returns null.
            baseUrl = prefs.getString("url", null);
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    private String phoneNum = "";
    private String baseUrl = "";

    protected String logout(final String... params) {
        String destURL = baseUrl + "/api/session/";

        URL url;
        HttpURLConnection urlConnection = null;

        try {
            if(phoneNum != null){
                // The unsubscribe is issued before the server call, so it stays in effect even
                // when the logout then fails.
                com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic(phoneNum);
            }

            // Both halves of the Basic credential are the stored phone number.
            String userCredentials = phoneNum
                    + ":"
                    + phoneNum;
            url = new URL(destURL);

            String authHeader = "Basic "
                    + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("Authorization", authHeader);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            // Only 204 counts as success; a 200 or any error leaves preferences and cookies
            // untouched and returns null.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                //Success - delete all persisted users on device.
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.clear();
                prefEditor.apply();

                context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().clear().apply();
                context.getSharedPreferences("tempPrefs", Context.MODE_PRIVATE).edit().clear().apply();
                SharedPreferences.Editor prefss = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit();
                prefss.clear();
                prefss.apply();

                //clear cookie
                CookieSyncManager.createInstance(context);
                CookieManager cookieManager = CookieManager.getInstance();
                // removeAllCookies with a null callback exists from API 21; earlier releases use
                // the older synchronous call.
                if (Build.VERSION.SDK_INT >= 21) {
                    cookieManager.removeAllCookies(null);
                } else {
                    //noinspection deprecation
                    cookieManager.removeAllCookie();
                }
                return String.valueOf(responseCode);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onLogoutFinished(String result) {
        try {
            // Dismissing can throw IllegalArgumentException when the dialog's window is no longer
            // attached, for example after the activity was destroyed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        // Not signed out on the server: the account stays and the app goes on
        if (result == null) {
            Toast.makeText(context, "Unable to sign out. Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            return;
        }

        final Intent activityIntent = new Intent(context, OnBoardingActivity.class);
        int someRandomNumber = 123456;

        // FLAG_CANCEL_CURRENT drops any pending intent already registered with request code 123456
        // before creating this one.
        final PendingIntent contentIntent = PendingIntent.getActivity(context,
                someRandomNumber, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // set a pending intent so the application will restart after exit
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC fires 100 ms from now without waking the device; System.exit then ends the process,
        // so the relaunch starts from a fresh process with cleared preferences.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, contentIntent);
        System.exit(0);
    }

    @Override
    protected String doInBackground(String... params) {
        return logout(params);
    }

    @Override
    protected void onPostExecute(String result) {

        onLogoutFinished(result);

    }
}

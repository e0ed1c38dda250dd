/*
 * Fetches a JSON configuration over HTTP on a worker thread, copies its entries into the
 * "loginPrefs" preferences when its "tar" field matches, and rebuilds the stored "url" from the
 * "ssl", "ip" and "port" preferences. Then, on the main thread, it picks the next step from action
 * and type. doInBackground runs fetchConfig, which sets the prefs and baseUrl fields, and
 * handleConfig reads those fields later from onPostExecute. handleConfig therefore depends on
 * fetchConfig having run first. LOGIN starts a login or onboarding, CTL relaunches into
 * ShortcutActivity, and any other pair starts account creation.
 */
package com.selvalix.family;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three constructor strings are fixed for the life of the task; the params given to execute
 * reach fetchConfig but are not read there.
 */
class ConfigFetchTask extends AsyncTask<String, Void, JSONObject> {

    private final String url;
    private final String action;
    private final String type;
    /**
     * Held weakly so a pending task does not keep the Context alive; get() may return null once it
     * is collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Written by fetchConfig on the worker thread and read by handleConfig afterwards; AsyncTask
     * makes fields set in doInBackground visible in onPostExecute.
     */
    private SharedPreferences prefs;
    private JSONObject config;
    private String baseUrl;

    ConfigFetchTask(Context context, String url, String action, String type) {
        this.contextRef = new WeakReference<>(context);
        this.url = url;
        this.action = action;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns the parsed config after a 200 response, whether or not it was applied. It returns
     * null on any other status, because config is only assigned in the OK branch, and null on a
     * URL, I/O or JSON error.
     */
    protected JSONObject fetchConfig(String... data) {
        Context context = contextRef.get();
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setDoInput(true);

            conn.connect();

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.flush();
            dos.close();

            conn.getResponseMessage();
            // Loaded before the status check because the copy loop, the defaults branch and the
            // URL rebuild below all use it.
            prefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                timber.log.Timber.i("TAG", "OTA Config file received");

                InputStream in = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String line;
                // Lines are joined without their breaks, which leaves the JSON meaning unchanged
                // because JSON strings cannot contain raw newlines.
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                this.config = new JSONObject(result.toString());
                JSONArray keys = config.names();


                // The config applies only when "tar" is "all" or equals the stored phone number.
                // If "tar" is absent, get throws JSONException, which makes the method return
                // null.
                if (config.get("tar").equals("all") || config.get("tar").equals(prefs.getString("uphoneNum", null))) {
                    for (int i = 0; i < keys.length(); i++) {
                        String key = keys.getString(i); // Here's your key
                        String value = config.getString(key); // Here's your value
                        // Every key, including "tar", overwrites the preference of the same name,
                        // so a config carrying "ip" or "port" changes the URL built below.
                        prefs.edit().putString(key, value).apply();
                    }
                    Date dateTimeNow = Calendar.getInstance().getTime();
                    // Records when a configuration was last applied, in Date.toString form.
                    prefs.edit().putString("RCTime", dateTimeNow.toString()).apply();
                }
            } else {
                // With readAgain false, the defaults from R.xml.preferences are written only if
                // defaults have never been set before.
                PreferenceManager.setDefaultValues(contextRef.get(), "loginPrefs", Context.MODE_PRIVATE, R.xml.preferences, false);
            }
            baseUrl = prefs.getString("ssl", null) + prefs.getString("ip", null) + ":" + prefs.getString("port", null);
            prefs.edit().putString("url", baseUrl).apply();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return config;
    }

    /**
     * The config argument does not affect the branch; only action and type do.
     */
    protected void handleConfig(JSONObject config) {
        if (action.equals("LOGIN") && type.equals("LOGIN")) {
                SharedPreferences pref = contextRef.get().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                String userPhone = pref.getString("uphoneNum", null);
                String userPassword = pref.getString("upassword", null);

                try {
                    // The stored phone number is sent as the "email" form field; both values are
                    // URL-encoded as UTF-8 before the POST to /api/session.
                    if (userPhone != null && userPassword != null) {
                        String data = "email=" + URLEncoder.encode(userPhone, "UTF-8") + "&password=" + URLEncoder.encode(userPassword, "UTF-8");
                        new LoginTask(contextRef.get()).execute(baseUrl.trim() + "/api/session", data);
                    } else {
                        Intent myIntent = new Intent(contextRef.get(), OnBoardingActivity.class);
                        // NEW_TASK is needed because the context need not be an Activity;
                        // CLEAR_TASK drops the existing back stack.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ContextCompat.startActivity(contextRef.get(), myIntent, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
        }
        else {
            if (action.equals("CTL") && type.equals("CTL")) {
                Intent myIntent = new Intent(contextRef.get(), ShortcutActivity.class);
                myIntent.putExtra("shortcutAction", true);
                int mPendingIntentId = 123456;
                // The alarm fires 100 ms later, after System.exit has ended this process, so
                // ShortcutActivity starts in a fresh process with the "shortcutAction" extra set.
                PendingIntent mPendingIntent = PendingIntent.getActivity(contextRef.get(), mPendingIntentId, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) contextRef.get().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                System.exit(0);
            } else {
                // Any other action and type pair goes to account creation with the baseUrl built
                // by fetchConfig.
                new CreateAccountTask(baseUrl, type, type, action, type, contextRef).execute();
            }
        }
        // The base AsyncTask.onPostExecute is empty, so this call has no effect.
        super.onPostExecute(config);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return fetchConfig(params);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        handleConfig(result);
    }
}

/*
 * Registers a new account on a background thread by POSTing the email, password, name and phone as
 * JSON to the onboarding endpoint. When the server answers 200 or 409, it subscribes to a push
 * topic named after the phone number, saves login values in the "loginPrefs" preferences and
 * starts a LoginTask against the session endpoint. All inputs come through the constructor, and
 * the context is held weakly. Every failure is only printed and the task returns no result, so
 * callers learn nothing from its completion.
 */
package com.selvalix.family;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Void result means onPostExecute receives nothing, so all follow-up work, including starting
 * the login, happens inside doInBackground.
 */
class CreateAccountTask extends AsyncTask<Void, Void, Void> {

    private final String baseUrl;
    private final String email;
    private final String password;
    private final String name;
    private final String phone;
    /**
     * Held as a weak reference so that a finished activity can still be collected while the
     * request is running.
     */
    private final WeakReference<Context> contextRef;

    CreateAccountTask(String baseUrl, String email, String password, String name, String phone, WeakReference<Context> contextRef) {
        this.baseUrl = baseUrl;
        this.email = email;
        this.password = password;
        this.name =  name;
        this.phone = phone;
        this.contextRef = contextRef;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        Context passedContext = contextRef.get();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(baseUrl + "/api/onboard");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            // setDoOutput(true) must be set before getOutputStream is called, or the connection
            // will not hand out a body stream.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setDoInput(true);
            // connect() only opens the connection; the body is written afterwards, and the
            // exchange completes when getResponseCode is called.
            urlConnection.connect();

            // JSONObject.put with a null value removes the key, so a null name or phone is simply
            // absent from the body.
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("email", email);
            jsonParam.put("password", password);
            jsonParam.put("name", name);
            jsonParam.put("phone", phone);

            // get the output
            DataOutputStream writer = new DataOutputStream(
                    urlConnection.getOutputStream());
            // writeBytes writes the low eight bits of each char, so each character becomes exactly
            // one byte on the wire.
            writer.writeBytes(jsonParam.toString());
            writer.flush();
            // Closing the stream before reading the response marks the request body as complete.
            writer.close();
            // Check the response code
            //This is used not only for status code but also for debugging and knowing the type of error from the server.
            int responseCode = urlConnection.getResponseCode();
            // The status text is kept only so it can be logged on the failure branch.
            String log = urlConnection.getResponseMessage();

            final String encodedEmail = URLEncoder.encode(email, "UTF-8");
            final String encodedPassword = URLEncoder.encode(password, "UTF-8");

            String newBody = "email=" + encodedEmail + "&password=" + encodedPassword;

            // 200 and 409 share one branch, so an account the server reports as conflicting is
            // treated like a fresh one and still leads to subscription and login.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CONFLICT:
                    timber.log.Timber.i("TAG", "New account creation successful");
                    // The topic name is the raw phone string; LogoutTask unsubscribes using the
                    // phone number stored under "uphoneNum", so both must hold the same value.
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(phone);

                    // LogoutTask and ShareListTask read the same "loginPrefs" keys. apply()
                    // updates the in-memory map at once, so the reads just below already see these
                    // values.
                    SharedPreferences settings = contextRef.get().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                    settings.edit().putString("uphoneNum", phone).apply();
                    settings.edit().putString("upassword", phone).apply();
                    settings.edit().putString("uname", name).apply();
                    settings.edit().putString("uphoneNum", phone).apply();
                    String somePhoneNum = settings.getString("uphoneNum", null);
                    String somePassword = settings.getString("upassword", null);
                    // A null phone makes putString remove the key, so the read returns null and no
                    // login is attempted.
                    if((somePhoneNum != null) && (somePassword != null)) {
                        try {
                            // Log in with the stored credentials
                            final String encodedEmail2 = URLEncoder.encode(somePhoneNum, "UTF-8");
                            final String encodedPassword2 = URLEncoder.encode(somePassword, "UTF-8");
                            // Builds a form body: URLEncoder turns a leading + into %2B, so
                            // "+15551234567" is sent as email=%2B15551234567.
                            String postBody = "email=" + encodedEmail2 + "&password=" + encodedPassword2;

                            // LoginTask receives two parameters: the trimmed base URL with the
                            // session path, and the form body.
                            new LoginTask(contextRef.get()).execute(baseUrl.trim() + "/api/session", postBody);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            // Catches the case where contextRef no longer holds a context when
                            // LoginTask is created.
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    // The server's status message is appended so the log shows why creation was
                    // refused.
                    timber.log.Timber.i("TAG", "Account creation fails due to any other error - " + log);
                    //any other cases
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                // disconnect runs on every path, including after a caught exception.
                urlConnection.disconnect();
            }
        }

        return null;
    }
}

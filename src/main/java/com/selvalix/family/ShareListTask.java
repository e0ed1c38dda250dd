/*
 * Fetches the shares for one share id from the server and shows them as named contacts.
 * onPreExecute shows a blocking progress dialog, empties the three static lists and reads the
 * phone number and server URL from "loginPrefs". doInBackground sends an authenticated GET and
 * stores each JSON object of the reply in the static shares list. onPostExecute turns those into
 * ShareContact entries named from the device's contacts, sorts them and opens ShareActivity.
 */
package com.selvalix.family;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ShareListTask extends AsyncTask<String, String, String> {

    /**
     * The dialog is static, so a later task's showProgress replaces the one that showShares
     * dismisses.
     */
    private static ProgressDialog progressDialog;

    private final Context context;
    String label = "";
    HashMap<String, String> nameByPhone = new HashMap<>();
    private String phoneNum = "";
    private String baseUrl = "";

    public ShareListTask(Context context) {
        this.context = context;
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Retrieving, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPreExecute() {

        showProgress();
        // Clearing at the start keeps entries from an earlier run out of the new list.
        ShareListTask.contacts.clear();
        ShareListTask.names.clear();
        ShareListTask.shares.clear();
        try {
            SharedPreferences settings = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            phoneNum = settings.getString("uphoneNum", null);
            baseUrl = settings.getString("url", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private static final ArrayList<String> names = new ArrayList<>();
    private static final ArrayList<JSONObject> shares = new ArrayList<>();
    /**
     * Public so other screens can read the result after showShares fills it; it is emptied at the
     * start of each run.
     */
    public static final ArrayList<ShareContact> contacts = new ArrayList<>();
    protected String fetchShares(final String... params) {
        // The first parameter is the share id appended to the path, so at least one parameter must
        // be passed.
        String shareId = params[0];

        URL url;
        HttpURLConnection urlConnection = null;
        String line = null;
        InputStream in;

        try {
            // The Basic credentials use the stored phone number as both user name and password.
            String encoded = phoneNum
                    + ":"
                    + phoneNum;
            String authHeader = "Basic "
                    + Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP);
            url = new URL(baseUrl + "/api/share/" + shareId);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.addRequestProperty("Authorization", authHeader);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            Log.d("shareList", "" + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                // Only the first line is read, so the reply must be a JSON array on one line. That
                // line is also the return value, and it stays null for non-200 replies or I/O
                // errors.
                line = rd.readLine();
                // save Share list so we can access it anytime
                JSONArray sharesArray = new JSONArray(line);
                for (int i = 0; i < sharesArray.length(); i++) {
                    JSONObject share = (JSONObject) sharesArray.get(i);
                    shares.add(share);
                }

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return line;
    }

    private String lookupContactName(final String phoneString, Context context) {
        String name;

        // Create a uri with the phone number string appended in it
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneString));

        // projection
        String[] columns = new String[]{
        ContactsContract.PhoneLookup.DISPLAY_NAME
        };

        // If name not found we will return phone number
        name = "+"+phoneString;

        // Start the query
        try {
            // Without a match, the fallback is "+" plus the number, so 15551234567 becomes
            // +15551234567. PhoneLookup matches by number, and only the first row's DISPLAY_NAME
            // is used.
            Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);

            // Get values if the name found
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        }catch(IllegalArgumentException e){
            // An IllegalArgumentException from the resolver leaves the fallback name in place.
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Populate contact array with name from phone number and open the share screen.
     */
    protected void showShares(String result) {
        // The result string is not used; the data comes from the static shares list.
        for (int i = 0; i < shares.size(); i++) {
            JSONObject object = shares.get(i);
            try {
                String phone = object.getString("phone");
                // Entries for "Self" and for this user's own number are left out.
                if (!phone.equals("Self")
                        && !phone.equals(phoneNum)) {
                    String name = lookupContactName(phone, context);
                    contacts.add(new ShareContact(name, phone));
                }
                // The sort runs after each element, so the list is ordered whenever the loop
                // stops. An element without a "phone" key is skipped by the catch.
                Collections.sort(contacts, new ShareContact.NameComparator());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // ShareActivity is opened even when the list is empty, for example after a failed request.
        progressDialog.dismiss();
        Intent myIntent = new Intent(context, ShareActivity.class);
        context.startActivity(myIntent);
    }

    @Override
    protected String doInBackground(String... strings) {
        return fetchShares(strings);
    }

    @Override
    protected void onPostExecute(String line) {

        showShares(line);

    }
}

/*
 * Saves a named circular place around a point chosen in AddLocationActivity by posting it to the
 * server. The radius field must pass AwesomeValidation (300 to 200000 inclusive) before the save
 * button starts SaveGeofenceTask. On a background thread the task builds the circle text from the
 * stored coordinates and radius, then POSTs a JSON object with "name" and "area" to baseUrl plus
 * "/api/geofences". The request uses Basic auth with the saved phone number as both user name and
 * password. A 200 reply shows a toast and opens HomeActivity; any other code shows an error toast.
 */
package com.selvalix.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.common.collect.Range;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGeofence extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    private TextView headerView;
    private AppCompatEditText placeNameField;
    private AppCompatEditText radiusField;
    private double radius;
    private AwesomeValidation validation;
    private String area;
    private String phoneNumber = "";
    private double latitude;
    private double longitude;
    private String baseUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_geofence);

        Button saveButton = (Button) findViewById(R.id.save);
        TextView placeAddressView = (TextView) findViewById(R.id.place_address);
        placeNameField = (AppCompatEditText) findViewById(R.id.place_name);
        radiusField = findViewById(R.id.geofence_name);

        StatusBarTint.tintStatusBar(this, R.color.colorPrimaryDark);
        headerView = (TextView) findViewById(R.id.header);
        headerView.setOnClickListener(this);

        //Validation
        validation = new AwesomeValidation(ValidationStyle.BASIC);
        // Range.closed makes both ends valid, so 300 and 200000 pass; any other value shows the
        // R.string.radius error on the field.
        validation.addValidation(this, R.id.geofence_name, Range.closed(300, 200000), R.string.radius);

        try {

            SharedPreferences loginPrefs = this.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // Both values come from loginPrefs and are null when the entries are absent.
            phoneNumber = loginPrefs.getString("uphoneNum", null);
            baseUrl = loginPrefs.getString("url", null);
        } catch (NullPointerException msg) {
            msg.printStackTrace();
        }


        // Read once from static fields of AddLocationActivity, so the place uses the coordinates
        // it last stored.
        latitude = AddLocationActivity.selectedLatitude;
        longitude = AddLocationActivity.selectedLongitude;
        // The "place" extra is only displayed here; the geofence sent to the server carries just
        // the name and the circle.
        final String place_address = getIntent().getExtras().getString("place");
        placeAddressView.setText(place_address);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task starts only when every registered validation passes, so an out-of-range
                // radius never reaches the network.
                if (validation.validate()) {
                    new SaveGeofenceTask().execute();
                }
            }
        });

    }


    /**
     * Builds the area string from the current radius field and the stored coordinates. Example:
     * latitude 12.5, longitude 77.25 and radius "750.0" give "CIRCLE (12.5 77.25, 750)", because
     * the "0.#" pattern keeps at most one decimal and drops a zero fraction.
     */
    private void buildCircleArea() {

        radius = Double.parseDouble(radiusField.getText().toString().trim());
        area = "CIRCLE (";
        area = area + String.valueOf(latitude);
        area = area + " ";
        area = area + String.valueOf(longitude);
        area = area + ", ";
        DecimalFormat df = new DecimalFormat("0.#");
        area = area + df.format(radius);
        area = area + ")";

    }

    @Override
    public void onClick(View view) {
        if (view == headerView) {
            super.onBackPressed();
        }
    }

    /**
     * The field initializers run on the UI thread when the task is created, so the place name and
     * endpoint URL are fixed before doInBackground starts.
     */
    class SaveGeofenceTask extends AsyncTask<Void, Void, Void> {

        final String placeName = placeNameField.getText().toString().trim();
        String placeAddress = getIntent().getExtras().getString("place");
        final String endpointPath = "/api/geofences";
        final String endpointUrl = baseUrl + endpointPath;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                buildCircleArea();
                // The phone number serves as both user name and password; NO_WRAP keeps the
                // encoded header on one line.
                String authString = phoneNumber + ":" + phoneNumber;
                URL url = new URL(endpointUrl);
                String authStringEnc = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.addRequestProperty("Authorization", authStringEnc);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // The connection is opened before the JSON body is written through the output
                // stream.
                urlConnection.connect();

                JSONObject geofenceObject = new JSONObject();
                geofenceObject.put("name", placeName);
                geofenceObject.put("area", area);

                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                outputStream.writeBytes(geofenceObject.toString());
                outputStream.flush();
                outputStream.close();

                // Only status 200 counts as success; any other code, including other 2xx codes,
                // shows the error toast.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    // Toasts are posted to the UI thread because doInBackground runs on a worker
                    // thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Place Added Successfully", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // This activity is not finished, so it stays on the back stack beneath
                    // HomeActivity.
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(intent);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Cannot add this Attribute", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                urlConnection.disconnect();

            } catch (MalformedURLException msg) {
                msg.printStackTrace();
            } catch (IOException msg) {
                msg.printStackTrace();
            } catch (JSONException msg) {
                msg.printStackTrace();
            }

            return null;
        }
    }

}

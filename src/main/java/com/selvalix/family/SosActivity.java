package com.selvalix.family;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Sends an SOS now: this phone's last known position reported with alarm=sos.
 */
public class SosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            // Only cached positions are used and no new one is requested, so a phone with none
            // stored gets the not-sent toast.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // Without the permission location stays null and the not-sent path follows.
            e.printStackTrace();
        }
        if (location == null) {
            showResult(false);
        } else {
            new SosTask().execute(TrackingService.reportUrl(this, location, "sos"));
        }
    }

    private void showResult(boolean sent) {
        // Application context because the toast outlives this activity, which finish() ends right
        // after.
        Toast.makeText(getApplicationContext(), sent ? R.string.sos_sent : R.string.sos_not_sent,
                Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Inner class so onPostExecute can call showResult on the enclosing activity.
     */
    class SosTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs off the UI thread; true only on a 200 answer.
            return TrackingService.send(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            showResult(sent);
        }
    }
}

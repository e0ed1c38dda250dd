package com.selvalix.family;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tracking client: reports this phone's position to the server while it runs.
 */
public class TrackingService extends Service implements LocationListener,
        LocationProviderReceiver.LocationStateListener {

    /**
     * The same id keeps one ongoing notification for as long as the service runs in the
     * foreground.
     */
    private static final int NOTIFICATION_ID = 1;

    private SharedPreferences prefs;
    private LocationManager locationManager;
    /**
     * Last position that was reported, not the last one received; all three triggers measure from
     * it.
     */
    private Location lastLocation;
    private LocationProviderReceiver providerReceiver;
    /**
     * Milliseconds after the conversion in onCreate.
     */
    private long interval;
    private double distance;
    private double angle;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.mipmap.ic_start)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracking_notification))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build());

        // Settings are strings and parsed below; e.g. interval "30" becomes 30 × 60 × 1000 =
        // 1,800,000 ms, and a non-numeric value throws NumberFormatException out of onCreate.
        prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // interval is in minutes (ClientActivity's intervalUnit), distance in metres, angle in degrees
        interval = Long.parseLong(prefs.getString("interval", "30")) * 60 * 1000;
        distance = Double.parseDouble(prefs.getString("distance", "0"));
        angle = Double.parseDouble(prefs.getString("angle", "0"));
        // Only "low" picks the network provider; any other value, including the default "medium",
        // uses GPS.
        String provider = "low".equals(prefs.getString("accuracy", "medium"))
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // distance and angle triggers need frequent fixes; otherwise one fix per interval is enough
            locationManager.requestLocationUpdates(provider,
                    distance > 0 || angle > 0 ? 1000 : interval, 0, this);
        } catch (SecurityException e) {
            // Without location permission no updates arrive and nothing is reported, but the
            // service keeps running.
            e.printStackTrace();
        }

        // Started here and stopped in onDestroy, so activity recognition runs only while tracking
        // does.
        startService(new Intent(this, BackgroundDetectedActivitiesService.class));
        providerReceiver = new LocationProviderReceiver(this, this);
        // Calls back onLocationStateChanged when location providers change; unregistered in
        // onDestroy.
        providerReceiver.register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Releases the wake lock a WakefulReceiver took to start this service; a null intent
            // comes from a sticky restart and carries none.
            WakefulReceiver.completeWakefulIntent(intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy runs only after onCreate, so locationManager and providerReceiver are set
        // here.
        locationManager.removeUpdates(this);
        providerReceiver.unregister();
        stopService(new Intent(this, BackgroundDetectedActivitiesService.class));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Reports when any trigger fires. Example with interval 30 min and distance 100 m: an
        // update 40 m from the last report and 10 min later is skipped, one 120 m away is sent at
        // once. A distance or angle of 0 turns that trigger off through the short-circuit.
        if (lastLocation == null
                || location.getTime() - lastLocation.getTime() >= interval
                || distance > 0 && DistanceUtils.haversineMeters(lastLocation.getLatitude(), lastLocation.getLongitude(),
                        location.getLatitude(), location.getLongitude()) >= distance
                || angle > 0 && bearingChange(lastLocation.getBearing(), location.getBearing()) >= angle) {
            // Updated only when reporting, so small moves add up until a threshold is reached.
            lastLocation = location;
            new ReportTask().execute(reportUrl(this, location, null));
        }
    }

    @Override
    public void onLocationStateChanged(boolean enabled) {
        // the map shows GPS on or off from the reports: the last position goes again with the new state
        if (lastLocation != null) {
            // reportUrl reads the GPS state when it builds the url, so the resent report carries
            // the new state; before the first report nothing is sent.
            new ReportTask().execute(reportUrl(this, lastLocation, null));
        }
    }

    private static double bearingChange(float from, float to) {
        // Smallest angle between two bearings, 0 to 180. Example: 350° to 10° gives |10 - 350| =
        // 340, and 360 - 340 = 20°.
        double change = Math.abs(to - from) % 360;
        return change > 180 ? 360 - change : change;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The report in the form the server takes: GET url/?id=..&lat=..; extra parameters become
     * position attributes. Speed goes in knots, as the map screens read it.
     */
    static String reportUrl(Context context, Location location, String alarm) {
        SharedPreferences prefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // Time goes as whole seconds, and speed from m/s to knots, e.g. 10 m/s × 1.943844 =
        // 19.43844; the device id is url-encoded.
        StringBuilder url = new StringBuilder().append(prefs.getString("url", null)).append("/?id=")
                .append(encode(prefs.getString("id", "")))
                .append("&lat=").append(location.getLatitude())
                .append("&lon=").append(location.getLongitude())
                .append("&timestamp=").append(location.getTime() / 1000)
                .append("&speed=").append(location.getSpeed() * 1.943844)
                .append("&bearing=").append(location.getBearing())
                .append("&altitude=").append(location.getAltitude())
                .append("&accuracy=").append(location.getAccuracy());

        // Registering a null receiver for this sticky broadcast returns its last value without
        // starting to listen.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer arithmetic: level 45 with scale 50 gives 45 × 100 / 50 = 90. Any non-zero
            // plug type counts as charging.
            url.append("&batt=").append(level * 100 / scale)
                    .append("&isCharging=").append(battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider's on or off state goes with every report, whichever provider produced
        // the position.
        url.append("&GPS=").append(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "On" : "Off");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        boolean wifi = network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
        // Wi-Fi and no network both send "Unknown"; on mobile data the subtype name, e.g. "LTE",
        // is sent.
        String networkType = network == null || wifi || network.getSubtypeName() == null
                || network.getSubtypeName().isEmpty() ? "Unknown" : network.getSubtypeName();
        url.append("&WifiConnected=").append(wifi ? "Yes" : "No")
                .append("&NetworkType=").append(encode(networkType));

        try {
            // The installed package's versionName; a failed lookup leaves the parameter out.
            url.append("&BuildVersion=").append(encode(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Written by DetectedActivitiesIntentService; before its first result both Activity and
        // Confidence are left out.
        String activity = prefs.getString("Activity", null);
        if (activity != null) {
            url.append("&Activity=").append(encode(activity))
                    .append("&Confidence=").append(prefs.getInt("Confidence", 0));
        }
        if (alarm != null) {
            // Appended without encoding, so alarm must be a plain token such as "sos".
            url.append("&alarm=").append(alarm);
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns null into the text "null" before encoding; UTF-8 is always
            // supported, so the catch does not run in practice.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Sends one report; true when the server answered 200.
     */
    static boolean send(String reportUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(reportUrl).openConnection();
            conn.setRequestMethod("GET");
            // getResponseCode sends the request; only 200 counts as sent, and the body is never
            // read.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Static nested class, so it holds no reference to the service; its result is dropped and a
     * failed report is not retried.
     */
    static class ReportTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return send(params[0]);
        }
    }
}

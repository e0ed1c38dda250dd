/*
 * Exercises the tracking client under Robolectric against the FamilyServer test server. It covers
 * the shown device code, the service and accuracy switches, and the shortcuts that
 * ShortcutActivity turns into starting, stopping or restarting TrackingService. It also covers the
 * rules deciding which location fixes get reported, restart on boot, detected activity and GPS
 * state riding on reports, and sending and receiving SOS. Fixes are fed through the shadow
 * LocationManager. Outcomes are read from started and stopped service intents, shared preferences,
 * the server's private positions map and its REST API.
 */
package com.selvalix.family;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import server.FamilyServer;

public class ClientTest extends ServerTest {
    /**
     * Used both to sign in and as the Basic auth user name and password for server queries.
     */
    private static final String PHONE = "5550001";

    /**
     * Runs before every test, so the activities and TrackingService start with both location
     * permissions granted.
     */
    @Before
    public void allowLocation() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(double lat, float bearing, long time) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(lat);
        // Longitude is fixed, so distance between fixes comes only from latitude: 0.00001 degrees
        // of latitude is about 1.1 m, and 0.0002 is about 22 m.
        location.setLongitude(2.35);
        location.setBearing(bearing);
        location.setTime(time);
        // Elapsed time is the wall time in milliseconds times 1,000,000, so 2000 ms becomes 2e9 ns
        // and both clocks on a fix advance together.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    private static String startedService(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Starts the service from its intent as the system does. */
    private static TrackingService track(Intent intent) {
        assertEquals(TrackingService.class.getName(), startedService(intent));
        // startCommand(0, 1) passes no flags and start id 1; get() hands back the live service so
        // tests can read its notification or destroy it.
        return Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1).get();
    }

    /** The shortcut intent ShortcutActivity hands the launcher for the picked item. */
    private Intent createShortcut(int item) {
        // Item 0 yields the start shortcut, 1 the stop shortcut and 2 the SOS shortcut, as the
        // tests below use them.
        ShortcutActivity picker = launch(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        ((ListView) picker.findViewById(android.R.id.list)).performItemClick(null, item, item);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    /** The positions the server received, oldest first. */
    @SuppressWarnings("unchecked")
    private List<FamilyServer.Position> positions() throws Exception {
        // The server keeps received positions in a private Map<Long, Position>, which reflection
        // reads without going through the API.
        Field field = FamilyServer.class.getDeclaredField("positions");
        field.setAccessible(true);
        // The copy is taken while holding the server object's monitor, then sorted by position id.
        synchronized (server) {
            List<FamilyServer.Position> list = new ArrayList<>(((Map<Long, FamilyServer.Position>) field.get(server)).values());
            list.sort(Comparator.comparingLong(p -> p.id));
            return list;
        }
    }

    /**
     * PHONE serves as both user name and password; the response body comes back as text.
     */
    private String get(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((PHONE + ":" + PHONE).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void clientShowsSharesAndCopiesTheDeviceCode() {
        // With this IMEI and READ_PHONE_STATE granted, the activity shows the code asserted below,
        // split into two groups by " - ".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        ClientActivity client = launch(ClientActivity.class, null);
        TextView code = client.findViewById(R.id.identifier);
        assertEquals("M4B76M - 4B6AM", code.getText().toString());

        // The share button opens a chooser that wraps a plain text share containing the code.
        client.findViewById(R.id.button).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("code is\n\nM4B76M - 4B6AM\n"));

        // Tapping the code copies it with the separator kept, and a toast confirms the copy.
        code.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("M4B76M - 4B6AM", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceSwitchStopsAndStartsTracking() throws Exception {
        Switch service = launch(ClientActivity.class, null).findViewById(R.id.switchService);
        assertTrue(service.isChecked());
        // Turning tracking off asks first. No or Back keeps the switch on and relaunches the start
        // shortcut (shortcutAction true) through the switch's on branch.
        service.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the dialog callbacks before the switch state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isChecked());
        // re-checking the switch goes through its "on" branch
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("shortcutAction", false));
        service.performClick();
        ShadowDialog.getLatestDialog().cancel(); // Back
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isChecked());
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("shortcutAction", false));

        // Yes saves status false and yields a stop intent with shortcutAction false; handing it to
        // ShortcutActivity stops TrackingService.
        service.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("status", true));
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertFalse(stop.getBooleanExtra("shortcutAction", true));
        launch(ShortcutActivity.class, stop);
        assertEquals(TrackingService.class.getName(), startedService(shadowOf(app).getNextStoppedService()));

        // Turning tracking back on needs no confirmation: status is true at once, and the shortcut
        // intent starts the service.
        service.performClick();
        assertTrue(prefs().getBoolean("status", false));
        launch(ShortcutActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(TrackingService.class.getName(), startedService(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void accuracySwitchWritesTheTrackingPrefsAndRestarts() {
        Switch gps = launch(ClientActivity.class, null).findViewById(R.id.switchGPS);
        assertFalse(gps.isChecked());
        // Switching to high accuracy writes the four tracking prefs as strings and asks
        // ShortcutActivity to restart tracking, which stops and then starts TrackingService.
        gps.performClick();
        assertEquals(Arrays.asList("high", "15", "10", "90"), Arrays.asList(prefs().getString("accuracy", null),
                prefs().getString("interval", null), prefs().getString("distance", null), prefs().getString("angle", null)));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals("restart", restart.getStringExtra("action"));
        launch(ShortcutActivity.class, restart);
        assertEquals(TrackingService.class.getName(), startedService(shadowOf(app).getNextStoppedService()));
        assertEquals(TrackingService.class.getName(), startedService(shadowOf(app).getNextStartedService()));

        // Switching back writes the medium profile, with distance and angle set to "0".
        gps.performClick();
        assertEquals(Arrays.asList("medium", "30", "0", "0"), Arrays.asList(prefs().getString("accuracy", null),
                prefs().getString("interval", null), prefs().getString("distance", null), prefs().getString("angle", null)));
    }

    @Test
    public void startShortcutTracksAndReportsUntilStopped() throws Exception {
        signedIn(PHONE);
        // Sticky battery broadcast at level 42 of scale 100 on AC power, which the report carries
        // as batteryLevel 42.0 and isCharging true.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Intent start = createShortcut(0);
        launch(ShortcutActivity.class, start);
        assertTrue(prefs().getBoolean("status", false));
        // The service runs in the foreground with the tracking notification text.
        TrackingService tracking = track(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.tracking_notification), shadowOf(tracking).getLastForegroundNotification()
                .extras.getString(android.app.Notification.EXTRA_TEXT));
        // Tracking also starts the detected-activity service, which the stop shortcut stops again
        // below.
        assertEquals(BackgroundDetectedActivitiesService.class.getName(), startedService(shadowOf(app).getNextStartedService()));

        shadowOf(locations()).simulateLocation(fix(48.85, 0, System.currentTimeMillis()));
        waitFor(() -> positions().size() == 1);
        FamilyServer.Position position = positions().get(0);
        assertEquals(48.85, position.latitude, 1e-9);
        Map<String, Object> attributes = position.attributes;
        assertEquals(42.0, attributes.get("batteryLevel"));
        assertEquals(true, attributes.get("isCharging"));
        assertEquals("On", attributes.get("GPS"));
        assertEquals(1.0, attributes.get("BuildVersion"));
        // A report also marks the device online in the server's device list.
        assertTrue(get("/api/devices").contains("\"status\":\"online\""));

        launch(ShortcutActivity.class, createShortcut(1));
        assertFalse(prefs().getBoolean("status", true));
        assertEquals(TrackingService.class.getName(), startedService(shadowOf(app).getNextStoppedService()));
        // Under Robolectric, stopService only records the stop. The test calls onDestroy itself to
        // check that the location listeners are removed and the detected-activity service is
        // stopped.
        tracking.onDestroy();
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
        assertEquals(BackgroundDetectedActivitiesService.class.getName(), startedService(shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void reportsOnlyWhenIntervalDistanceOrBearingIsReached() throws Exception {
        signedIn(PHONE);
        // Thresholds are interval 30, distance 10 m and angle 90 degrees. A fix is reported when
        // any of them is reached, measured from the last reported fix rather than the previous
        // one.
        prefs().edit().putString("interval", "30").putString("distance", "10").putString("angle", "90").apply();
        track(new Intent(app, TrackingService.class));
        long t = System.currentTimeMillis();
        // Fix five passes only because bearing is compared with the last report: 110 - 10 = 100
        // reaches 90, while against fix four the gap is just 50.
        Location[] fixes = {
                fix(48.85, 0, t),                    // first fix: reported
                fix(48.85001, 10, t + 2000),         // 1 m, 10 degrees: not reported
                fix(48.8502, 10, t + 4000),          // 22 m from the last report: reported
                fix(48.85021, 60, t + 6000),         // 1 m, 50 degrees: not reported
                fix(48.85022, 110, t + 8000),        // 100 degrees from the last report: reported
                fix(48.85022, 110, t + 31 * 60000)}; // interval passed: reported
        for (Location fix : fixes) {
            shadowOf(locations()).simulateLocation(fix);
            // Idling after each fix lets the service handle it before the next one arrives, so the
            // comparisons run in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> positions().size() == 4);
        List<Double> reported = new ArrayList<>();
        for (FamilyServer.Position position : positions()) {
            reported.add(position.course);
        }
        // The second report's latitude 48.8502 shows it is the third fix, not the second, which
        // has the same course 10.
        assertEquals(Arrays.asList(0.0, 10.0, 110.0, 110.0), reported);
        assertEquals(48.8502, positions().get(1).latitude, 1e-9);
    }

    @Test
    public void bootRestartsTrackingOnlyWhenItWasOn() throws Exception {
        // With status false the boot broadcast starts nothing.
        prefs().edit().putBoolean("status", false).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs().edit().putBoolean("status", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // With status true, boot handling starts the service and holds a wake lock, which is
        // released once TrackingService has started.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        track(started);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void detectedActivityRidesOnTheNextReport() throws Exception {
        signedIn(PHONE);
        track(new Intent(app, TrackingService.class));
        // Creating the detected-activity service registers its PendingIntent for
        // DetectedActivitiesIntentService with request code 1; FLAG_NO_CREATE fetches that
        // existing one instead of making a new one.
        Robolectric.buildService(BackgroundDetectedActivitiesService.class, shadowOf(app).getNextStartedService()).create();
        PendingIntent updates = PendingIntent.getService(app, 1, new Intent(app, DetectedActivitiesIntentService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // WALKING at 80 wins over STILL at 15. Walking is saved under the Activity pref, and its
        // 80 rides on the next report as Confidence 80.0.
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(
                DetectedActivity.STILL, 15), new DetectedActivity(DetectedActivity.WALKING, 80)), 0, 0);
        updates.send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result));
        Intent detected = shadowOf(app).getNextStartedService();
        assertEquals(DetectedActivitiesIntentService.class.getName(), startedService(detected));
        Robolectric.buildService(DetectedActivitiesIntentService.class, detected).create().startCommand(0, 1);
        // The test waits for the pref before feeding a fix, so the report can pick it up.
        waitFor(() -> "Walking".equals(prefs().getString("Activity", null)));

        shadowOf(locations()).simulateLocation(fix(48.85, 0, System.currentTimeMillis()));
        waitFor(() -> positions().size() == 1);
        assertEquals("Walking", positions().get(0).attributes.get("Activity"));
        assertEquals(80.0, positions().get(0).attributes.get("Confidence"));
    }

    @Test
    public void providerWatcherReportsTheNewGpsStateWhileTracking() throws Exception {
        signedIn(PHONE);
        TrackingService tracking = track(new Intent(app, TrackingService.class));
        shadowOf(locations()).simulateLocation(fix(48.85, 0, System.currentTimeMillis()));
        waitFor(() -> positions().size() == 1);
        // Turning GPS off while tracking makes the service send a fresh report carrying GPS Off,
        // with no new fix.
        shadowOf(locations()).setProviderEnabled(GPS_PROVIDER, false); // broadcasts PROVIDERS_CHANGED
        waitFor(() -> positions().size() == 2);
        assertEquals("Off", positions().get(1).attributes.get("GPS"));

        // After onDestroy the provider watcher is gone: turning GPS back on leaves the count at
        // two.
        tracking.onDestroy();
        shadowOf(locations()).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, positions().size());
    }

    @Test
    public void sosShortcutSendsAnAlarmOnlyWithAKnownLocation() throws Exception {
        signedIn(PHONE);
        // The SOS shortcut carries action SOS, and ShortcutActivity turns it into a start of
        // SosActivity.
        Intent sos = createShortcut(2);
        assertEquals("SOS", sos.getStringExtra("action"));
        launch(ShortcutActivity.class, sos);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SosActivity.class.getName(), open.getComponent().getClassName());

        // With no last known location, SosActivity finishes at once with the not-sent toast and
        // sends nothing.
        assertTrue(launch(SosActivity.class, open).isFinishing());
        assertEquals(app.getString(R.string.sos_not_sent), ShadowToast.getTextOfLatestToast());

        // With a last known GPS fix the alarm goes out, and the server then lists an alarm event
        // whose alarm attribute is sos.
        shadowOf(locations()).setLastKnownLocation(GPS_PROVIDER, fix(48.85, 0, System.currentTimeMillis()));
        SosActivity sending = launch(SosActivity.class, open);
        waitFor(() -> app.getString(R.string.sos_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sending.isFinishing());
        String alarms = get("/api/reports/events?type=alarm");
        assertTrue(alarms, alarms.contains("\"alarm\":\"sos\""));
    }

    @Test
    public void sosReceiverShowsTheSenderAndOpensTheMap() {
        // The sender's details, coordinates included, arrive as string extras.
        SOSReceiverActivity receiver = launch(SOSReceiverActivity.class, new Intent(app, SOSReceiverActivity.class)
                .putExtra("SenderName", "Ann").putExtra("SenderPhone", "5550002").putExtra("SenderTime", "10:42")
                .putExtra("Latitude", "48.85").putExtra("Longitude", "2.35").putExtra("SOSReason", "Fell down"));
        // The phone is shown with a leading + on a second line under the name.
        assertEquals("Ann\n+5550002", ((TextView) receiver.findViewById(R.id.sos_sender_details)).getText().toString());
        assertEquals("10:42", ((TextView) receiver.findViewById(R.id.sos_time)).getText().toString());
        assertEquals("Fell down", ((TextView) receiver.findViewById(R.id.sos_reason)).getText().toString());

        // See location opens BaseActivity for the sender's phone and closes the receiver.
        receiver.findViewById(R.id.btn_see_location).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("5550002", map.getStringExtra("PushDevicePhone"));
        assertTrue(receiver.isFinishing());
    }
}

/*
 * Drives the home screen's map end to end against the test server. Each test reports positions or
 * posts geofences over HTTP, launches BaseActivity through Robolectric, then inspects the map's
 * markers, circles, camera and drawn pixels, reading private fields of the map by reflection.
 * Setup clears MapFragment's static device and position maps, signs in and grants permissions.
 * Every screen opened through open is kept in launched so closeScreens can tear it down. started
 * consumes nextActivity's intents in order, so each call sees only intents after the previous
 * match, and share chains a stub contact provider, the pick result and the confirm dialog into the
 * sharing outcome dialog.
 */
package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends ServerTest {
    /**
     * The BaseActivity from the latest openMap; tests click its buttons and feed it activity
     * results.
     */
    private BaseActivity base;
    /**
     * The SupportMapFragment's view; bounds, tap and shot measure, touch and draw against it, so
     * it is only set once openMap's wait has passed.
     */
    private View mapView;
    private GoogleMap map;
    /**
     * Controllers in launch order; launched.get(0) is the first screen opened, which tests pause
     * and resume to act out another screen covering it.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // Both maps are static, so without clearing them devices left by an earlier test could
        // satisfy openMap's wait before this test's data arrives.
        MapFragment.devicesById.clear();
        MapFragment.positionsById.clear();
        signedIn("5550001");
        // Stores the installed package's own versionName under LatestVersion before any screen
        // reads it.
        prefs().edit().putString("LatestVersion", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName).apply();
        // Granted before any launch, so screens opened later find these permissions already held.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_CONTACTS");
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Closes the screens so their sockets end with this test. */
    @After
    public void closeScreens() {
        // Only screens opened through open are here; a test that builds a controller itself must
        // destroy it itself.
        for (ActivityController<?> screen : launched) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void markersCirclesAndLiveUpdates() throws Exception {
        // The geofence is centred on the very point reported next, so a circle at 48.85,2.35 can
        // only come from this geofence.
        assertEquals(200, call("POST", "/api/geofences", "5550001", "{\"name\":\"Home\",\"area\":\"CIRCLE (48.85 2.35, 100)\"}"));
        report("5550001", "lat=48.85&lon=2.35&batt=80");
        openMap(1);
        Marker marker = marker("User 5550001");
        assertEquals("48.85,2.35", at(marker.getPosition()));
        boolean fence = false;
        // The map keeps its circles in a private list named circles, read through field.
        for (Circle circle : this.<List<Circle>>field(map, "circles")) {
            fence |= at(circle.getCenter()).equals("48.85,2.35");
        }
        assertTrue(fence);
        // After this pause and resume the next report must still move the marker, and the counts
        // below show the reconnect added no second marker and no second circle for the same
        // geofence.
        launched.get(0).pause().resume(); // another screen came and went: the map reconnects
        report("5550001", "lat=48.86&lon=2.36&batt=79");
        waitFor(() -> at(marker("User 5550001").getPosition()).equals("48.86,2.36"));
        assertEquals(1, markers().size());
        assertEquals(1, this.<List<Circle>>field(map, "circles").stream().filter(c -> at(c.getCenter()).equals("48.85,2.35")).count());
    }

    @Test
    public void petWithAOneLetterNameGetsAMarker() throws Exception {
        // A one-letter name is the case tested; the pet is a second device owned by the signed-in
        // user, so the map waits for two markers.
        assertEquals(200, call("POST", "/api/devices", "5550001", "{\"name\":\"P\",\"uniqueId\":\"5550007\",\"category\":\"pet\"}"));
        report("5550001", "lat=48.85&lon=2.35");
        report("5550007", "lat=48.86&lon=2.36");
        openMap(2);
        assertEquals("48.86,2.36", at(marker("P").getPosition()));
    }

    @Test
    public void sosReportTurnsMarkerRed() throws Exception {
        report("5550001", "lat=48.85&lon=2.35");
        openMap(1);
        // Before the alarm no pixel passes redPixels' threshold, so any red counted later comes
        // from the sos report.
        assertEquals(0, redPixels());
        report("5550001", "lat=48.85&lon=2.35&alarm=sos");
        // Over 500 matching pixels means a filled red marker, not a few stray pixels.
        waitFor(() -> redPixels() > 500);
    }

    @Test
    public void tappingMarkerShowsInfoWindow() throws Exception {
        report("5550001", "lat=48.85&lon=2.35&accuracy=12&batt=80&isCharging=false&GPS=On&WifiConnected=Yes&Activity=Walking&Confidence=90");
        openMap(1);
        // The corner pixel is away from the marker, so this tap must leave the info window closed.
        tap(1, 1);
        assertFalse(marker("User 5550001").isInfoWindowShown());
        // The marker's screen rectangle is derived from the camera, since the map view has no
        // hit-test to ask.
        RectF icon = bounds(marker("User 5550001"));
        tap(icon.centerX(), icon.centerY());
        View window = field(map, "infoWindow");
        assertEquals("User 5550001", text(window, R.id.text_device_name));
        assertEquals("Online", text(window, R.id.text_status));
        assertEquals("80%", text(window, R.id.text_battery));
        assertEquals("Walking, 0 km/h", text(window, R.id.text_motion));
        assertEquals("WiFi", text(window, R.id.text_wifi));
        assertEquals("12m", text(window, R.id.text_accuracy));
        icon = bounds(marker("User 5550001"));
        // Five pixels above the icon's top lands in the open info window, and that tap must start
        // DeviceSettingsActivity.
        tap(icon.centerX(), icon.top - 5);
        Intent settings = started(DeviceSettingsActivity.class.getName());
        // After setup's clear only the signed-in device is in devicesById, so its first key is the
        // id the settings screen must receive.
        assertEquals(MapFragment.devicesById.keySet().iterator().next().longValue(), settings.getBundleExtra("bundle").getLong("deviceId"));
    }

    @Test
    public void tutorialOnFirstRunsAndFromItsButton() throws Exception {
        report("5550001", "lat=48.85&lon=2.35");
        openMap(1);
        // The first open of the map shows the tutorial and raises introCount from 0 to 1.
        assertEquals(1, prefs().getInt("introCount", 0));
        String name = app.getString(R.string.app_name);
        List<String> titles = new ArrayList<>();
        // Each pass taps the centre of the current target's view to advance; the loop ends when no
        // overlay is left, and the cap of 9 stops it if an overlay never goes away.
        for (TapTargetView view; titles.size() < 9 && (view = overlay()) != null; ) {
            titles.add(field(field(view, "target"), "title").toString());
            View target = field(field(view, "target"), "view");
            int[] at = new int[2];
            target.getLocationInWindow(at);
            touch(view, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        }
        assertEquals("[Welcome to " + name + ", Share, Places, Track, Enjoy " + name + "!]", titles.toString());

        // With introCount at 3 the map opens without the tutorial; the static maps are cleared
        // again so openMap waits for fresh data.
        prefs().edit().putInt("introCount", 3).apply();
        MapFragment.devicesById.clear();
        MapFragment.positionsById.clear();
        openMap(1);
        assertNull(overlay());
        assertEquals(3, prefs().getInt("introCount", 0));
        // The intro button brings the tutorial back regardless of the count, which stays at 3.
        base.findViewById(R.id.intro).performClick();
        assertNotNull(overlay());
    }

    @Test
    public void satelliteToggleSwitchesMapType() throws Exception {
        openMap(0);
        base.findViewById(R.id.satellite_enable_btn).performClick();
        // The corner pixel is compared after each press, so the two presses must draw different
        // tiles and the second must restore the first look.
        assertEquals(Color.rgb(58, 77, 46), shot().getPixel(1, 1));
        base.findViewById(R.id.satellite_enable_btn).performClick();
        assertEquals(Color.rgb(242, 239, 233), shot().getPixel(1, 1));
    }

    @Test
    public void shareMyLocationWithRegisteredPhone() throws Exception {
        onboard("5550002", "Ann");
        openMap(0);
        // The leading plus is part of the picked number; the second user is registered, so sharing
        // succeeds.
        AlertDialog result = share("+5550002");
        assertEquals("Sharing Successful", shadowOf(result).getTitle());
        // Success is checked on the server: the second user's device list now holds the signed-in
        // device.
        assertTrue(get("/api/devices", "5550002").contains("\"uniqueId\":\"5550001\""));
    }

    @Test
    public void shareMyLocationErrors() throws Exception {
        openMap(0);
        // No user has this number, so the failure dialog's positive button offers an invite
        // instead.
        AlertDialog result = share("+5550009");
        assertEquals("Sharing Failed", shadowOf(result).getTitle());
        assertTrue(shadowOf(result).getMessage().toString().contains("not a registered"));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT).contains("Install Family360"));

        // With the stored own number changed to an unregistered one, sharing even to a registered
        // phone fails with the generic message.
        prefs().edit().putString("uphoneNum", "5550009").apply();
        result = share("+5550002");
        assertEquals("Unknown error occurred. Please check the number and try again.", shadowOf(result).getMessage());
    }

    @Test
    public void devicesListFocusesPickedDevice() throws Exception {
        long ann = sharedFromAnn();
        report("5550001", "lat=48.85&lon=2.35");
        report("5550002", "lat=45.76&lon=4.83");
        openMap(2);
        base.findViewById(R.id.fab).performClick();
        Intent intent = started(DevicesActivity.class.getName());
        Activity devices = open(DevicesActivity.class, intent);
        ListView list = devices.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
        // Row order isn't fixed, so the row is picked by its text.
        int row = list.getItemAtPosition(0).toString().startsWith("Ann") ? 0 : 1;
        list.performItemClick(null, row, row);
        assertFocused(devices, intent, ann, "45.76,4.83", "Ann");
    }

    @Test
    public void devicesListHoldsItsSocketOnlyWhileShown() throws Exception {
        report("5550001", "lat=48.85&lon=2.35");
        // The server's live socket list; waits and asserts on this reference see sockets open and
        // close.
        List<?> sockets = field(server, "sockets");
        // Built directly rather than through open, so closeScreens never touches it; the test
        // destroys it itself.
        ActivityController<DevicesActivity> devices = Robolectric.buildActivity(DevicesActivity.class).setup();
        Object list = devices.get().getSupportFragmentManager().findFragmentById(R.id.devices_content);
        devices.pause().stop().destroy(); // closed before its answer
        // Waits until the answer has reached the destroyed list; a further second must pass
        // without any socket being reopened.
        waitFor(() -> !this.<java.util.Map<?, ?>>field(list, "devicesById").isEmpty());
        runFor(1000);
        assertTrue(sockets.isEmpty());

        devices = Robolectric.buildActivity(DevicesActivity.class).setup();
        waitFor(() -> sockets.size() == 1);
        // Pausing alone must close the socket, and resume must open exactly one again.
        devices.pause(); // another screen covers it
        waitFor(() -> sockets.isEmpty());
        runFor(1000);
        assertTrue(sockets.isEmpty());
        devices.resume();
        waitFor(() -> sockets.size() == 1);
        devices.pause().stop().destroy();
    }

    @Test
    public void eventsListFocusesAlarmDevice() throws Exception {
        long ann = sharedFromAnn();
        report("5550001", "lat=48.85&lon=2.35");
        report("5550002", "lat=45.76&lon=4.83&alarm=sos");
        // Seconds since the epoch at report time; the wait below needs the clock to pass this
        // second.
        long reported = System.currentTimeMillis() / 1000;
        openMap(2);
        // the app asks for events up to the current whole second
        waitFor(() -> System.currentTimeMillis() / 1000 > reported);
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.forID("America/Los_Angeles")); // the window is asked in UTC
        try {
            shadowOf(base).clickMenuItem(R.id.top_notifications_shortcut);
            Intent intent = started(EventsActivity.class.getName());
            Activity events = open(EventsActivity.class, intent);
            ListView list = events.findViewById(android.R.id.list);
            waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
            // Only the second user's sos is in the window, so the list holds one alarm row.
            assertTrue(list.getItemAtPosition(0).toString().endsWith("Ann  alarm"));
            list.performItemClick(null, 0, 0);
            assertFocused(events, intent, ann, "45.76,4.83", "Ann");
        } finally {
            // The default zone is global, so it is restored even when an assertion fails.
            DateTimeZone.setDefault(zone);
        }
    }

    @Test
    public void sosSeeLocationFocusesTheSender() throws Exception {
        sharedFromAnn();
        report("5550001", "lat=48.85&lon=2.35");
        report("5550002", "lat=45.76&lon=4.83&alarm=sos");
        // The SOS screen's see-location button starts BaseActivity, and that intent is what
        // openMap launches.
        open(SOSReceiverActivity.class, new Intent(app, SOSReceiverActivity.class).putExtra("SenderName", "Ann")
                .putExtra("SenderPhone", "5550002")).findViewById(R.id.btn_see_location).performClick();
        openMap(2, started(BaseActivity.class.getName()));
        assertEquals("45.76,4.83", at(map.getCameraPosition().target));
        assertTrue(marker("Ann").isInfoWindowShown());
        report("5550002", "lat=45.77&lon=4.84");
        waitFor(() -> at(map.getCameraPosition().target).equals("45.77,4.84"));
    }

    /**
     * Checks the picker finished with the device id as its result, hands that result back to the
     * map, and expects the camera on the device at zoom 16 with its info window open.
     */
    private void assertFocused(Activity picker, Intent request, long deviceId, String target, String title) throws Exception {
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(deviceId, result.getLongExtra("deviceId", 0));
        shadowOf(base).receiveResult(request, shadowOf(picker).getResultCode(), result);
        assertEquals(target, at(map.getCameraPosition().target));
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertTrue(marker(title).isInfoWindowShown());
    }

    /** Ann signs up and shares her phone with the signed-in user; answers her device's id. */
    private long sharedFromAnn() throws Exception {
        onboard("5550002", "Ann");
        // The second user's first device is taken as the one just created by onboard.
        long id = new ObjectMapper().readTree(get("/api/devices", "5550002")).get(0).get("id").asLong();
        // Shares that device with the signed-in phone; 204 is the success status expected here.
        assertEquals(204, call("POST", "/api/share", "5550002", "{\"deviceId\":" + id + ",\"phone\":\"5550001\"}"));
        return id;
    }

    private void report(String phone, String query) throws Exception {
        // Positions are reported as query parameters on the root path, keyed by id, with no
        // credentials.
        assertEquals(200, call("GET", "/?id=" + phone + "&" + query, null, null));
    }

    private String get(String path, String phone) throws Exception {
        // Basic credentials are the phone number as both user and password, for example
        // "5550002:5550002" before Base64.
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString((phone + ":" + phone).getBytes(StandardCharsets.UTF_8)));
        // The \A delimiter makes the whole body one token; an empty body would make next throw.
        return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Launches the home screen and waits for the map to show markers for that many devices. */
    private void openMap(int markerCount) throws Exception {
        openMap(markerCount, null);
    }

    private void openMap(int markerCount, Intent intent) throws Exception {
        // A null intent launches the activity's default start.
        base = open(BaseActivity.class, intent);
        MapFragment fragment = (MapFragment) base.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        // Reset so the wait can't pass on a map from an earlier openMap in the same test.
        map = null;
        mapFragment.getMapAsync(ready -> map = ready);
        // Passes only when the map is ready, devices have arrived and exactly markerCount markers
        // exist; a higher count from duplicates keeps it waiting.
        waitFor(() -> map != null && !MapFragment.devicesById.isEmpty() && markers().size() == markerCount);
        mapView = mapFragment.getView();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Recorded first, so the activity is always torn down by closeScreens.
        launched.add(Robolectric.buildActivity(type, intent).setup());
        return type.cast(launched.get(launched.size() - 1).get());
    }

    private List<Marker> markers() throws Exception {
        return field(map, "markers");
    }

    /**
     * Answers null when no marker has the title; callers then fail on use.
     */
    private Marker marker(String title) throws Exception {
        for (Marker marker : markers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        return null;
    }

    /** Where the map's view draws the marker (its projection: camera target at the centre). */
    private RectF bounds(Marker marker) {
        CameraPosition camera = map.getCameraPosition();
        // Pixels per degree at this zoom: 256 pixel tiles scaled by density and 2^zoom over 360
        // degrees. At density 1 and zoom 15 that is 256 × 32768 / 360 ≈ 23301.7 px per degree,
        // applied alike to latitude and longitude.
        float perDegree = 256f * app.getResources().getDisplayMetrics().density * (float) Math.pow(2, camera.zoom) / 360f;
        // Screen y grows downward, so the latitude offset is subtracted. A marker 0.001° east of
        // the target at that scale is drawn about 23.3 px right of centre.
        return marker.draw(null, app, mapView.getWidth() / 2f + (float) (marker.getPosition().longitude - camera.target.longitude) * perDegree,
                mapView.getHeight() / 2f - (float) (marker.getPosition().latitude - camera.target.latitude) * perDegree);
    }

    /** Runs the main looper (its clock stands still) and background work for that many milliseconds. */
    private static void runFor(long millis) throws InterruptedException {
        // Wall time drives the loop because the paused looper clock doesn't advance; the 20 ms
        // sleeps let background threads run between idles.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private void tap(float x, float y) {
        touch(mapView, x, y);
        // Idling runs the click handlers the tap posted before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap rather than a drag or a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Bitmap shot() {
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels of the red map marker drawn on the map. */
    private int redPixels() {
        Bitmap shot = shot();
        int count = 0;
        for (int x = 0; x < shot.getWidth(); x++) {
            for (int y = 0; y < shot.getHeight(); y++) {
                int p = shot.getPixel(x, y);
                // A pixel counts as red when its red channel is above 200 and green and blue are
                // both below 100.
                count += Color.red(p) > 200 && Color.green(p) < 100 && Color.blue(p) < 100 ? 1 : 0;
            }
        }
        return count;
    }

    private TapTargetView overlay() {
        // The tutorial overlay is attached as a direct child of the decor view, so only that level
        // is searched.
        ViewGroup decor = (ViewGroup) base.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                return (TapTargetView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Contact pick, confirm, and the sharing task; answers the dialog with its result. */
    private AlertDialog share(String number) throws Exception {
        // Static, because the platform creates the provider instance; it must be set before the
        // pick result is queried.
        Contacts.number = number;
        Robolectric.buildContentProvider(Contacts.class).create("tmap.contacts");
        base.findViewById(R.id.share_device_btn).performClick();
        // The first dialog's positive button is what starts the contact pick.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent pick = started(Intent.ACTION_PICK);
        assertEquals(Phone.CONTENT_URI, pick.getData());
        // The map is paused while the result arrives and then resumed, the order a real return
        // from the picker follows.
        launched.get(0).pause(); // the picker covers the map
        shadowOf(base).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://tmap.contacts/1")));
        launched.get(0).resume();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm sharing", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits past both the confirm dialog and the progress dialog, so the dialog returned is
        // the outcome.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Skips other started activities up to the one with this action or class. */
    private Intent started(String what) throws Exception {
        Intent intent;
        do {
            intent = nextActivity();
        } while (!what.equals(intent.getAction()) && (intent.getComponent() == null || !what.equals(intent.getComponent().getClassName())));
        return intent;
    }

    private static String at(LatLng point) {
        // Joins the doubles' own string forms, so 48.85 and 2.35 give "48.85,2.35".
        return point.latitude + "," + point.longitude;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared there.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The phone book as the contact picker answers: one contact with the number to share with. */
    public static class Contacts extends ContentProvider {
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME});
            cursor.addRow(new Object[]{number, "Friend"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

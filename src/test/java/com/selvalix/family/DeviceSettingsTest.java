/*
 * Drives the device settings, notification, places and sharing screens against the running test
 * server, checking both what the screens show and what the server holds afterwards. load rebuilds
 * MapFragment's static device and position maps from the first socket messages, and settings opens
 * DeviceSettingsActivity for one device id. get reads server state back using basic auth with the
 * phone as both login and password. click idles the main looper after each tap so posted work and
 * dialogs exist before assertions, and confirm presses the positive button of the newest dialog.
 * Several tests stop the server last to exercise the failure path.
 */
package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvalix.family.model.Device;
import com.selvalix.family.model.Position;
import com.selvalix.family.model.Update;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

public class DeviceSettingsTest extends ServerTest {

    /** Fills MapFragment's maps as it does, from the server's socket messages for the user; returns the device with the phone. */
    private long load(String user, String phone) throws Exception {
        // The maps are static and shared with the app code, so they are emptied first; otherwise
        // entries from an earlier call could still be found.
        MapFragment.devicesById.clear();
        MapFragment.positionsById.clear();
        // A copy-on-write list because the listener adds messages on OkHttp's socket thread while
        // waitFor reads the list on the test thread.
        final List<String> messages = new CopyOnWriteArrayList<>();
        // The same value serves as both login and password in the basic auth header.
        Request request = new Request.Builder().url(url + "/api/socket").header("Authorization", Credentials.basic(user, user)).build();
        WebSocketCall.create(new OkHttpClient(), request).enqueue(new WebSocketListener() {
            public void onOpen(WebSocket socket, Response response) {
            }

            public void onFailure(IOException e, Response response) {
            }

            public void onMessage(ResponseBody message) throws IOException {
                messages.add(message.string());
            }

            public void onPong(Buffer payload) {
            }

            public void onClose(int code, String reason) {
            }
        });
        // Continues once two messages are in; the loop then parses every message present at that
        // moment, in arrival order.
        waitFor(() -> messages.size() == 2);
        long id = 0;
        for (String message : messages) {
            Update update = new ObjectMapper().readValue(message, Update.class);
            // Either list can be missing from a message, so a null list is swapped for an empty
            // one rather than failing the loop.
            for (Device device : update.getDevices() == null ? new ArrayList<Device>() : update.getDevices()) {
                MapFragment.devicesById.put(device.getId(), device);
                // The last device whose phone matches wins, and 0 is returned if none does. For
                // example, load("5550001", "5550002") signs in as the first user but returns the
                // id of the device shared to them by the second.
                id = phone.equals(device.getPhone()) ? device.getId() : id;
            }
            for (Position position : update.getPositions() == null ? new ArrayList<Position>() : update.getPositions()) {
                // Positions are keyed by device id, so a later position for the same device
                // replaces the earlier one.
                MapFragment.positionsById.put(position.getDeviceId(), position);
            }
        }
        return id;
    }

    private DeviceSettingsActivity settings(long id) {
        Bundle bundle = new Bundle();
        // The id travels inside a nested Bundle stored under the extra "bundle", not as a
        // top-level extra.
        bundle.putLong("deviceId", id);
        return launch(DeviceSettingsActivity.class, new Intent(app, DeviceSettingsActivity.class).putExtra("bundle", bundle));
    }

    private String get(String path, String phone) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setRequestProperty("Authorization", Credentials.basic(phone, phone));
        // The \A delimiter makes the whole body a single token; an empty body has no token, hence
        // the empty string. An error status makes getInputStream throw instead of returning.
        try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as dialogs, toasts or started tasks, before
        // the caller asserts on them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Only the newest dialog is pressed, so callers must confirm right after the dialog they
        // mean has appeared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog exists, so a caller's startsWith check just stays
        // false instead of throwing.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ownerSeesTheDeviceStateWithSharingAndDelete() throws Exception {
        signedIn("5550001");
        call("GET", "/?id=5550001&lat=10&lon=20&accuracy=12&batt=80&isCharging=false&GPS=On&WifiConnected=Yes"
                + "&NetworkType=LTE&BuildVersion=1.2", null, null);
        DeviceSettingsActivity activity = settings(load("5550001", "5550001"));
        assertEquals("You are the owner of this device", text(activity, R.id.ownertextView));
        assertEquals(View.VISIBLE, visibility(activity, R.id.device_settings_sharing_card));
        assertEquals(View.VISIBLE, visibility(activity, R.id.device_settings_delete_card));
        assertEquals(View.GONE, visibility(activity, R.id.device_settings_remove_sharing_card));
        assertEquals("User 5550001", text(activity, R.id.device_settings_address_name));
        assertEquals(" Online", text(activity, R.id.device_settings_status));
        assertEquals("80%", text(activity, R.id.device_battery_status));
        assertEquals(" WiFi", text(activity, R.id.device_wifi));
        assertEquals("Ver 1.2", text(activity, R.id.device_settings_build_version));
        assertEquals("Idle", text(activity, R.id.device_motion));
    }

    @Test
    public void sharedDeviceOffersRemovingTheUsersOwnShare() throws Exception {
        onboard("5550002", "Bob");
        signedIn("5550001");
        long bob = load("5550002", "5550002");
        // The share is posted as the device's owner; 204 is the success answer, which has no body.
        assertEquals(204, call("POST", "/api/share/", "5550002", "{\"deviceId\":" + bob + ",\"phone\":\"5550001\"}"));
        DeviceSettingsActivity activity = settings(load("5550001", "5550002"));
        assertEquals("This device is shared with you", text(activity, R.id.ownertextView));
        assertEquals(View.GONE, visibility(activity, R.id.device_settings_sharing_card));
        assertEquals(View.GONE, visibility(activity, R.id.device_settings_delete_card));
        assertEquals(View.VISIBLE, visibility(activity, R.id.device_settings_remove_sharing_card));
        click(activity, R.id.device_settings_remove_sharing_card);
        confirm();
        // Waits for the toast rather than asserting at once, since it appears only after the
        // server call has answered.
        waitFor(() -> "Sharing removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", get("/api/share/" + bob, "5550002"));
    }

    @Test
    public void notificationToggleLinksAndUnlinksOnTheServer() throws Exception {
        signedIn("5550001");
        long id = load("5550001", "5550001");
        click(settings(id), R.id.device_settings_notifications_card);
        NotificationSettingsActivity activity = launch(NotificationSettingsActivity.class, nextActivity());
        ListView list = activity.findViewById(R.id.listView);
        // Six notification types are listed and none is linked yet. The alarm row is located by
        // its value rather than assumed at a fixed position.
        assertEquals(6, list.getCount());
        int alarm = -1;
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse(list.isItemChecked(i));
            alarm = "alarm".equals(list.getItemAtPosition(i)) ? i : alarm;
        }
        assertTrue(alarm >= 0);
        String path = "/api/notifications?deviceId=" + id;
        shadowOf(list).performItemClick(alarm);
        waitFor(() -> get(path, "5550001").contains("alarm"));
        shadowOf(list).performItemClick(alarm);
        waitFor(() -> get(path, "5550001").equals("[]"));
        server.stop();
        shadowOf(list).performItemClick(alarm);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(list.isItemChecked(alarm));
    }

    @Test
    public void placeToggleLinksAndUnlinksOnTheServer() throws Exception {
        signedIn("5550001");
        // Creates one circular geofence for the user, so the places list below holds exactly that
        // entry.
        call("POST", "/api/geofences", "5550001", "{\"name\":\"Home\",\"area\":\"CIRCLE (10 20, 300)\"}");
        long id = load("5550001", "5550001");
        // Same toggle pattern as for notifications, applied to the device's link to the single
        // place.
        click(settings(id), R.id.device_settings_places);
        PlacesSettingsActivity activity = launch(PlacesSettingsActivity.class, nextActivity());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertEquals("Home", list.getItemAtPosition(0));
        assertFalse(list.isItemChecked(0));
        String path = "/api/geofences?deviceId=" + id;
        shadowOf(list).performItemClick(0);
        waitFor(() -> get(path, "5550001").contains("Home"));
        shadowOf(list).performItemClick(0);
        waitFor(() -> get(path, "5550001").equals("[]"));
        server.stop();
        shadowOf(list).performItemClick(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(list.isItemChecked(0));
    }

    /** Opens the sharing list of the user's own device from its settings. */
    private ShareActivity shareList() throws Exception {
        // load runs first so MapFragment's maps hold the device the settings screen is opened for.
        click(settings(load("5550001", "5550001")), R.id.device_settings_sharing_card);
        return launch(ShareActivity.class, nextActivity());
    }

    /** Picks a contact in the list's contact picker and confirms; returns the answer's message. */
    private String share(ShareActivity activity, String phone, String name) throws Exception {
        click(activity, R.id.newShare);
        // The activity asks for a contact through ACTION_PICK. The test answers that request
        // itself with a content URI instead of a real picker.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Phone and name travel as the URI's two path segments, which the test's provider hands
        // back as one row.
        Uri picked = Uri.parse("content://picked.contacts/" + phone + "/" + name);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // Keeps the confirmation dialog so the wait below can tell when a different dialog has
        // replaced it.
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        confirm();
        // Done only when the newest dialog is neither the confirmation nor a progress dialog; that
        // final dialog's message is the server's answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirmation
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return latestMessage();
    }

    @Test
    public void addingAShareWorksForRegisteredPhonesOnly() throws Exception {
        ShadowContentResolver.registerProviderInternal("picked.contacts", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(new String[] {"data1", "display_name"});
                // Column data1 holds the number and display_name the name, matching the order of
                // the URI's segments.
                cursor.addRow(new Object[] {uri.getPathSegments().get(0), uri.getPathSegments().get(1)});
                return cursor;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String s, String[] a) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String s, String[] a) {
                return 0;
            }
        });
        onboard("5550002", "Bob");
        signedIn("5550001");
        ShareActivity activity = shareList();
        assertTrue(share(activity, "+5550002", "Bob").startsWith("Your request to allow location sharing with Bob is successful"));
        // The share is read back under the id held in DeviceSettingsActivity's static deviceId.
        assertEquals("[{\"phone\":\"5550002\"}]", get("/api/share/" + DeviceSettingsActivity.deviceId, "5550001"));
        assertTrue(share(activity, "+5550009", "Eve").startsWith("Eve is not a registered Family360 user."));
        onboard("15550003", "Cy");
        // The next share uses a number without country prefix; it is expected to reach the user
        // onboarded just above with the leading 1.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("us");
        assertTrue(share(activity, "5550003", "Cy").startsWith("Your request to allow location sharing with Cy is successful"));
        server.stop();
        // With the server down, the whole message is compared, not just a prefix.
        assertEquals("Unknown error occurred. Please check the number and try again.", share(activity, "+5550002", "Bob"));
    }

    @Test
    public void listedShareIsRemoved() throws Exception {
        onboard("5550002", "Bob");
        signedIn("5550001");
        long id = load("5550001", "5550001");
        call("POST", "/api/share/", "5550001", "{\"deviceId\":" + id + ",\"phone\":\"5550002\"}");
        ShareActivity activity = shareList();
        RecyclerView list = activity.findViewById(R.id.lst_items);
        // RecyclerView creates its rows only during layout, so it is measured and laid out by hand
        // before children are counted.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getChildCount());
        assertEquals("+5550002", text(activity, R.id.device_phone));
        click(activity, R.id.delete_sharing);
        confirm();
        waitFor(() -> latestMessage().startsWith("You have successfully removed the sharing of your device with +5550002."));
        assertFalse(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog instanceof android.app.ProgressDialog && dialog.isShowing()));
        assertEquals("[]", get("/api/share/" + id, "5550001"));
    }

    @Test
    public void deleteRemovesTheDeviceAndGoesHome() throws Exception {
        signedIn("5550001");
        long id = load("5550001", "5550001");
        click(settings(id), R.id.device_settings_delete_card);
        confirm();
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("[]", get("/api/devices", "5550001"));
    }

    @Test
    public void reportsSaysNotAvailable() throws Exception {
        signedIn("5550001");
        DeviceSettingsActivity activity = settings(load("5550001", "5550001"));
        click(activity, R.id.device_settings_reports);
        assertTrue(text(activity, R.id.snackbar_text).startsWith("Sorry, this feature is not available right now."));
    }
}

/*
 * Tests adding and listing places against the test server. The OneAddress shadow replaces Geocoder
 * so address lookups give fixed answers, screens start through launch, and dialogs and toasts are
 * read through Robolectric shadows. places() reads back the account's geofences over HTTP to
 * confirm what was saved. Some tests set AddLocationActivity's static selected coordinates or
 * MapFragment.cameraPosition before acting, since the screens read that shared state.
 */
package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

@Config(shadows = PlacesTest.OneAddress.class)
public class PlacesTest extends ServerTest {

    /** The geocoder knows one address wherever the map points, but none at 0,0 (open sea). */
    @Implements(Geocoder.class)
    public static class OneAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Both must be exactly zero; any other point gets the single address.
            if (latitude == 0 && longitude == 0) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            return Collections.singletonList(address);
        }
    }

    private String places() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "/api/geofences").openConnection();
        // okhttp3's Credentials.basic builds the Basic header from the phone number used as both
        // user and password.
        conn.setRequestProperty("Authorization", okhttp3.Credentials.basic("5550001", "5550001"));
        try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in).useDelimiter("\\A")) {
            // An empty body answers "" instead of letting next throw.
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        // valueOf turns a null message into "null" rather than throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The add-place screen as the map opens it. */
    private AddLocationActivity addPlace() throws IOException {
        signedIn("5550001");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The extras carry the starting point and zoom the map would hand over.
        AddLocationActivity activity = launch(AddLocationActivity.class, new Intent(app, AddLocationActivity.class)
                .putExtra("currentLatLng", new LatLng(12.5, 77.5)).putExtra("currentZoom", 15f));
        // Idling lets the screen's map callbacks run before tests touch it.
        idle();
        return activity;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addPlaceSavesTheCircleUnderTheMap() throws Exception {
        AddLocationActivity activity = addPlace();
        assertEquals("350.0", ((TextView) activity.findViewById(R.id.radiusText)).getText().toString());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_geofence)).getMapAsync(m -> map[0] = m);
        idle();
        // Moving the camera must move the circle's centre to the new target, as the asserts below
        // check.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.6, 77.6), 15f));
        idle();
        Field circles = GoogleMap.class.getDeclaredField("circles");
        circles.setAccessible(true);
        Circle circle = ((List<Circle>) circles.get(map[0])).get(0);
        assertEquals(12.6, circle.getCenter().latitude, 0);
        assertEquals(77.6, circle.getCenter().longitude, 0);

        ((TextView) activity.findViewById(R.id.geofence_name_text)).setText(" Gym ");
        activity.findViewById(R.id.add).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(confirm).endsWith("place Gym as a geofence/place?\n\nIt's approximate address is 1 Main St"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Place added successfully".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The saved area is CIRCLE with latitude, longitude and radius, here 12.6, 77.6 and 350.
        assertTrue(places().contains("\"name\":\"Gym\",\"area\":\"CIRCLE (12.6 77.6, 350)\""));
    }

    @Test
    public void addPlaceWithoutAnAddressIsStillOffered() throws Exception {
        AddLocationActivity activity = addPlace();
        // 0,0 makes OneAddress return no address, so the confirm message must end without the
        // address sentence.
        AddLocationActivity.selectedLatitude = 0;
        AddLocationActivity.selectedLongitude = 0;
        ((TextView) activity.findViewById(R.id.geofence_name_text)).setText("Sea");
        activity.findViewById(R.id.add).performClick();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).endsWith("place Sea as a geofence/place?"));
    }

    @Test
    public void addPlaceRefusesAnEmptyName() throws Exception {
        AddLocationActivity activity = addPlace();
        TextView name = activity.findViewById(R.id.geofence_name_text);
        // Whitespace only counts as empty: the field gets the error and no dialog opens.
        name.setText("   ");
        activity.findViewById(R.id.add).performClick();
        assertEquals(activity.getString(R.string.invalid_place_name), String.valueOf(name.getError()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addGeofenceTakesOnlyARadiusInRange() throws Exception {
        signedIn("5550001");
        AddLocationActivity.selectedLatitude = 12.5;
        AddLocationActivity.selectedLongitude = 77.5;
        AddGeofence activity = launch(AddGeofence.class, new Intent(app, AddGeofence.class).putExtra("place", "1 Main St"));
        assertEquals("1 Main St", ((TextView) activity.findViewById(R.id.place_address)).getText().toString());
        ((TextView) activity.findViewById(R.id.place_name)).setText("Gym");
        TextView radius = activity.findViewById(R.id.geofence_name);
        // Too small, too large and non-numeric values each set the radius error, and "[]" below
        // shows none was saved.
        for (String wrong : new String[] {"299", "200001", "far"}) {
            radius.setText(wrong);
            activity.findViewById(R.id.save).performClick();
            assertEquals(activity.getString(R.string.radius), String.valueOf(radius.getError()));
        }
        assertEquals("[]", places());
        radius.setText("500");
        activity.findViewById(R.id.save).performClick();
        // A successful save starts HomeActivity and shows the toast.
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("Place Added Successfully", ShadowToast.getTextOfLatestToast());
        assertNull(radius.getError());
        assertTrue(places().contains("\"name\":\"Gym\",\"area\":\"CIRCLE (12.5 77.5, 500)\""));
    }

    @Test
    public void userPlacesListsTheAccountsPlaces() throws Exception {
        signedIn("5550001");
        call("POST", "/api/geofences", "5550001", "{\"name\":\"Work\",\"area\":\"CIRCLE (1 2, 300)\"}");
        call("POST", "/api/geofences", "5550001", "{\"name\":\"Home\",\"area\":\"CIRCLE (1 3, 300)\"}");
        // The task runs with a throwaway activity, and nextActivity consumes the screen it starts.
        new GeofenceTask(Robolectric.buildActivity(Activity.class).setup().get()).execute();
        nextActivity();
        UserPlacesActivity activity = launch(UserPlacesActivity.class, new Intent(app, UserPlacesActivity.class));
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // Places are listed in the order they were posted.
        assertEquals("Work", list.getItemAtPosition(0));
        assertEquals("Home", list.getItemAtPosition(1));
        // The add-place screen started from this list reads this static camera position, which the
        // asserts below find as the map's target.
        MapFragment.cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(12.5, 77.5), 15f);
        activity.findViewById(R.id.btnAddNewPlace).performClick();
        Intent add = nextActivity();
        assertEquals(AddLocationActivity.class.getName(), add.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AddLocationActivity adding = launch(AddLocationActivity.class, add);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) adding.getSupportFragmentManager().findFragmentById(R.id.map_geofence)).getMapAsync(m -> map[0] = m);
        idle();
        assertEquals(12.5, map[0].getCameraPosition().target.latitude, 0);
        assertEquals(77.5, map[0].getCameraPosition().target.longitude, 0);
    }
}

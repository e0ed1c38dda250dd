/*
 * Lets the user pick a circular geofence by panning a map and naming it, then posts it to a
 * server. Camera listeners keep a red circle and the static selectedLatitude/selectedLongitude
 * pair on the camera target. The add button reverse-geocodes that point, validates the name and
 * asks for confirmation. On confirmation SaveGeofenceTask shows a progress dialog, reads the base
 * url and phone from the loginPrefs preferences, sends the name and a CIRCLE area string as JSON,
 * and reports the HTTP status in a dialog. Location permission is requested once the map is ready,
 * and a denial is reported after the fragments resume.
 */
package com.selvalix.family;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLocationActivity extends AppCompatActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback,
		View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

	/**
	 * Request code passed to PermissionUtils; onRequestPermissionsResult ignores results that
	 * carry any other code.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Flag indicating whether a requested permission has been denied after returning in
	 * {@link ActivityCompat.OnRequestPermissionsResultCallback}.
	 */
	private boolean permissionDenied = false;
	private Button addButton;
	private TextView headerView;
	private ToggleButton satelliteToggle;
	private AppCompatEditText nameInput;
	/**
	 * Set in onMapReady; requestLocationPermission checks it for null before enabling the
	 * my-location layer.
	 */
	private GoogleMap googleMap;
	// Geofence radius in metres.
	private final double defaultRadius = 350d;
	// Radius in metres of the circle drawn on the map.
	private final double circleRadius = 350d;
	private TextView radiusText;
	/**
	 * Rebuilt by buildGeofenceArea just before each upload.
	 */
	private String geofenceArea;
	private Geocoder geocoder;
	private ProgressDialog progressDialog;
	/**
	 * Built in initListeners and attached to the map in onMapReady.
	 */
	private GoogleMap.OnCameraMoveListener cameraMoveListener;
	private GoogleMap.OnCameraIdleListener cameraIdleListener;
	/**
	 * Added in onMapReady; the camera listeners move its centre to follow the camera target.
	 */
	private Circle geofenceCircle;
	/**
	 * Static, so these keep the last camera target across instances, and both are 0.0 before any
	 * camera callback runs. onClick geocodes them and buildGeofenceArea sends them.
	 */
	public static double selectedLatitude;
	public static double selectedLongitude;

	/**
	 * Uploads the geofence off the UI thread: onPreExecute loads the phone and base url,
	 * doInBackground posts, and onPostExecute shows the outcome. Because the AsyncTask type is
	 * raw, params and result are cast to String[] and String by hand.
	 */
	class SaveGeofenceTask extends AsyncTask {

		//Initialisation of variables
		final String placeName = nameInput.getText().toString().trim();
		final String apiPath = "/api/geofences";
		/**
		 * Left null if any step of postGeofence throws before the status is read.
		 */
		String responseCode = null;
		String userPhone ="";
		String baseUrl = "";
		SharedPreferences prefs;
		String endpointUrl;

		@Override
		protected Object doInBackground(Object[] params) {
			return postGeofence((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			showProgress("Processing, please wait...");
			try {
				prefs = getApplicationContext().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
				// Both values come back null when their keys are absent.
				userPhone = prefs.getString("uphoneNum", null);
				// "url" is the api base url
				baseUrl = prefs.getString("url", null);
				endpointUrl = baseUrl+apiPath;
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		protected String postGeofence(String... params) {
			try {
				buildGeofenceArea();
				// The stored phone number serves as both user name and password of the Basic
				// credentials, Base64-encoded without line breaks.
				String basicAuth = "Basic " + Base64.encodeToString((userPhone + ":" + userPhone).getBytes(), Base64.NO_WRAP);

				URL url = new URL(baseUrl + "/api/geofences/");

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.addRequestProperty("Authorization", basicAuth);

				// The connection is opened before the JSON body is written. The body is flushed
				// and closed before getResponseCode, which completes the exchange.
				conn.connect();
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("name", placeName);
				jsonParam.put("area", geofenceArea);

				DataOutputStream os = new DataOutputStream(conn.getOutputStream());
				os.writeBytes(jsonParam.toString());

				os.flush();
				os.close();

				// The status is kept as text, for example "200", so showResult can compare it with
				// the HTTP_OK string.
				responseCode = Integer.toString(conn.getResponseCode());
				Log.d("Add Place: ", "" + responseCode);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any caught exception skips the assignment above, so a fresh task returns null.
			return responseCode;
		}

		/**
		 * Runs on the UI thread after the upload. Only an exact 200 counts as success. Any other
		 * status, such as 201 or 400, and the null of a failed request both get the failure
		 * dialog.
		 */
		protected void showResult(String responseCode) {
			progressDialog.dismiss();
			// responseCode is null when the request could not be made
			if (String.valueOf(HttpURLConnection.HTTP_OK).equals(responseCode)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AddLocationActivity.this);
				builder.setTitle("Place added successfully");
				builder.setMessage(nameInput.getText().toString().trim() + " added as a geofence. You can link this place with any of your device.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaves the screen through the superclass back handling once the user
						// acknowledges success.
						AddLocationActivity.super.onBackPressed();
					}
				});
				builder.setCancelable(true);
				builder.setIcon(R.drawable.ic_done_black_24dp);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(AddLocationActivity.this);
				builder.setTitle("Place creation failed");
				builder.setMessage("Unknown error occurred. Please try again.");
				builder.setCancelable(true);
				builder.setPositiveButton("OK", null);
				builder.setIcon(R.drawable.ic_error_black_24dp);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_location);
		StatusBarTint.tintStatusBar(this, R.color.colorPrimaryDark);
		geocoder = new Geocoder(this);
		SupportMapFragment mapFragment =
				(SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map_geofence);

		TextView textViewAddress = (TextView) findViewById(R.id.place_address);
		addButton = (Button) findViewById(R.id.add);
		radiusText = (TextView) findViewById(R.id.radiusText);
		headerView = (TextView) findViewById(R.id.header);
		StatusBarTint.tintStatusBar(this, R.color.colorPrimaryDark);
		headerView.setOnClickListener(this);
		satelliteToggle = (ToggleButton) findViewById(R.id.satellite_enable_btn);
		satelliteToggle.setOnClickListener(this);
		addButton.setOnClickListener(this);
		// The map arrives later in onMapReady, so nothing in onCreate touches googleMap.
		mapFragment.getMapAsync(this);
		initListeners();

		nameInput = (AppCompatEditText) findViewById(R.id.geofence_name_text);

		// The pattern needs at least one non-whitespace character: "Home" passes, while an empty
		// or all-space name fails with invalid_place_name.
		validator = new AwesomeValidation(ValidationStyle.BASIC);
		validator.addValidation(this, R.id.geofence_name_text,
				"(?m)^\\s*\\S+[\\s\\S]*$", R.string.invalid_place_name);
	}

	@Override
	public void onMapReady(GoogleMap googleMapReady) {
		Log.d("MAP LOCATION", "OnMapReady");
		googleMap = googleMapReady;

		//Map features
		UiSettings mapSettings;
		mapSettings = googleMap.getUiSettings();
		mapSettings.setZoomControlsEnabled(false);
		mapSettings.setCompassEnabled(false);

		// Asked here because enabling the my-location layer needs googleMap.
		requestLocationPermission();

		// The starting camera position comes from the launching intent's currentLatLng and
		// currentZoom extras.
		LatLng latLngExtra = getIntent().getExtras().getParcelable("currentLatLng");
		Float zoom = getIntent().getExtras().getFloat("currentZoom");

		if (zoom != null && latLngExtra != null) {
			try {
				CameraUpdate cemaraUpdate;
				cemaraUpdate = CameraUpdateFactory.newLatLngZoom(latLngExtra, zoom);
				googleMap.moveCamera(cemaraUpdate);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		// From here on the camera listeners keep geofenceCircle and the selected coordinates on
		// the camera target.
		googleMap.setOnCameraMoveListener(cameraMoveListener);
		googleMap.setOnCameraIdleListener(cameraIdleListener);
		initListeners();

		// Shows the radius as a double, so 350d appears as "350.0".
		radiusText.setText(String.valueOf(defaultRadius));
		// The circle starts at the current camera target, which already reflects the moveCamera
		// above, and has a fixed 350 m radius.
		geofenceCircle = googleMap.addCircle(new CircleOptions().
				center(googleMap.getCameraPosition().target)
				.radius(circleRadius)
				.strokeWidth(4.0f)
				.strokeColor(Color.RED)
				.fillColor(Color.parseColor("#1Aff0000")));

	}

	private void initListeners() {
		cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				// Called repeatedly while the camera moves, so the circle tracks the centre live
				// and the selected point is always the latest target.
				LatLng target = googleMap.getCameraPosition().target;
				Location locationCenter = new Location("");
				locationCenter.setLatitude(target.latitude);
				String textRadius = "350m";
				radiusText.setText(textRadius);
				locationCenter.setLongitude(target.longitude);
				selectedLatitude = target.latitude;
				selectedLongitude = target.longitude;
				geofenceCircle.setCenter(target);
			}
		};

		// Runs once the camera stops and stores the final target, which is the point the add
		// button geocodes and uploads.
		cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				googleMap.getCameraPosition();
				radiusText.setText(String.valueOf(defaultRadius));


				LatLng target = googleMap.getCameraPosition().target;
				Location locationCenter = new Location("");
				locationCenter.setLatitude(target.latitude);

				locationCenter.setLongitude(target.longitude);
				selectedLatitude = target.latitude;
				selectedLongitude = target.longitude;
				geofenceCircle.setCenter(target);
			}
		};
	}

	/**
	 * Requests the fine location permission if it has not been granted yet.
	 */
	private void requestLocationPermission() {
		// When permission is missing, PermissionUtils makes the request. When it is granted, the
		// my-location layer is enabled only if the map is already available.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission to access the location is missing. Show rationale and request permission
			PermissionUtils.requestLocationPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
					Manifest.permission.ACCESS_FINE_LOCATION, true);
		} else if (googleMap != null) {
			googleMap.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
			return;
		}

		// A grant re-runs the check, which now takes the granted branch and enables the
		// my-location layer.
		if (PermissionUtils.isPermissionGranted(permissions, grantResults,
				Manifest.permission.ACCESS_FINE_LOCATION)) {
			// Check again now that the permission has been granted.
			requestLocationPermission();
		} else {
			// Display the missing permission error dialog when the fragments resume.
			permissionDenied = true;
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (permissionDenied) {
			// Permission was not granted, display error dialog.
			showPermissionRationale();
			// Cleared after showing, so one denial produces one dialog.
			permissionDenied = false;
		}
	}

	/**
	 * Displays a dialog with error message explaining that the location permission is missing.
	 */
	private void showPermissionRationale() {
		PermissionUtils.PermissionDeniedDialog
				.newInstance(true).show(getSupportFragmentManager(), "dialog");

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	//Add geofence validator

	private AwesomeValidation validator;

	@Override
	public void onClick(View v) {
		// The toggle's checked state selects satellite or normal tiles.
		if (v == satelliteToggle) {
			if (satelliteToggle.isChecked()) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			} else {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}

		if (v == addButton) {
			// Without an address for the point, the place is offered with no address line
			String address = null;
			try {
				// Reverse-geocodes the selected point, asking for at most one result. On an I/O
				// failure address stays null.
				List<Address> addresses = geocoder.getFromLocation(
						selectedLatitude, selectedLongitude, 1);

				if (addresses != null && addresses.size() > 0) {
					address = addresses.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

					// Nothing is shown or sent when the name fails validation.
					if (validator.validate()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Confirm adding place");
						builder.setMessage("Do you want to add the place " +
								nameInput.getText().toString().trim() +
								" as a geofence/place?" +
								((address == null || Objects.equals(address, "")) ? ""
										: "\n\nIt's approximate address is " + address));
						builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SaveGeofenceTask saveGeofenceTask = new SaveGeofenceTask();
								// The task uses no real parameters; the empty array only satisfies
								// the String[] cast in doInBackground.
								saveGeofenceTask.execute(new String[0]);
							}
						});
						builder.setNegativeButton("Cancel", null);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
		}

		if (v == headerView) {
			// Tapping the header acts as back navigation.
			super.onBackPressed();
		}
	}

	/**
	 * Not cancelable, so the user cannot dismiss it while the upload runs; showResult dismisses
	 * it.
	 */
	private void showProgress(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Builds the area as CIRCLE (lat lon, radius). For latitude 12.5, longitude 77.25 and the 350d
	 * radius, "0.#" drops the zero fraction, giving CIRCLE (12.5 77.25, 350). The coordinates use
	 * String.valueOf, so they keep full double precision.
	 */
	private void buildGeofenceArea() {
		geofenceArea = "CIRCLE (";
		geofenceArea = geofenceArea + String.valueOf(selectedLatitude);
		geofenceArea = geofenceArea + " ";
		geofenceArea = geofenceArea + String.valueOf(selectedLongitude);
		geofenceArea = geofenceArea + ", ";
		DecimalFormat decimalFormat = new DecimalFormat("0.#");
		geofenceArea = geofenceArea + decimalFormat.format(defaultRadius);
		geofenceArea = geofenceArea + ")";
	}
}

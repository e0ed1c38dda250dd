/*
 * Shows the account's tracked devices live on a Google Map, with geofence circles, and adds
 * sharing, places, alert-mute, battery-whitelist and tutorial actions around it. Control runs
 * onCreateView → getMapAsync → onMapReady → loadMapData, which fetches geofences and devices over
 * REST and then opens a WebSocket. Each socket message is posted to the main thread and passed to
 * handleUpdate, which redraws a marker and an accuracy circle per device through updateMarker.
 * Device and position maps are static and shared, while isPaused, set by the lifecycle callbacks,
 * stops socket handling and reconnects while the view is not usable. A closed or failed socket
 * reloads everything five seconds later, and location sharing runs contact picker →
 * onContactPicked → ShareLocationTask POST.
 */
package com.selvalix.family;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.maps.android.ui.IconGenerator;
import com.selvalix.family.model.Device;
import com.selvalix.family.model.GeoFence;
import com.selvalix.family.model.Position;
import com.selvalix.family.model.Update;
import com.selvalix.family.model.User;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * {@link MapFragment} is a {@link Fragment} that shows google map.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, android.view.View.OnClickListener {

    /**
     * Created when the fragment is constructed and bound to that thread's looper. It carries
     * socket messages and delayed reconnects, and onResume clears every pending callback on it.
     */
    private final Handler handler = new Handler();
    /**
     * Parses each WebSocket text message into an Update in handleUpdate.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Both are rebuilt at the start of every handleUpdate and reused for every marker drawn from
     * that message.
     */
    private IconGenerator iconGenerator;
    private MarkerOptions markerOptions;

    /**
     * Device id to device, static so it outlives this fragment instance. It is filled from the
     * REST device list and from socket updates, and this class never removes entries. updateMarker
     * ignores positions whose device id is not in here.
     */
    public final static Map<Long, Device> devicesById = new HashMap<>();
    /**
     * Latest position per device id, written only by updateMarker. onActivityResult reads it to
     * focus a device picked from a list.
     */
    public final static Map<Long, Position> positionsById = new HashMap<>();

    private static final Map<Long, Position> positionBackup = new HashMap<>();
    /**
     * At most one live marker per device id. Markers are removed and re-added on every position
     * update because their icon, title and snippet change.
     */
    private final Map<Long, Marker> markers = new HashMap<>();
    /**
     * One accuracy circle per device, created with the device's first marker and afterwards only
     * moved and resized.
     */
    private final Map<Long, Circle> accuracyCircles = new HashMap<>();
    /**
     * Geofence circles keyed by geofence name. On each reload the circle previously stored under
     * the same name is removed, so reconnects replace circles instead of stacking them.
     */
    private final Map<String, Circle> geofenceCircles = new HashMap<>();

    private Circle geofenceCircle;
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    /**
     * Set only after a device load finds devices. onPause cancels it, and onResume treats a
     * non-null value as proof that a load already happened.
     */
    private WebSocketCall socket;
    /**
     * True until the first socket message has been handled. It gates the initial camera move in
     * loadMapData, the automatic tutorial and the automatic focus on the user's device in
     * updateMarker.
     */
    private boolean isFirstUpdate = true;

    private InterstitialAd mInterstitialAd;

    /**
     * Public and static, so it outlives this fragment instance. It is written when the map becomes
     * ready, when an info window is clicked and when the places button is pressed.
     */
    public static CameraPosition cameraPosition;
    public static Map<Long, Device> devicesSnapshot = new HashMap<>();
    public static Map<Long, Position> positionsSnapshot = new HashMap<>();
    public static Map<Long, Position> latestPositions = new HashMap<>();
    /**
     * selectedMarkerId holds the Marker id whose info window the user opened, and a map tap resets
     * it to null. userPhone comes from the "uphoneNum" preference and pushDevicePhone from the
     * fragment arguments, and both default to "NA". Device uniqueIds are compared against them.
     */
    private String selectedMarkerId = null, userPhone = null, pushDevicePhone = "NA";
    private FloatingActionButton placesButton, shareDeviceButton, introButton;
    private ToggleButton satelliteToggle;
    /**
     * Both maps are keyed by device uniqueId. userDevices holds devices whose uniqueId equals
     * userPhone, and otherDevices holds everything else.
     */
    private final Map<String, Device> userDevices = new HashMap<>(), otherDevices = new HashMap<>();
    /**
     * Device ids as strings. A contains check before each add keeps it free of repeats, and it is
     * passed to EventsActivity as "allDevices".
     */
    private final ArrayList<String> deviceIds = new ArrayList<String>();
    private ProgressDialog progressDialog;
    /**
     * Starts true, is set false in onCreateView and onResume, and is set true again in onPause and
     * onDestroyView. Socket messages, reconnects, progress-dialog dismissal and the share result
     * dialog all check it.
     */
    private Boolean isPaused = true;
    private MenuItem notificationsMuteItem;
    private PowerManager powerManager;
    private MenuItem whitelistItem;
    private GoogleApiClient apiClient;
    /**
     * These statics are written in onCreate and in ShareLocationTask.onPreExecute and read on the
     * task's background thread.
     */
    private static SharedPreferences preferences;
    private static String authKey = "";
    private static String serverUrl = "";

    /**
     * Method used to refresh socket connection, commonly after error.
     */
    private void scheduleReconnect() {
        // Runs after 5000 ms on the main-thread handler. The check happens at run time, so a
        // reconnect scheduled before a pause or after detachment does nothing. Each run reloads
        // geofences and devices as well as the socket.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !isPaused) {
                    loadMapData();
                }
            }
        }, 5000);
    }

    /**
     * Method called to load map with all positions loaded on map.
     */
    private void loadMapData() {
        // The callback receives the HTTP client, the Retrofit instance and the service once the
        // application provides them. The socket URL below is built from that Retrofit base URL.
        final MainApplication application = (MainApplication) getActivity().getApplication();
        application.runWhenReady(new MainApplication.SessionCallback() {
            @Override
            public void onReady(final OkHttpClient client, final Retrofit retrofit, final WebService service) {
                final User me = application.getCurrentUser();
                // Only the first load moves the camera; a reconnect keeps the view that the user has
                if (isFirstUpdate) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(me.getLatitude(), me.getLongitude()), me.getZoom()));
                }
                // The geofence and device requests are enqueued independently, so their results
                // can arrive in either order. Only the device result leads to the socket.
                service.getMyGeoFences().enqueue(new ServiceCallback<List<GeoFence>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<GeoFence>> geofenceList) {
                        for (GeoFence item : geofenceList.body()) {
                            if (item != null) {
                                try {
                                    // Split geoFence into coordinates
                                    String geoFence = item.getArea();
                                    // Only areas containing "CIRCLE" are drawn; other shapes are
                                    // skipped. The parse expects "CIRCLE (lat lon, radius)" with
                                    // single spaces. For "CIRCLE (48.85 2.35, 100)" the radius is
                                    // the text between the first comma and ")", giving "100", and
                                    // the latitude runs from "(" to the next space, giving
                                    // "48.85". A null area throws NullPointerException, which the
                                    // catch turns into a skipped item.
                                    if (geoFence.contains("CIRCLE")) {
                                        String radius = geoFence.substring(geoFence.indexOf(",") + 1);
                                        radius = radius.substring(0, radius.indexOf(")"));
                                        radius = radius.trim();
                                        String coordinates = geoFence.substring(geoFence.indexOf("(") + 1);
                                        String lati = coordinates.substring(0, coordinates.indexOf(" "));
                                        lati = lati.trim();
                                        // Starts at the second space of the whole string, the one
                                        // after the latitude (index 13 in the example above), then
                                        // cuts at the comma: " 2.35" trimmed to "2.35".
                                        String longi = geoFence.substring(geoFence.indexOf(" ", geoFence.indexOf(" ") + 1));
                                        longi = longi.substring(0, longi.indexOf(","));
                                        longi = longi.trim();
                                        geofenceCircle = map.addCircle(new CircleOptions()
                                                .center(new LatLng(Double.parseDouble(lati), Double.parseDouble(longi)))
                                                .radius(Double.parseDouble(radius))
                                                .strokeWidth(7.0f)
                                                .strokeColor(Color.GREEN)
                                                .fillColor(Color.parseColor("#0D00ff04")));
                                        // put returns the circle stored earlier under the same
                                        // name, and removing it from the map keeps only the fresh
                                        // one visible. Two geofences sharing a name leave only the
                                        // later one on screen.
                                        Circle oldCircle = geofenceCircles.put(item.getName(), geofenceCircle);
                                        if (oldCircle != null) oldCircle.remove();
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                service.getDevices().enqueue(new ServiceCallback<List<Device>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Device>> devicesList) {
                        // Each device is recorded in devicesById, in deviceIds and in one of the
                        // two split maps. A null uniqueId throws inside the try, so that device
                        // stays in devicesById but lands in neither split map.
                        for (Device item : devicesList.body()) {
                            if (item != null) {
                                devicesById.put(item.getId(), item);
                                long deviceId = item.getId();
                                if (!deviceIds.contains(Long.toString(deviceId))) deviceIds.add(Long.toString(deviceId));
                                try {
                                    if (item.getUniqueId().equals(userPhone)) {
                                        userDevices.put(item.getUniqueId(), item);
                                    } else {
                                        otherDevices.put(item.getUniqueId(), item);
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Setup Async Network
                        if (devicesById.size() > 0) {
                            // The base URL is expected to end in "/", since "api/socket" is
                            // appended without a separator.
                            Request request = new Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
                            socket = WebSocketCall.create(client, request);
                            socket.enqueue(new WebSocketListener() {
                                @Override
                                public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                                }

                                @Override
                                public void onMessage(final ResponseBody responseBody) throws IOException {
                                    // The body is read into a string on the socket's callback
                                    // thread, and only that string is posted. This way
                                    // handleUpdate and every map call run on the handler's thread.
                                    final String resultString = responseBody.string();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Messages arriving while paused are dropped, not
                                                // queued. onResume reloads the full state instead.
                                                if (!isPaused) {
                                                    handleUpdate(resultString);
                                                }
                                            } catch (IOException e) {
                                                // A message that Jackson cannot parse is logged and
                                                // skipped, and the socket stays open.
                                                Log.w(MapFragment.class.getSimpleName(), e);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(IOException e, okhttp3.Response response) {
                                    // Failure and close are handled alike: a full reload five
                                    // seconds later, provided the fragment is then attached and
                                    // not paused.
                                    scheduleReconnect();
                                }

                                @Override
                                public void onClose(int code, String reason) {
                                    scheduleReconnect();
                                }

                                @Override
                                public void onPong(Buffer payload) {
                                }
                            });
                        } else {
                            // No retry is scheduled on this path, so devices added later appear
                            // only after the next load.
                            Toast.makeText(getContext(), "No devices found for your account. Please contact support.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public boolean handleError() {
                return false;
            }
        });

    }

    public MapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu (mute, whitelist, events, SOS) is contributed by this fragment, so
        // setHasOptionsMenu must be called for onCreateOptionsMenu to run.
        setHasOptionsMenu(true);
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        try {
            // preferences is static and shared with ShareLocationTask. userPhone becomes "NA" when
            // no number was stored, which matches no device and leaves userDevices empty.
            preferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            userPhone = preferences.getString("uphoneNum", "NA");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (getArguments() != null) {
            // A phone number passed in by the opener. updateMarker focuses that device instead of
            // the user's own when it is found among otherDevices.
            pushDevicePhone = getArguments().getString("PushDevicePhone", "NA");
        }
        MobileAds.initialize(getContext(), "ca-app-pub-0000000000000000~0000000000");
        // Google Ads
        mInterstitialAd = new InterstitialAd(getContext());
        try {
            // The unit id comes from the "INT_ADUNIT_1" preference, with a fixed fallback. The
            // catch path only runs when preferences is null.
            mInterstitialAd.setAdUnitId(preferences.getString("INT_ADUNIT_1", "ca-app-pub-3940256099942544/1033173712"));
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Use test ad unit id
            mInterstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
        }
        // The first ad request is started here so an ad may already be loaded when the devices
        // button is first tapped.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. When it is off, the settings check may show the system
        // location dialog.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestLocationSettings();
        }
        // Not cancelable. It stays up until handleUpdate processes a message or showTutorial
        // starts, both of which dismiss it while not paused.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Cleared before the map callback can trigger a load, because loadMapData results and
        // socket messages are ignored while this flag is true.
        isPaused = false;
        View rootView = inflater.inflate(R.layout.fragment_map, null, false);
        try {
            // The map is a nested fragment in the layout, so it is found through the child
            // fragment manager. getMapAsync later calls onMapReady, which starts the data load.
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Log if mInterstitialAd is not yet loaded
                    if (mInterstitialAd != null) {
                        // The ad appears only when it is loaded and the "showAds" preference is
                        // the string "true". The devices list opens in every case, with request
                        // code 1, and its result code 1 focuses the chosen device in
                        // onActivityResult.
                        if (mInterstitialAd.isLoaded()) {
                            try {
                                if (preferences.getString("showAds", "false").equals("true") && mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }
                    }
                    startActivityForResult(new Intent(getActivity(), DevicesActivity.class), 1);
                }
            });

            // Reload the interstitial after a failed request or after it is closed
            if (mInterstitialAd != null) {
                // A new ad is requested after every failure and after every close, so the next tap
                // can find a loaded ad. The other callbacks only log.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d("TAG", "Code to be executed when an ad finishes loading.");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d("TAG", "Code to be executed when an ad request fails");
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }

                    @Override
                    public void onAdOpened() {
                        Log.d("TAG", "Code to be executed when the ad is displayed.");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Log.d("TAG", "Code to be executed when the user has left the app.");
                    }

                    @Override
                    public void onAdClosed() {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        Log.d("TAG", "Code to be executed when when the interstitial ad is closed.");
                    }
                });
            }

            // All four buttons share this fragment's onClick, which tells them apart by comparing
            // the view.
            satelliteToggle = (ToggleButton) rootView.findViewById(R.id.satellite_enable_btn);
            satelliteToggle.setOnClickListener(this);
            shareDeviceButton = (FloatingActionButton) rootView.findViewById(R.id.share_device_btn);
            shareDeviceButton.setOnClickListener(this);
            placesButton = (FloatingActionButton) rootView.findViewById(R.id.places_btn);
            placesButton.setOnClickListener(this);
            introButton = (FloatingActionButton) rootView.findViewById(R.id.intro);
            introButton.setOnClickListener(this);
        } catch (InflateException e) {
            Log.e("Error", "Inflate exception");
        }
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // Must be assigned before updateMuteIcon, which dereferences it.
        notificationsMuteItem = menu.findItem(R.id.top_notifications_mute_shortcut);
        updateMuteIcon();
        updateWhitelistItem(menu);
        // The field is kept for onActivityResult, which toggles its visibility after the battery
        // settings screen returns with code 6. On versions before M the item keeps the visibility
        // declared in the menu resource.
        whitelistItem = menu.findItem(R.id.whitelist);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                whitelistItem.setVisible(false);
            } else {
                whitelistItem.setVisible(true);
            }
        }
    }

    private void updateWhitelistItem(Menu menu) {
        // Same check as onCreateOptionsMenu, but on an item looked up from the given menu.
        MenuItem whitelistItem = menu.findItem(R.id.whitelist);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                whitelistItem.setVisible(false);
            } else {
                whitelistItem.setVisible(true);
            }
        }
    }

    private void updateMuteIcon() {
        if (MyFirebaseInstanceIDService.isMuted(getActivity())) {
            notificationsMuteItem.setIcon(R.drawable.ic_speaker_off_24dp);
            Drawable asItem = notificationsMuteItem.getIcon();
            // mutate gives this drawable its own state, so the color filter does not spread to
            // other drawables loaded from the same resource. The tint is applied only while the
            // map fragment is active.
            asItem.mutate();
            if (mapFragment != null && isFragmentActive(mapFragment)) {
                asItem.setColorFilter(getActivity().getResources().getColor(R.color.colorPrimaryAccent), PorterDuff.Mode.SRC_IN);
            }
        } else {
            notificationsMuteItem.setIcon(R.drawable.ic_speaker_on_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.top_notifications_shortcut:
                intent = new Intent(getActivity(), EventsActivity.class);
                // The events screen receives every known device id. It shares request code 1 with
                // the devices list, so a result code 1 from it also focuses the returned device.
                intent.putExtra("allDevices", deviceIds);
                startActivityForResult(intent, 1);
                return true;
            case R.id.top_sos_shortcut:
                startActivity(new Intent(getActivity(), SosActivity.class));
                return true;
            case R.id.top_notifications_mute_shortcut:
                // Muting asks for confirmation first. Unmuting happens at once and is followed by
                // an information dialog.
                if (!MyFirebaseInstanceIDService.isMuted(getActivity())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Mute Alerts")
                            .setMessage("Are you sure to mute all Family360 alert sounds except SOS alerts?\n\nPress OK to mute or CANCEL to exit without change.")
                            .setIcon(R.drawable.ic_warning_red_24dp)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    toggleMute(getActivity());
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                } else {
                    toggleMute(getActivity());
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Alerts Unmuted")
                            .setMessage("All Family360 alerts are unmuted now.")
                            .setIcon(R.drawable.ic_info_green_24dp)
                            .setNegativeButton("OK", null).show();

                }
                return true;
            case R.id.whitelist:
                Intent appIntent = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Opens the system prompt to exempt the app from battery optimization, with
                    // request code 6. Before M nothing is launched, yet the item still reports the
                    // click as handled.
                    appIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    appIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivityForResult(appIntent, 6);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void toggleMute(Context context) {
        // Writes the inverse of what isMuted currently reports to "muteFlag". apply updates the
        // in-memory preferences at once and writes to disk later, and the icon is refreshed
        // immediately after.
        SharedPreferences preferences = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("muteFlag", !MyFirebaseInstanceIDService.isMuted(context)).apply();
        updateMuteIcon();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("onActivityResult:", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Request codes handled here: 0 for the invitation started from the share-failure dialog,
        // 1 for the devices and events lists, PICK_CONTACT_REQUEST for the contact picker, and 6
        // for the battery-optimization screen.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                for (String id : ids) {
                    Log.d("Invite:", "onActivityResult: sent invitation " + id);
                }
            } else {
                Log.d("Invite:", "onActivityResult: Sending failed or it was canceled");
            }
        }
        if (requestCode == 1) {
            // Result code 1 carries a "deviceId" long, read as 0 when absent. A device with a
            // stored position is centered at zoom 16 with its info window open and becomes the
            // selected marker, so later updates keep the camera following it.
            if (resultCode == 1) {
                // Focus the device selected in the devices list
                Long lastSelectedDeviceId = data.getLongExtra("deviceId", 0);
                Position position = positionsById.get(lastSelectedDeviceId);
                if (position != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(), position.getLongitude()), 16));
                    markers.get(lastSelectedDeviceId).showInfoWindow();
                    selectedMarkerId = markers.get(lastSelectedDeviceId).getId();
                }
            }
        }
        if (requestCode == 1 && resultCode == 1) {
            Long lastSelectedDeviceId = data.getLongExtra("deviceId", 0);
            Position position = positionsById.get(lastSelectedDeviceId);
            if (position != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(), position.getLongitude()), 16));
                markers.get(lastSelectedDeviceId).showInfoWindow();
                selectedMarkerId = markers.get(lastSelectedDeviceId).getId();
            }
        }
        // Only a successful pick is processed; a cancelled picker is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT_REQUEST:
                    onContactPicked(data);
                    break;
            }
        }
        // The exemption state is queried again whatever the result code, because the system screen
        // does not have to report the user's choice.
        if (requestCode == 6) {
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                whitelistItem.setVisible(false);
            } else {
                whitelistItem.setVisible(true);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Every other use of map assumes this assignment has happened, including loadMapData and
        // onClick.
        map = googleMap;
        final UiSettings uiSettings = map.getUiSettings();
        // Set map default settings
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);

        cameraPosition = map.getCameraPosition();
        // With neither location permission granted, nothing below runs: no device data is loaded,
        // no socket is opened and no marker listeners are set.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            uiSettings.setMapToolbarEnabled(true);
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setTiltGesturesEnabled(true);
            map.setBuildingsEnabled(true);
            uiSettings.setRotateGesturesEnabled(true);


            // Markers carry a JSON snippet built by buildPositionJson for this adapter to render.
            map.setInfoWindowAdapter(new DeviceInfoWindowAdapter(getLayoutInflater(), getActivity()));

            // Loading starts only here, once the map exists, because loadMapData and updateMarker
            // draw on it directly.
            loadMapData();

            // Register events
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning false keeps the map's default click behaviour of centering and
                    // opening the info window. Recording the id makes updateMarker follow this
                    // marker.
                    selectedMarkerId = marker.getId();
                    return false;
                }
            });
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    selectedMarkerId = null;
                }
            });
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The device is found by scanning markers for the clicked marker, since
                    // markers holds only the current marker per device. Its id goes into a
                    // "bundle" extra under "deviceId" for DeviceSettingsActivity, and the camera
                    // position is saved first.
                    Device markerAsDevice = null;
                    Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
                    Bundle deviceBundle = new Bundle();

                    cameraPosition = map.getCameraPosition();
                    Set<Long> markerEntrySet = markers.keySet();
                    for (Long markerKey : markerEntrySet) {
                        if (markers.get(markerKey).equals(marker)) {
                            markerAsDevice = devicesById.get(markerKey);
                        }
                    }
                    if (markerAsDevice != null) {
                        try {
                            deviceBundle.putLong("deviceId", markerAsDevice.getId());
                            intent.putExtra("bundle", deviceBundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (isFragmentActive(mapFragment)) {
                                getActivity().startActivity(intent);
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();

                        }
                    }
                }
            });
            map.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
                @Override
                public void onInfoWindowLongClick(Marker marker) {
                    // Same lookup and launch as the plain click, except that the camera position
                    // is not saved.
                    Device markerAsDevice = null;
                    Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
                    Bundle deviceBundle = new Bundle();

                    Set<Long> markerEntrySet = markers.keySet();
                    for (Long markerKey : markerEntrySet) {
                        if (markers.get(markerKey).equals(marker)) {
                            markerAsDevice = devicesById.get(markerKey);
                        }
                    }
                    if (markerAsDevice != null) {
                        try {
                            deviceBundle.putLong("deviceId", markerAsDevice.getId());
                            intent.putExtra("bundle", deviceBundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (isFragmentActive(mapFragment)) {
                                getActivity().startActivity(intent);
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();

                        }
                    }
                }
            });
        }


    }

    private String buildPositionJson(Position position, Device device) {

        // Builds the info-window snippet for one position. Numbers are stored as preformatted
        // strings, and the age is reduced to a coarse text.
        JSONObject jsonObject = new JSONObject();

        StringBuilder timeAgo = new StringBuilder();
        final SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        // in milliseconds
        Date v = position.getDeviceTime();
        // Age is measured from the device's own timestamp. For example, 90,061,000 ms gives 1 day,
        // 25 % 24 = 1 hour and 1501 % 60 = 1 minute, so formattedTime becomes "1 day 1 hours".
        long diff = System.currentTimeMillis() - v.getTime();
        long diffSeconds = diff / 1000;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        if (diffDays > 0) {
            timeAgo.append(diffDays + " days, ");
        }
        if (diffHours > 0) {
            timeAgo.append(diffHours + " hours and ");
        }
        if (diffMinutes > 0) {
            timeAgo.append(diffMinutes + " minutes ago");
        } else {
            timeAgo.append("Just now");
        }
        String formattedTime = "just now";
        // With two or more days only the day count is shown, for example "2 days". Under an hour,
        // 0 to 2 minutes stays "just now" and 3 minutes gives "3 minutes".
        if (diffDays > 1) {
            formattedTime = diffDays + " days";
        } else if (diffDays == 1) {
            formattedTime = diffDays + " day";
            if (diffHours > 0) {
                formattedTime = formattedTime + " " + diffHours + " hours";
            }
        } else if (diffDays == 0 && diffHours > 0) {
            formattedTime = diffHours + " hours";
            if (diffMinutes > 0) {
                formattedTime = formattedTime + " " + diffMinutes + " minutes";
            }
        } else if (diffDays == 0 && diffHours == 0 && diffMinutes > 2) {
            formattedTime = diffMinutes + " minutes";
        }

        // Distance unit and coefficient
        String unitString = "m";
        double distanceCoef = 1.0;
        // The selector is the fixed string "kmh", so this switch always takes the default branch:
        // unit "m" and coefficient 1.0.
        switch ("kmh") {
            case "mi":
                unitString = "miles";
                distanceCoef = 1.852;
                break;
            case "nmi":
                unitString = "Nautical Miles";
                distanceCoef = 1.15078;
                break;
            default:
                break;
        }

        // Speed unit and coefficient
        double coef = 1.15078;
        String speedUnitString;
        // With the fixed "kmh" selector, the first branch always runs. The fallback branch labels
        // the raw speed "kn", and 1.852 converts knots to km/h, so a speed of 10 becomes 18.52 and
        // is shown as "19".
        switch ("kmh") {
            case "kmh":
                coef = 1.852;
                speedUnitString = "km/h";
                break;
            case "mph":
                speedUnitString = "mph";
                break;
            default:
                coef = 1.0;
                speedUnitString = "kn";
                break;
        }

        double speedValue = position.getSpeed() * coef;
        double accuracy = position.getAccuracy() * distanceCoef;
        // Accuracy of 1000 m or more switches to whole kilometres: 1500 becomes 1.5, rounds to 2
        // and is shown as "2km", while 999 stays "999m".
        if (accuracy >= 1000) {
            unitString = "km";
            accuracy = Math.round(accuracy / 1000);
        }
        StringBuilder formattedAddress = new StringBuilder();
        try {
            jsonObject.put("status", device.getStatus());
            jsonObject.put("time", formattedTime);
            jsonObject.put("speed", String.format("%.0f", speedValue));
            jsonObject.put("speedUnit", speedUnitString);
            jsonObject.put("accuracy", String.format("%.0f", accuracy) + unitString);
            jsonObject.put("course", position.getCourse());
            jsonObject.put("altitude", String.format("%.0f", position.getAltitude()));
            jsonObject.put("protocol", position.getProtocol());
            jsonObject.put("uniqueId", device.getUniqueId());

            // A missing "totalDistance" attribute throws NullPointerException. The catch then
            // returns only the keys put before this line.
            jsonObject.put("totalDistance", position.getAttributes().get("totalDistance").toString());

            // Phone-status attributes are copied only for the "osmand" protocol, each as a string
            // and only when present. The battery level is rounded to a whole number.
            if (position.getProtocol().equals("osmand")) {
                if (position.getAttributes().containsKey("batteryLevel")) {
                    jsonObject.put("batteryLevel", String.format("%s", String.format("%.0f", position.getAttributes().get("batteryLevel"))));
                }
                if (position.getAttributes().containsKey("isCharging")) {
                    jsonObject.put("isCharging", position.getAttributes().get("isCharging").toString());
                }
                if (position.getAttributes().containsKey("NetworkType")) {
                    jsonObject.put("NetworkType", position.getAttributes().get("NetworkType").toString());
                }
                if (position.getAttributes().containsKey("WifiConnected")) {
                    jsonObject.put("WifiConnected", position.getAttributes().get("WifiConnected").toString());
                }

                if (position.getAttributes().containsKey("GPS")) {
                    jsonObject.put("GPS", position.getAttributes().get("GPS").toString());
                }
                if (position.getAttributes().containsKey("isInteractive")) {
                    jsonObject.put("isInteractive", position.getAttributes().get("isInteractive").toString());
                }
                if (position.getAttributes().containsKey("motion")) {
                    jsonObject.put("motion", position.getAttributes().get("motion").toString());
                }
                if (position.getAttributes().containsKey("RingStatus")) {
                    jsonObject.put("RingStatus", position.getAttributes().get("RingStatus").toString());
                }
                if (position.getAttributes().containsKey("OnCall")) {
                    jsonObject.put("OnCall", position.getAttributes().get("OnCall").toString());
                }
                if (position.getAttributes().containsKey("Activity")) {
                    jsonObject.put("Activity", position.getAttributes().get("Activity").toString());
                }
                if (position.getAttributes().containsKey("Confidence")) {
                    jsonObject.put("Confidence", position.getAttributes().get("Confidence").toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void handleUpdate(String data) throws IOException {
        // A parse failure propagates as IOException to the socket handler, which logs it. Nothing
        // in this message is applied then.
        Update update = objectMapper.readValue(data, Update.class);
        // The generator is bound to the current activity, and both objects are reused for every
        // marker in this message.
        iconGenerator = new IconGenerator(getActivity());
        markerOptions = new MarkerOptions();

        if (update != null && update.getPositions() != null) {
            if (positionBackup == null && positionsById != null) {
                positionBackup.putAll(positionsById);
            }

            // Positions are applied before devices. A position whose device is not yet in
            // devicesById is skipped by updateMarker, not stored.
            for (Position position : update.getPositions()) {
                updateMarker(position);
            }
        }
        if (update != null && update.getDevices() != null) {
            try {
                // Devices are registered as in loadMapData. An already known position is then
                // redrawn, so a status or category change shows without waiting for a new
                // position.
                for (Device device : update.getDevices()) {
                    if (device != null) {
                        devicesById.put(device.getId(), device);
                        long deviceId = device.getId();
                        if (!deviceIds.contains(Long.toString(deviceId))) deviceIds.add(Long.toString(deviceId));
                        //To separate user and others devices
                        if (device.getUniqueId().equals(userPhone)) {
                            userDevices.put(device.getUniqueId(), device);
                        } else {
                            otherDevices.put(device.getUniqueId(), device);
                        }
                    }
                    if (positionsById.get(device.getId()) != null) {
                        updateMarker(positionsById.get(device.getId()));
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
        if (update != null && update.getGeofences() != null) {
        }
        // Show introduction intro for 1st 3 times, it helps new user understand features
        int introCount = 0;
        try {
            introCount = preferences.getInt("introCount", 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The tutorial opens on a fragment's first message only while the stored count is below 3,
        // and each showing stores count + 1. A stored 2 shows it once more and saves 3, after
        // which only the intro button opens it.
        if (isFirstUpdate & introCount < 3) {
            showTutorial(getActivity());
            preferences.edit().putInt("introCount", ++introCount).apply();
        }
        // The loading dialog from onCreateView normally closes here, on the first message
        // received.
        if (progressDialog.isShowing() && !isPaused) {
            progressDialog.dismiss();
        }
        // From now on loadMapData leaves the camera where the user put it, and updateMarker no
        // longer jumps to the user's own device.
        isFirstUpdate = false;
    }

    @Override
    public void onPause() {
        // Set before the socket is cancelled, so messages already posted and any reconnect
        // triggered by the cancellation find the flag and do nothing.
        isPaused = true;
        if (socket != null) {
            socket.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The socket closed at pause is opened again, in place of a reconnect still waiting
        if (isPaused && socket != null) {
            // Drops pending handler work, which includes a scheduled reconnect, so the reload
            // below is the only one.
            handler.removeCallbacksAndMessages(null);
            loadMapData();
        }
        isPaused = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Keeps posted socket messages and reconnects from touching views and the map after the
        // view is gone.
        isPaused = true;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Toggle satellite maps and normal maps
        if (view == satelliteToggle) {
            // The map type follows the toggle's checked state after the click: satellite when
            // checked, normal otherwise.
            if (satelliteToggle.isChecked()) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
        // Call location sharing
        if (view == shareDeviceButton) {
            // An explanatory dialog comes first, and only its positive button opens the contact
            // picker.
            AlertDialog.Builder sharingDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Share your location")
                    .setMessage("This action will allow you to share your location with your trusted contact. You can also remove this sharing anytime.\n\nChoose a contact from your phonebook with whom you want to share your location or press CANCEL to go back.")
                    .setIcon(R.drawable.ic_share_primary_24dp)
                    .setPositiveButton("Choose Contact", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pickContact();
                        }
                    })
                    .setNegativeButton("Cancel", null);
            sharingDialog.show();
        }
        // Call add places activity
        if (view == placesButton) {
            Intent intent;
            // AddLocationActivity receives the current map center as "currentLatLng" and the zoom
            // as "currentZoom".
            cameraPosition = map.getCameraPosition();
            intent = new Intent(getActivity(), AddLocationActivity.class);
            intent.putExtra("currentLatLng", cameraPosition.target);
            intent.putExtra("currentZoom", cameraPosition.zoom);
            startActivity(intent);
        }
        // Call show tutorial
        if (view == introButton) {
            showTutorial(getActivity());
        }
    }

    /**
     * Support-library fragments accept only request codes that fit in 16 bits, and 65500 does.
     */
    private static final int PICK_CONTACT_REQUEST = 65500;

    /**
     * Matches the number against the contacts through PhoneLookup and returns the first row's
     * display name. When the cursor is null or has no row, the fallback name is returned instead.
     */
    private String lookupContactName(String phoneNumber, Context ctx, String fallbackName ) {
        String contactName              = fallbackName;
        Uri    phoneLookupUri           = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection             = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
        String selection                = null;
        String[] selectionArgs          = null;
        String sortOrder                = null;

        try{
            ContentResolver cr    = ctx.getContentResolver();
            Cursor contactLookup  = cr.query( phoneLookupUri, projection, selection, selectionArgs, sortOrder );

            if( contactLookup != null ) {

                if( contactLookup.moveToFirst() ) {
                    contactName = contactLookup.getString(0);
                }
                // Closed only on the non-null path, since a null cursor holds nothing.
                contactLookup.close();
            }
        }
        catch ( NullPointerException e){
            e.printStackTrace();
        }

        return contactName;
    }

    private void pickContact(){
        // Picking from phone-number rows makes the returned URI point at one specific number and
        // its contact name.
        startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT_REQUEST);
    }

    private void onContactPicked(Intent data) {
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Reads the picked row's number and display name, removes all whitespace and then adds
            // a country code when none was written.
            Uri uri = data.getData();
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            int phoneIndex =cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String phoneNo = cursor.getString(phoneIndex);
            phoneNo = phoneNo.replaceAll("\\s","");
            String name = cursor.getString(nameIndex);
            cursor.close();
            // A leading "+" is dropped: "+1 555 0100" becomes "+15550100" and then "15550100".
            if (phoneNo.contains("+")) {
                phoneNo = phoneNo.substring(1);
            } else {
                //Add country code if not available
                String countryCode = tm.getNetworkCountryIso();
                if (countryCode.equals("in")) {
                    countryCode = "91";
                } else {
                    countryCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode.toUpperCase()));
                }
                phoneNo = countryCode + phoneNo;
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("Confirm sharing");
            alertDialog.setMessage("Are you sure to share your selected device location with " + name + " (+" + phoneNo + ")?");
            final String phone = phoneNo;
            alertDialog.setPositiveButton("Continue",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The own device is the last entry in devicesById whose uniqueId
                            // equals userPhone. When none matches, the dialog closes and nothing
                            // is sent.
                            Long ownDeviceId = null;
                            Set<Long> deviceIdSet = devicesById.keySet();
                            for (Long deviceId : deviceIdSet) {
                                if (devicesById.get(deviceId).getUniqueId().equals(userPhone)) {
                                    ownDeviceId = devicesById.get(deviceId).getId();
                                }
                            }
                            if (ownDeviceId != null) {
                                // Task parameters are positional: index 0 is the device id and
                                // index 1 is the normalized phone number without "+".
                                new ShareLocationTask().execute(new String[]{ownDeviceId.toString(), phone});
                            } else {
                                dialog.cancel();
                            }

                        }
                    });

            alertDialog.setNegativeButton("Cancel", null);
            AlertDialog alert = alertDialog.create();
            alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static boolean isFragmentActive(Fragment mapFragment) {
        // True only while the fragment is attached to an activity, not being removed or detached,
        // and has a view. Marker drawing, settings launches and the share progress dialog all
        // depend on it.
        return !mapFragment.isRemoving() && (mapFragment.getActivity() != null) && !mapFragment.isDetached() &&
                mapFragment.isAdded() && (mapFragment.getView() != null);
    }

    // AsyncTask to send a POST request that shares the own device with a phone number
    class ShareLocationTask extends AsyncTask {
        String deviceId, phoneNumber;
        String responseCode = null;

        @Override
        protected Object doInBackground(Object[] params) {

            return sendShareRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showShareResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            // Credentials and server URL are reloaded into the static fields just before the
            // background request reads them. If the fragment is inactive, the fields keep their
            // earlier values.
            if (isFragmentActive(mapFragment)) {
                progressDialog.setMessage("Processing, please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                try {
                    preferences = getActivity().getApplicationContext().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                    MapFragment.authKey = preferences.getString("uphoneNum", null);
                    MapFragment.serverUrl = preferences.getString("url", null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }

        protected String sendShareRequest(String... shareStrings) {
            deviceId = shareStrings[0];
            phoneNumber = shareStrings[1];

            try {
                // The Basic credential is the stored phone number used as both user and password.
                // NO_WRAP keeps any line break out of the header value.
                String authString = "Basic ".concat(Base64.encodeToString((authKey + ":" + authKey).getBytes(), Base64.NO_WRAP));
                // serverUrl comes from the "url" preference and is used without a trailing slash,
                // since "/api/share/" is appended directly.
                URL url = new URL(serverUrl + "/api" + "/share/");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.addRequestProperty("Authorization", authString);
                // Headers must be set before connect. The body is a JSON object with string fields
                // "deviceId" and "phone".
                urlConnection.connect();
                JSONObject shareJson = new JSONObject();
                shareJson.put("deviceId", deviceId);
                shareJson.put("phone", phoneNumber);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(shareJson.toString());
                wr.flush();
                wr.close();
                // Reading the status code completes the request. Any exception before this point
                // leaves responseCode null.
                responseCode = Integer.toString(urlConnection.getResponseCode());
                Log.d("Add Share: ", responseCode + "");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return responseCode;
        }

        protected void showShareResult(String response) {
            // Nothing is shown when paused. Otherwise "204" means success and "400" means the
            // number is not a registered user, which offers an invitation sent with request code
            // 0. Anything else, including null, gets the generic failure dialog.
            if (!isPaused) {
                progressDialog.dismiss();
                if (String.valueOf(HttpURLConnection.HTTP_NO_CONTENT).equals(response)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("Sharing Successful");
                    alertDialogBuilder.setMessage("Your request to allow location sharing is successful. You can remove this sharing anytime.");
                    alertDialogBuilder.setPositiveButton("OK", null);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setIcon(R.drawable.ic_info_green_24dp);
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                } else if (String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST).equals(response)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("Sharing Failed");
                    alertDialogBuilder.setMessage("Selected contact is not a registered Family360 user. Please invite the contact to install Family360 app first.");
                    alertDialogBuilder.setIcon(R.drawable.ic_error_black_24dp);
                    alertDialogBuilder.setCancelable(true);

                    alertDialogBuilder.setPositiveButton("INVITE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Create an invitation Intent
                            Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                                    .setMessage(getString(R.string.invitation_message))
                                    .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                                    .setCallToActionText("Install Family360")
                                    .build();
                            startActivityForResult(intent, 0);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("CANCEL", null);
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();

                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("Sharing Failed");
                    alertDialogBuilder.setMessage("Unknown error occurred. Please check the number and try again.");
                    alertDialogBuilder.setPositiveButton("OK", null);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setIcon(R.drawable.flag_united_states_of_america);
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                }
            }
        }
    }

    private void requestLocationSettings() {
        // The client is built only once, so later calls with GPS still off do nothing.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {

                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            // A suspended connection is reconnected right away.
                            apiClient.connect();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            Log.d("Location error", "Location error " + connectionResult.getErrorCode());
                        }
                    }).build();
            apiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(5000L);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            // Asks whether current settings satisfy a high-accuracy request. setAlwaysShow shows
            // the dialog without a "never" choice. Only RESOLUTION_REQUIRED leads to the system
            // dialog, started on the activity with request code 5, and every other status is
            // ignored.
            LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                          @Override
                          public void onResult(LocationSettingsResult locationSettingsResult) {
                              final Status status = locationSettingsResult.getStatus();
                              // resolution required, ask the user to change the location settings
                              if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                  try {
                                      status.startResolutionForResult(getActivity(), 5);
                                  } catch (IntentSender.SendIntentException e) {
                                      // Ignore the error.
                                  }
                              }
                          }
                      }
            );
        }

    }


    private void showTutorial(final Activity activity) {
        // The loading dialog is closed first, so the tutorial overlay is not left behind it.
        if (progressDialog.isShowing() && !isPaused) {
            progressDialog.dismiss();
        }

        // Set screen dimensions
        Display display = activity.getWindowManager().getDefaultDisplay();

        // Set sampleTargetIcon
        Drawable img = ContextCompat.getDrawable(activity, R.drawable.ic_satview_icon_svg);
        final Rect sampleTarget = new Rect(0, 0, img.getIntrinsicWidth() * 2, img.getIntrinsicHeight() * 2);
        sampleTarget.offset(display.getWidth() / 2, display.getHeight() / 2);

        SpannableString secondLine = new SpannableString("It allows you to go back, sometimes");
        secondLine.setSpan(new StyleSpan(Typeface.ITALIC), secondLine.length() - 9, secondLine.length(), 0);
        // Built here but started only when the user taps the welcome target shown at the end of
        // this method. Its last target carries id 4, which the cancel listener checks.
        final TapTargetSequence sequence = new TapTargetSequence(activity)
                .targets(TapTarget.forView(activity.findViewById(R.id.share_device_btn),
                        "Share",
                        "By clicking here, you can share your location with friends/family.\n" +
                                "Click on this button to know other features of the app")
                        // All options below are optional
                        .tintTarget(true)
                        .drawShadow(false)
                        .cancelable(true)
                        .targetRadius(40)
                        .icon(getResources().getDrawable(R.drawable.ic_menu_share))
                        .targetCircleColor(R.color.white)                        // Specify a color for the target circle
                        .outerCircleAlpha(1.0f)                                 // Specify a alpha for the target circle
                        .outerCircleColor(R.color.colorPrimaryAccent)
                        .transparentTarget(true),
                TapTarget.forView(activity.findViewById(R.id.places_btn),
                        "Places",
                        "This button allow you to add places of interest to create geofence around it. It will let you know when someone enters or exits this place.\n" +
                                "Click on this button to know other features of the app")
                        .drawShadow(true)
                        .transparentTarget(true)
                        .targetRadius(40)
                        .targetCircleColor(R.color.white)
                        .outerCircleAlpha(1.0f)
                        .outerCircleColor(R.color.colorPrimaryAccent)
                        .cancelable(true)
                        .id(2),
                TapTarget.forView(activity.findViewById(R.id.fab),
                        "Track",
                        "Here you can see the list of people/vehicles sharing location with you")
                        .drawShadow(false)
                        .cancelable(true)
                        .targetCircleColor(R.color.white)                        // Specify a color for the target circle
                        .outerCircleAlpha(1.0f)                                 // Specify a alpha for the target circle
                        .outerCircleColor(R.color.colorPrimaryAccent)
                        .transparentTarget(true)
                        .id(3),
                TapTarget.forView(activity.findViewById(R.id.intro),
                        "Enjoy " + getString(R.string.app_name) + "!",
                        "This is the end of tutorial. You can launch this tutorial from this button anytime later.")
                        .cancelable(true)
                        .drawShadow(true)
                        .transparentTarget(true)
                        .targetRadius(40)
                        .targetCircleColor(R.color.white)                        // Specify a color for the target circle
                        .outerCircleAlpha(1.0f)                                 // Specify a alpha for the target circle
                        .outerCircleColor(R.color.colorPrimaryAccent)
                        .id(4))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean clicked) {
                        Log.d("TapTargetView", "Clicked on " + target.id());
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // Sequence canceled before the last target
                        if (lastTarget.id() != 4) {
                            TapTargetView.showFor(
                                    activity,
                                    TapTarget.forView(
                                            activity.findViewById(R.id.intro),
                                            "Uh oh!",
                                            "You canceled the tutorial. No problem you can launch it anytime by clicking on this icon. \n\nEnjoy using " + MapFragment.this.getString(R.string.app_name)
                                    )
                                            .cancelable(true)
                                            .drawShadow(true)
                                            .targetRadius(40)
                                            .transparentTarget(true)
                                            .targetCircleColor(R.color.white)
                                            .outerCircleAlpha(.75F)
                                            .outerCircleColor(R.color.colorPrimaryAccent)
                                            .tintTarget(false),
                                    new TapTargetView.Listener() {
                                        @Override
                                        public void onTargetClick(TapTargetView tapTargetView) {
                                            super.onTargetClick(tapTargetView);
                                        }
                                    }
                            );
                        }
                    }
                });

        SpannableString spannableString = new SpannableString("This is the introduction wizard for the features " + getString(R.string.app_name) + " offers. Click on the highlighted circle to know more.");
        // The welcome target highlights the devices button. Tapping it starts the sequence, while
        // dismissing it only logs.
        TapTargetView.showFor(activity,
                TapTarget.forView(
                        activity.findViewById(R.id.fab),
                        "Welcome to " + getString(R.string.app_name),
                        spannableString
                )
                        .cancelable(true)
                        .drawShadow(true)
                        .targetCircleColor(R.color.white)
                        .outerCircleColor(R.color.colorPrimaryAccent)
                        .titleTextDimen(R.dimen.title_text_size)
                        .tintTarget(false), new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView tapTargetView) {
                        super.onTargetClick(tapTargetView);

                        // Start tutorial
                        sequence.start();
                    }

                    @Override
                    public void onTargetLongClick(TapTargetView tapTargetView) {
                        super.onTargetLongClick(tapTargetView);
                    }

                    @Override
                    public void onTargetDismissed(TapTargetView tapTargetView, boolean userInitiated) {
                        Log.d("TapTargetViewSample", "You dismissed me :(");
                    }
                }
        );
    }

    private void updateMarker(Position position) {
        long deviceId = position.getDeviceId();
        // A position for an unknown device is dropped entirely: no circle, no stored position and
        // no marker.
        if (devicesById.containsKey(deviceId)) {
            LatLng target = new LatLng(position.getLatitude(), position.getLongitude());


            Marker marker = markers.get(deviceId);
            Circle circle = accuracyCircles.get(deviceId);

            //Null means its new position so we add circle
            if (marker == null) {
                // The first position for a device creates its circle, with radius set to the
                // reported accuracy in metres. Later positions move and resize that circle.
                circle = map.addCircle(new CircleOptions()
                        .center(target)
                        .radius(position.getAccuracy())
                        .strokeWidth(0.0f)
                        .strokeColor(Color.BLUE)
                        .fillColor(Color.parseColor("#0D0084d3")));
                accuracyCircles.put(deviceId, circle);
            } else {
                circle.setCenter(target);
                circle.setRadius(position.getAccuracy());
            }
            String status = devicesById.get(deviceId).getStatus();

            // Stored before the icon logic, which reads the position back from this map.
            positionsById.put(deviceId, position);
            String iconType = "default";
            try {
                // A null category falls back to "default", which selects the green marker image
                // below.
                iconType = devicesById.get(deviceId).getCategory();
                if (iconType == null) {
                    iconType = "default";
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            // See if particular contact present and replace NA
            String contactName = lookupContactName("+" + devicesById.get((deviceId)).getUniqueId(), getActivity(), devicesById.get((deviceId)).getName());

            // While the fragment is inactive, the circle and stored position still update but the
            // marker keeps its old state.
            if (isFragmentActive(mapFragment)) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.custom_marker_layout, null);
                StrokedTextView markerTitle = (StrokedTextView) v.findViewById(R.id.text_device_name);
                TextView markerInitials = (TextView) v.findViewById(R.id.text_initials);
                ImageView imgView = (ImageView) v.findViewById(R.id.img_marker);

                markerTitle.setText(contactName);
                // Initials are the first two characters, upper-cased: "ana" gives "AN", "J" gives
                // "J", and an empty name gives "".
                markerInitials.setText(contactName.substring(0, Math.min(2, contactName.length())).toUpperCase());
                imgView.setMaxHeight(300);
                imgView.setMaxWidth(300);
                //We need to switch icon based on category & status
                switch (iconType) {
                    case "car":
                        imgView.setMaxHeight(260);
                        imgView.setMaxWidth(260);
                        imgView.setImageResource(R.drawable.ic_car);
                        markerInitials.setText("");
                        break;
                    case "kid":
                        imgView.setImageResource(R.drawable.image_marker);
                        break;
                    case "person":
                        imgView.setImageResource(R.drawable.image_marker);
                        break;
                    case "pet":
                        imgView.setImageResource(R.drawable.image_marker);
                        break;
                    case "watch":
                        imgView.setImageResource(R.drawable.image_marker);
                        break;
                    default:
                        imgView.setImageResource(R.drawable.ic_map_marker_green);
                        break;
                }

                int statusColor = 0;
                // Later steps override earlier ones: the category image first, then the status
                // image, then red for an "alarm" attribute, then cyan when the "Activity"
                // attribute is "Driving". For example, a moving online "kid" ends up with the cyan
                // marker, not image_marker.
                switch (status) {
                    case "online":
                        if (positionsById.get(deviceId).getSpeed() > 0) {
                            imgView.setImageResource(R.drawable.ic_map_marker_cyan);
                            statusColor = Color.parseColor("#FF00ffff");
                        } else {
                            imgView.setImageResource(R.drawable.ic_map_marker_green);
                            statusColor = Color.parseColor("#FF7CFC00");
                        }
                        break;
                    case "unknown":
                        imgView.setImageResource(R.drawable.ic_map_marker_yellow);
                        statusColor = Color.parseColor("#FFffc107");
                        break;
                    case "offline":
                        imgView.setImageResource(R.drawable.ic_map_marker_grey);
                        statusColor = Color.parseColor("#FFaeb1b7");
                        break;
                }

                if (positionsById.get(deviceId).getAttributes().containsKey("alarm")) {
                    imgView.setImageResource(R.drawable.ic_map_marker_red);
                    statusColor = Color.parseColor("#FFff0000");
                }
                try {
                    if (positionsById.get(deviceId).getAttributes().containsKey("Activity")) {
                        if (positionsById.get(deviceId).getAttributes().get("Activity").equals("Driving")) {
                            imgView.setImageResource(R.drawable.ic_map_marker_cyan);
                            statusColor = Color.parseColor("#FF00ffff");
                        }
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }

                // Cars always switch back to the car image, tinted with the final status color and
                // rotated by the course in degrees.
                if (iconType.equals("car")) {
                    imgView.setImageResource(R.drawable.ic_car);
                    imgView.setColorFilter(statusColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                    imgView.setRotation((float) positionsById.get(deviceId).getCourse());
                }

                // The inflated view is rendered into a bitmap with no background. Title and
                // snippet are set in every branch below, so values left on the shared
                // markerOptions by the previous device never reach this marker.
                iconGenerator.setBackground(null);
                iconGenerator.setContentView(v);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(contactName)))
                        .position(target)
                        .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV());
                markerOptions.position(target);
                if (marker != null) {
                    // The selected marker is rebuilt like any other, then the camera follows it at
                    // the current zoom. selectedMarkerId is updated because the re-added marker
                    // has a new id, and the info window is reopened so it shows the new snippet.
                    if (marker.getId().equals(selectedMarkerId)) {
                        marker.remove();
                        Marker newMarker = map.addMarker(markerOptions
                                .title(contactName)
                                .snippet(buildPositionJson(position, devicesById.get(deviceId))));
                        markers.put(deviceId, newMarker);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newMarker.getPosition().latitude, newMarker.getPosition().longitude), map.getCameraPosition().zoom));
                        selectedMarkerId = newMarker.getId();
                        newMarker.hideInfoWindow();
                        newMarker.showInfoWindow();
                    } else {
                        marker.remove();
                        Marker newMarker = map.addMarker(markerOptions
                                .title(contactName)
                                .snippet(buildPositionJson(position, devicesById.get(deviceId))));
                        markers.put(deviceId, newMarker);
                    }
                } else {
                    Marker newMarker = map.addMarker(markerOptions
                            .title(contactName)
                            .snippet(buildPositionJson(position, devicesById.get(deviceId))));
                    markers.put(deviceId, newMarker);
                }


            }
        }
        // Show user devices when markers are loaded
        if (userDevices != null && userDevices.size() > 0 && isFirstUpdate) {
            if (positionsById != null) {
                try {
                    // A pushed device (an SOS sender's) takes the user's place, selected as a
                    // pick from the devices list is
                    boolean pushed = otherDevices.containsKey(pushDevicePhone);
                    Long userDeviceId = (pushed ? otherDevices.get(pushDevicePhone) : userDevices.get(userPhone)).getId();
                    Double latitude = positionsById.get((userDeviceId)).getLatitude();
                    Double longitude = positionsById.get((userDeviceId)).getLongitude();
                    if (latitude != null && longitude != null) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
                        markers.get(userDeviceId).showInfoWindow();
                        if (pushed) {
                            selectedMarkerId = markers.get(userDeviceId).getId();
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

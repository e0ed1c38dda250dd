package com.selvalix.family;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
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

    private final Handler handler = new Handler();
    private final ObjectMapper objectMapper = new ObjectMapper();

    private IconGenerator iconGenerator;
    private MarkerOptions markerOptions;

    public final static Map<Long, Device> devicesById = new HashMap<>();
    public final static Map<Long, Position> positionsById = new HashMap<>();

    private static final Map<Long, Position> positionBackup = new HashMap<>();
    private final Map<Long, Marker> markers = new HashMap<>();
    private final Map<Long, Circle> accuracyCircles = new HashMap<>();
    private final Map<String, Circle> geofenceCircles = new HashMap<>();

    private Circle geofenceCircle;
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private WebSocketCall socket;
    private boolean isFirstUpdate = true;

    private InterstitialAd mInterstitialAd;

    public static CameraPosition cameraPosition;
    public static Map<Long, Device> devicesSnapshot = new HashMap<>();
    public static Map<Long, Position> positionsSnapshot = new HashMap<>();
    public static Map<Long, Position> latestPositions = new HashMap<>();
    private String selectedMarkerId = null, userPhone = null;
    private FloatingActionButton placesButton, shareDeviceButton, introButton;
    private ToggleButton satelliteToggle;
    private final Map<String, Device> userDevices = new HashMap<>(), otherDevices = new HashMap<>();
    private final ArrayList<String> deviceIds = new ArrayList<String>();
    private ProgressDialog progressDialog;
    private Boolean isPaused = true;
    private MenuItem notificationsMuteItem;
    private PowerManager powerManager;
    private MenuItem whitelistItem;
    private GoogleApiClient apiClient;
    private static SharedPreferences preferences;
    private static String authKey = "";
    private static String serverUrl = "";

    /**
     * Method used to refresh socket connection, commonly after error.
     */
    private void scheduleReconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (m() != null) {
                    loadMapData();
                }
            }
        });
    }

    /**
     * Method called to load map with all positions loaded on map.
     */
    private void loadMapData() {
        final MainApplication application = (MainApplication) m().getApplication();
        application.runWhenReady(new MainApplication.SessionCallback() {
            @Override
            public void onReady(final OkHttpClient client, final Retrofit retrofit, final WebService service) {
                final User me = application.getCurrentUser();
                map.a(CameraUpdateFactory.a(new LatLng(me.getLatitude(), me.getLongitude()), me.getZoom()));
                service.getMyGeoFences().a(new ServiceCallback<List<GeoFence>>(m()) {
                    @Override
                    public void onSuccess(Response<List<GeoFence>> geofenceList) {
                        for (GeoFence item : geofenceList.c()) {
                            if (item != null) {
                                try {
                                    // Split geoFence into coordinates
                                    String geoFence = item.getArea();
                                    if (geoFence.contains("CIRCLE")) {
                                        String radius = geoFence.substring(geoFence.indexOf(",") + 1);
                                        radius = radius.substring(0, radius.indexOf(")"));
                                        radius = radius.trim();
                                        String coordinates = geoFence.substring(geoFence.indexOf("(") + 1);
                                        String lati = coordinates.substring(0, coordinates.indexOf(" "));
                                        lati = lati.trim();
                                        String longi = geoFence.substring(geoFence.indexOf(" ", geoFence.indexOf(" ") + 1));
                                        longi = longi.substring(0, longi.indexOf(","));
                                        longi = longi.trim();
                                        geofenceCircle = map.a(new CircleOptions()
                                                .a(new LatLng(Double.parseDouble(lati), Double.parseDouble(longi)))
                                                .a(Double.parseDouble(radius))
                                                .a(7.0f)
                                                .a(Color.GREEN)
                                                .b(Color.parseColor("#0D00ff04")));
                                        geofenceCircles.put(item.getName(), geofenceCircle);
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                service.getDevices().a(new ServiceCallback<List<Device>>(m()) {
                    @Override
                    public void onSuccess(Response<List<Device>> devicesList) {
                        for (Device item : devicesList.c()) {
                            if (item != null) {
                                devicesById.put(item.getId(), item);
                                long deviceId = item.getId();
                                deviceIds.add(Long.toString(deviceId));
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
                            Request request = new Request.Builder().a(retrofit.b().a().toString() + "api/socket").a();
                            socket = WebSocketCall.a(client, request);
                            socket.a(new WebSocketListener() {
                                @Override
                                public void a(WebSocket webSocket, okhttp3.Response response) {
                                }

                                @Override
                                public void a(final ResponseBody responseBody) throws IOException {
                                    final String resultString = responseBody.string();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (!isPaused) {
                                                    handleUpdate(resultString);
                                                }
                                            } catch (IOException e) {
                                                Log.w(MapFragment.class.getSimpleName(), e);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void a(IOException e, okhttp3.Response response) {
                                    scheduleReconnect();
                                }

                                @Override
                                public void a(int code, String reason) {
                                    scheduleReconnect();
                                }

                                @Override
                                public void a(Buffer payload) {
                                }
                            });
                        } else {
                            Toast.makeText(k(), "No devices found for your account. Please contact support.", Toast.LENGTH_LONG).show();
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
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);
        powerManager = (PowerManager) m().getSystemService(Context.POWER_SERVICE);
        LinearLayout snackbarlayout = (LinearLayout) m().findViewById(R.id.base_snackbar_layout);
        try {
            preferences = m().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            userPhone = preferences.getString("uphoneNum", "NA");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        MobileAds.a(k(), "ca-app-pub-0000000000000000~0000000000");
        // Google Ads
        mInterstitialAd = new InterstitialAd(k());
        try {
            mInterstitialAd.a(preferences.getString("INT_ADUNIT_1", "ca-app-pub-3940256099942544/1033173712"));
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Use test ad unit id
            mInterstitialAd.a("ca-app-pub-3940256099942544/1033173712");
        }
        mInterstitialAd.a(new AdRequest.Builder().a());

    }

    @Override
    public void e(Bundle bundle) {

    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LocationManager locationManager = (LocationManager) m().getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestLocationSettings();
        }
        progressDialog = new ProgressDialog(m());
        progressDialog.setMessage("Loading, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        isPaused = false;
        View rootView = inflater.inflate(R.layout.fragment_map, null, false);
        try {
            mapFragment = (SupportMapFragment) p().a(R.id.map);
            mapFragment.a(this);
            FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Log if mInterstitialAd is not yet loaded
                    if (mInterstitialAd != null) {
                        if (mInterstitialAd.a()) {
                            try {
                                if (preferences.getString("showAds", "false").equals("true") && mInterstitialAd.a()) {
                                    mInterstitialAd.b();
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }
                    }
                    startActivityForResult(new Intent(m(), DevicesActivity.class), 1);
                }
            });

            // Reload the interstitial after a failed request or after it is closed
            if (mInterstitialAd != null) {
                mInterstitialAd.a(new AdListener() {
                    @Override
                    public void a() {
                        Log.d("TAG", "Code to be executed when an ad finishes loading.");
                    }

                    @Override
                    public void a(int errorCode) {
                        Log.d("TAG", "Code to be executed when an ad request fails");
                        mInterstitialAd.a(new AdRequest.Builder().a());
                    }

                    @Override
                    public void b() {
                        Log.d("TAG", "Code to be executed when the ad is displayed.");
                    }

                    @Override
                    public void d() {
                        Log.d("TAG", "Code to be executed when the user has left the app.");
                    }

                    @Override
                    public void c() {
                        mInterstitialAd.a(new AdRequest.Builder().a());
                        Log.d("TAG", "Code to be executed when when the interstitial ad is closed.");
                    }
                });
            }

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
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        notificationsMuteItem = menu.findItem(R.id.top_notifications_mute_shortcut);
        updateMuteIcon();
        updateWhitelistItem(menu);
        whitelistItem = menu.findItem(R.id.whitelist);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager.isIgnoringBatteryOptimizations(m().getPackageName())) {
                whitelistItem.setVisible(false);
            } else {
                whitelistItem.setVisible(true);
            }
        }
    }

    private void updateWhitelistItem(Menu menu) {
        MenuItem whitelistItem = menu.findItem(R.id.whitelist);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager.isIgnoringBatteryOptimizations(m().getPackageName())) {
                whitelistItem.setVisible(false);
            } else {
                whitelistItem.setVisible(true);
            }
        }
    }

    private void updateMuteIcon() {
        if (MyFirebaseInstanceIDService.isMuted(m())) {
            notificationsMuteItem.setIcon(R.drawable.ic_speaker_off_24dp);
            Drawable asItem = notificationsMuteItem.getIcon();
            asItem.mutate();
            if (mapFragment != null && isFragmentActive(mapFragment)) {
                asItem.setColorFilter(m().getResources().getColor(R.color.colorPrimaryAccent), PorterDuff.Mode.SRC_IN);
            }
        } else {
            notificationsMuteItem.setIcon(R.drawable.ic_speaker_on_24dp);
        }
    }

    @Override
    public boolean a(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.top_notifications_shortcut:
                intent = new Intent(m(), EventsActivity.class);
                intent.putExtra("allDevices", deviceIds);
                startActivityForResult(intent, 1);
                return true;
            case R.id.top_sos_shortcut:
                a(new Intent(m(), SosActivity.class));
                return true;
            case R.id.top_notifications_mute_shortcut:
                if (!MyFirebaseInstanceIDService.isMuted(m())) {
                    new AlertDialog.Builder(m())
                            .setTitle("Mute Alerts")
                            .setMessage("Are you sure to mute all Family360 alert sounds except SOS alerts?\n\nPress OK to mute or CANCEL to exit without change.")
                            .setIcon(R.drawable.ic_warning_red_24dp)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    toggleMute(m());
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                } else {
                    toggleMute(m());
                    new AlertDialog.Builder(m())
                            .setTitle("Alerts Unmuted")
                            .setMessage("All Family360 alerts are unmuted now.")
                            .setIcon(R.drawable.ic_info_green_24dp)
                            .setNegativeButton("OK", null).show();

                }
                return true;
            case R.id.whitelist:
                Intent appIntent = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    appIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    appIntent.setData(Uri.parse("package:" + m().getPackageName()));
                    startActivityForResult(appIntent, 6);
                }
                return true;
            default:
                return super.a(item);
        }
    }

    private void toggleMute(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("muteFlag", !MyFirebaseInstanceIDService.isMuted(context)).apply();
        updateMuteIcon();
    }


    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);

        Log.d("onActivityResult:", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.a(resultCode, data);
                for (String id : ids) {
                    Log.d("Invite:", "onActivityResult: sent invitation " + id);
                }
            } else {
                Log.d("Invite:", "onActivityResult: Sending failed or it was canceled");
            }
        }
        if (requestCode == 1) {
            if (resultCode == 1) {
                // Focus the device selected in the devices list
                Long lastSelectedDeviceId = data.getLongExtra("deviceId", 0);
                Position position = positionsById.get(lastSelectedDeviceId);
                if (position != null) {
                    map.a(CameraUpdateFactory.a(new LatLng(position.getLatitude(), position.getLongitude()), 16));
                    markers.get(lastSelectedDeviceId).f();
                    selectedMarkerId = markers.get(lastSelectedDeviceId).b();
                }
            }
        }
        if (requestCode == 1 && resultCode == 1) {
            Long lastSelectedDeviceId = data.getLongExtra("deviceId", 0);
            Position position = positionsById.get(lastSelectedDeviceId);
            if (position != null) {
                map.a(CameraUpdateFactory.a(new LatLng(position.getLatitude(), position.getLongitude()), 16));
                markers.get(lastSelectedDeviceId).f();
                selectedMarkerId = markers.get(lastSelectedDeviceId).b();
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT_REQUEST:
                    onContactPicked(data);
                    break;
            }
        }
        if (requestCode == 6) {
            PowerManager powerManager = (PowerManager) m().getSystemService(Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations(m().getPackageName())) {
                whitelistItem.setVisible(false);
            } else {
                whitelistItem.setVisible(true);
            }
        }
    }

    @Override
    public void a(GoogleMap googleMap) {
        map = googleMap;
        final UiSettings uiSettings = map.b();
        // Set map default settings
        uiSettings.a(true);
        uiSettings.b(true);
        uiSettings.c(true);

        cameraPosition = map.a();
        if (ActivityCompat.b(m(), "android.permission.ACCESS_FINE_LOCATION") == 0 || ActivityCompat.b(m(), "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            map.b(true);
            uiSettings.d(true);
            uiSettings.e(true);
            uiSettings.f(true);
            uiSettings.g(true);
            map.a(true);
            uiSettings.h(true);


            map.a(new MarkerInfoWindowAdapter(v(), m()));

            loadMapData();

            // Register events
            map.a(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean a(Marker marker) {
                    selectedMarkerId = marker.b();
                    return false;
                }
            });
            map.a(new GoogleMap.f() {
                @Override
                public void a(LatLng latLng) {
                    selectedMarkerId = null;
                }
            });
            map.a(new GoogleMap.d() {
                @Override
                public void a(Marker marker) {
                    Device markerAsDevice = null;
                    Intent intent = new Intent(m(), DeviceSettingsActivity.class);
                    Bundle deviceBundle = new Bundle();

                    cameraPosition = map.a();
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
                                m().startActivity(intent);
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();

                        }
                    }
                }
            });
            map.a(new GoogleMap.e() {
                @Override
                public void a(Marker marker) {
                    Device markerAsDevice = null;
                    Intent intent = new Intent(m(), DeviceSettingsActivity.class);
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
                                m().startActivity(intent);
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

        JSONObject jsonObject = new JSONObject();

        StringBuilder timeAgo = new StringBuilder();
        final SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        // in milliseconds
        Date v = position.getDeviceTime();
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

            jsonObject.put("totalDistance", position.getAttributes().get("totalDistance").toString());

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
        Update update = objectMapper.readValue(data, Update.class);
        iconGenerator = new IconGenerator(m());
        markerOptions = new MarkerOptions();

        if (update != null && update.getPositions() != null) {
            if (positionBackup == null && positionsById != null) {
                positionBackup.putAll(positionsById);
            }

            for (Position position : update.getPositions()) {
                updateMarker(position);
            }
        }
        if (update != null && update.getDevices() != null) {
            try {
                for (Device device : update.getDevices()) {
                    if (device != null) {
                        devicesById.put(device.getId(), device);
                        long deviceId = device.getId();
                        deviceIds.add(Long.toString(deviceId));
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
        if (isFirstUpdate & introCount < 3) {
            showTutorial(m());
            preferences.edit().putInt("introCount", ++introCount).apply();
        }
        if (progressDialog.isShowing() && !isPaused) {
            progressDialog.dismiss();
        }
        isFirstUpdate = false;
    }

    @Override
    public void z() {
        isPaused = true;
        if (socket != null) {
            socket.a();
        }
        super.z();
    }

    @Override
    public void y() {
        super.y();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void x() {
        super.x();
    }

    @Override
    public void g() {
        isPaused = true;
        super.g();
    }

    @Override
    public void onClick(View view) {
        // Toggle satellite maps and normal maps
        if (view == satelliteToggle) {
            if (satelliteToggle.isChecked()) {
                map.a(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                map.a(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
        // Call location sharing
        if (view == shareDeviceButton) {
            AlertDialog.Builder sharingDialog = new AlertDialog.Builder(m())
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
            cameraPosition = map.a();
            intent = new Intent(m(), AddLocationActivity.class);
            intent.putExtra("currentLatLng", cameraPosition.a);
            intent.putExtra("currentZoom", cameraPosition.b);
            a(intent);
        }
        // Call show tutorial
        if (view == introButton) {
            showTutorial(m());
        }
    }

    private static final int PICK_CONTACT_REQUEST = 65500;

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
                contactLookup.close();
            }
        }
        catch ( NullPointerException e){
            e.printStackTrace();
        }

        return contactName;
    }

    private void pickContact(){
        startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT_REQUEST);
    }

    private void onContactPicked(Intent data) {
        TelephonyManager tm = (TelephonyManager) m().getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Uri uri = data.getData();
            Cursor cursor = m().getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            int phoneIndex =cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String phoneNo = cursor.getString(phoneIndex);
            phoneNo = phoneNo.replaceAll("\\s","");
            String name = cursor.getString(nameIndex);
            cursor.close();
            if (phoneNo.contains("+")) {
                phoneNo = phoneNo.substring(1);
            } else {
                //Add country code if not available
                String countryCode = tm.getNetworkCountryIso();
                if (countryCode.equals("in")) {
                    countryCode = "91";
                }
                phoneNo = countryCode + phoneNo;
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(m());
            alertDialog.setTitle("Confirm sharing");
            alertDialog.setMessage("Are you sure to share your selected device location with " + name + " (+" + phoneNo + ")?");
            final String phone = phoneNo;
            alertDialog.setPositiveButton("Continue",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Long ownDeviceId = null;
                            Set<Long> deviceIdSet = devicesById.keySet();
                            for (Long deviceId : deviceIdSet) {
                                if (devicesById.get(deviceId).getUniqueId().equals(userPhone)) {
                                    ownDeviceId = devicesById.get(deviceId).getId();
                                }
                            }
                            if (ownDeviceId != null) {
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
        return !mapFragment.t() && (mapFragment.m() != null) && !mapFragment.s() &&
                mapFragment.r() && (mapFragment.w() != null);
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
            if (isFragmentActive(mapFragment)) {
                progressDialog.setMessage("Processing, please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                try {
                    preferences = m().getApplicationContext().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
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
                String authString = "Basic ".concat(Base64.encodeToString((authKey + ":" + authKey).getBytes(), Base64.NO_WRAP));
                URL url = new URL(serverUrl + "/api" + "/share/");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.addRequestProperty("Authorization", authString);
                urlConnection.connect();
                JSONObject jsonOBject = new JSONObject();
                jsonOBject.put("deviceId", deviceId);
                jsonOBject.put("phone", phoneNumber);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonOBject.toString());
                wr.flush();
                wr.close();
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
            if (!isPaused) {
                progressDialog.dismiss();
                if ("204".equals(response)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m());
                    alertDialogBuilder.setTitle("Sharing Successful");
                    alertDialogBuilder.setMessage("Your request to allow location sharing is successful. You can remove this sharing anytime.");
                    alertDialogBuilder.setPositiveButton("OK", null);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setIcon(R.drawable.ic_info_green_24dp);
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                } else if ("400".equals(response)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m());
                    alertDialogBuilder.setTitle("Sharing Failed");
                    alertDialogBuilder.setMessage("Selected contact is not a registered Family360 user. Please invite the contact to install Family360 app first.");
                    alertDialogBuilder.setIcon(R.drawable.ic_error_black_24dp);
                    alertDialogBuilder.setCancelable(true);

                    alertDialogBuilder.setPositiveButton("INVITE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Create an invitation Intent
                            Intent intent = new AppInviteInvitation.IntentBuilder(a(R.string.invitation_title))
                                    .a(a(R.string.invitation_message))
                                    .a(Uri.parse(a(R.string.invitation_deep_link)))
                                    .b("Install Family360")
                                    .a();
                            startActivityForResult(intent, 0);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("CANCEL", null);
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();

                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m());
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
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(m())
                    .a(LocationServices.a)
                    .a(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void a(Bundle bundle) {

                        }

                        @Override
                        public void a(int i) {
                            apiClient.e();
                        }
                    })
                    .a(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void a(ConnectionResult connectionResult) {
                            Log.d("Location error", "Location error " + connectionResult.c());
                        }
                    }).b();
            apiClient.e();

            LocationRequest locationRequest = LocationRequest.a();
            locationRequest.a(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.a(30000L);
            locationRequest.b(5000L);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().a(locationRequest);
            builder.a(true);
            LocationSettingsRequest locationSettingsRequest = builder.a();
            LocationServices.d.a(apiClient, locationSettingsRequest).a(new ResultCallback<LocationSettingsResult>() {
                          @Override
                          public void a(LocationSettingsResult locationSettingsResult) {
                              final Status status = locationSettingsResult.a();
                              // 6: resolution required, ask the user to change the location settings
                              if (status.e() == 6) {
                                  try {
                                      status.a(m(), 5);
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
        if (progressDialog.isShowing() && !isPaused) {
            progressDialog.dismiss();
        }

        // Set screen dimensions
        Display display = activity.getWindowManager().getDefaultDisplay();

        // Set sampleTargetIcon
        Drawable img = ContextCompat.a(activity, R.drawable.ic_satview_icon_svg);
        final Rect sampleTarget = new Rect(0, 0, img.getIntrinsicWidth() * 2, img.getIntrinsicHeight() * 2);
        sampleTarget.offset(display.getWidth() / 2, display.getHeight() / 2);

        SpannableString secondLine = new SpannableString("It allows you to go back, sometimes");
        secondLine.setSpan(new StyleSpan(Typeface.ITALIC), secondLine.length() - 9, secondLine.length(), 0);
        final TapTargetSequence sequence = new TapTargetSequence(activity)
                .a(TapTarget.a(activity.findViewById(R.id.share_device_btn),
                        "Share",
                        "By clicking here, you can share your location with friends/family.\n" +
                                "Click on this button to know other features of the app")
                        // All options below are optional
                        .d(true)
                        .b(false)
                        .c(true)
                        .i(40)
                        .a(n().getDrawable(R.drawable.ic_menu_share))
                        .d(R.color.white)                        // Specify a color for the target circle
                        .a(1.0f)                                 // Specify a alpha for the target circle
                        .c(R.color.colorPrimaryAccent)
                        .a(true),
                TapTarget.a(activity.findViewById(R.id.places_btn),
                        "Places",
                        "This button allow you to add places of interest to create geofence around it. It will let you know when someone enters or exits this place.\n" +
                                "Click on this button to know other features of the app")
                        .b(true)
                        .a(true)
                        .i(40)
                        .d(R.color.white)
                        .a(1.0f)
                        .c(R.color.colorPrimaryAccent)
                        .c(true)
                        .h(2),
                TapTarget.a(activity.findViewById(R.id.fab),
                        "Track",
                        "Here you can see the list of people/vehicles sharing location with you")
                        .b(false)
                        .c(true)
                        .d(R.color.white)                        // Specify a color for the target circle
                        .a(1.0f)                                 // Specify a alpha for the target circle
                        .c(R.color.colorPrimaryAccent)
                        .a(true)
                        .h(3),
                TapTarget.a(activity.findViewById(R.id.intro),
                        "Enjoy " + a(R.string.app_name) + "!",
                        "This is the end of tutorial. You can launch this tutorial from this button anytime later.")
                        .c(true)
                        .b(true)
                        .a(true)
                        .i(40)
                        .d(R.color.white)                        // Specify a color for the target circle
                        .a(1.0f)                                 // Specify a alpha for the target circle
                        .c(R.color.colorPrimaryAccent)
                        .h(4))
                .a(new TapTargetSequence.Listener() {
                    @Override
                    public void a() {
                    }

                    @Override
                    public void a(TapTarget target, boolean clicked) {
                        Log.d("TapTargetView", "Clicked on " + target.a());
                    }

                    @Override
                    public void a(TapTarget lastTarget) {
                        // Sequence canceled before the last target
                        if (lastTarget.a() != 4) {
                            TapTargetView.a(
                                    activity,
                                    TapTarget.a(
                                            activity.findViewById(R.id.intro),
                                            "Uh oh!",
                                            "You canceled the tutorial. No problem you can launch it anytime by clicking on this icon. \n\nEnjoy using " + MapFragment.this.a(R.string.app_name)
                                    )
                                            .c(true)
                                            .b(true)
                                            .i(40)
                                            .a(true)
                                            .d(R.color.white)
                                            .a(.75F)
                                            .c(R.color.colorPrimaryAccent)
                                            .d(false),
                                    new TapTargetView.Listener() {
                                        @Override
                                        public void a(TapTargetView tapTargetView) {
                                            super.a(tapTargetView);
                                        }
                                    }
                            );
                        }
                    }
                });

        SpannableString spannableString = new SpannableString("This is the introduction wizard for the features " + a(R.string.app_name) + " offers. Click on the highlighted circle to know more.");
        TapTargetView.a(activity,
                TapTarget.a(
                        activity.findViewById(R.id.fab),
                        "Welcome to " + a(R.string.app_name),
                        spannableString
                )
                        .c(true)
                        .b(true)
                        .d(R.color.white)
                        .c(R.color.colorPrimaryAccent)
                        .g(R.dimen.title_text_size)
                        .d(false), new TapTargetView.Listener() {
                    @Override
                    public void a(TapTargetView tapTargetView) {
                        super.a(tapTargetView);

                        // Start tutorial
                        sequence.a();
                    }

                    @Override
                    public void b(TapTargetView tapTargetView) {
                        super.b(tapTargetView);
                    }

                    @Override
                    public void a(TapTargetView tapTargetView, boolean userInitiated) {
                        Log.d("TapTargetViewSample", "You dismissed me :(");
                    }
                }
        );
    }

    private void updateMarker(Position position) {
        long deviceId = position.getDeviceId();
        if (devicesById.containsKey(deviceId)) {
            LatLng target = new LatLng(position.getLatitude(), position.getLongitude());


            Marker marker = markers.get(deviceId);
            Circle circle = accuracyCircles.get(deviceId);

            //Null means its new position so we add circle
            if (marker == null) {
                circle = map.a(new CircleOptions()
                        .a(target)
                        .a(position.getAccuracy())
                        .a(0.0f)
                        .a(Color.BLUE)
                        .b(Color.parseColor("#0D0084d3")));
                accuracyCircles.put(deviceId, circle);
            } else {
                circle.a(target);
                circle.a(position.getAccuracy());
            }
            String status = devicesById.get(deviceId).getStatus();

            positionsById.put(deviceId, position);
            String iconType = "default";
            try {
                iconType = devicesById.get(deviceId).getCategory();
                if (iconType == null) {
                    iconType = "default";
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            // See if particular contact present and replace NA
            String contactName = lookupContactName("+" + devicesById.get((deviceId)).getUniqueId(), m(), devicesById.get((deviceId)).getName());

            if (isFragmentActive(mapFragment)) {
                LayoutInflater inflater = (LayoutInflater) m().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.custom_marker_layout, null);
                StrokedTextView markerTitle = (StrokedTextView) v.findViewById(R.id.text_device_name);
                TextView markerInitials = (TextView) v.findViewById(R.id.text_initials);
                ImageView imgView = (ImageView) v.findViewById(R.id.img_marker);

                markerTitle.setText(contactName);
                markerInitials.setText(contactName.substring(0, 2).toUpperCase());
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
                        markers.get(deviceId).a(BitmapDescriptorFactory.a(R.drawable.image_marker));
                        break;
                    case "watch":
                        imgView.setImageResource(R.drawable.image_marker);
                        break;
                    default:
                        imgView.setImageResource(R.drawable.ic_map_marker_green);
                        break;
                }

                int statusColor = 0;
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

                if (iconType.equals("car")) {
                    imgView.setImageResource(R.drawable.ic_car);
                    imgView.setColorFilter(statusColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                    imgView.setRotation((float) positionsById.get(deviceId).getCourse());
                }

                iconGenerator.a((Drawable) null);
                iconGenerator.a(v);
                markerOptions.a(BitmapDescriptorFactory.a(iconGenerator.a(contactName)))
                        .a(target)
                        .a(iconGenerator.b(), iconGenerator.c());
                markerOptions.a(target);
                if (marker != null) {
                    if (marker.b().equals(selectedMarkerId)) {
                        marker.a();
                        Marker newMarker = map.a(markerOptions
                                .a(contactName)
                                .b(buildPositionJson(position, devicesById.get(deviceId))));
                        markers.put(deviceId, newMarker);
                        map.a(CameraUpdateFactory.a(new LatLng(newMarker.c().a, newMarker.c().b), map.a().b));
                        selectedMarkerId = newMarker.b();
                        newMarker.g();
                        newMarker.f();
                    } else {
                        marker.a();
                        Marker newMarker = map.a(markerOptions
                                .a(contactName)
                                .b(buildPositionJson(position, devicesById.get(deviceId))));
                        markers.put(deviceId, newMarker);
                    }
                } else {
                    Marker newMarker = map.a(markerOptions
                            .a(contactName)
                            .b(buildPositionJson(position, devicesById.get(deviceId))));
                    markers.put(deviceId, newMarker);
                }


            }
        }
        // Show user devices when markers are loaded
        if (userDevices != null && userDevices.size() > 0 && isFirstUpdate) {
            if (positionsById != null) {
                try {
                    Long userDeviceId = userDevices.get(userPhone).getId();
                    Double latitude = positionsById.get((userDeviceId)).getLatitude();
                    Double longitude = positionsById.get((userDeviceId)).getLongitude();
                    if (latitude != null && longitude != null) {
                        map.a(CameraUpdateFactory.a(new LatLng(latitude, longitude), 15));
                        markers.get(userDevices.get(userPhone).getId()).f();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

// Stand-in for Google Play services maps (GoogleMap): keeps markers, circles, camera and listeners; its view draws and takes taps.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int nextMarkerId;
    CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    int mapType = MAP_TYPE_NORMAL;
    boolean myLocationEnabled;
    boolean buildingsEnabled = true;
    MapCanvasView view;

    InfoWindowAdapter infoWindowAdapter;
    View infoWindow;
    boolean infoWindowFramed;
    OnMarkerClickListener onMarkerClickListener;
    OnMapClickListener onMapClickListener;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    OnCameraMoveListener onCameraMoveListener;
    OnCameraIdleListener onCameraIdleListener;

    final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.invalidate();
            }
        }
    };

    // Runs after each change of a marker: renews the shown info window and redraws
    final Runnable changed = new Runnable() {
        @Override
        public void run() {
            Marker shown = shownMarker();
            infoWindow = null;
            // With no adapter, or with both adapter calls giving null, no window is shown here;
            // the library then draws its default window with the marker's title and snippet.
            if (shown != null && infoWindowAdapter != null) {
                infoWindow = infoWindowAdapter.getInfoWindow(shown);
                infoWindowFramed = infoWindow == null;
                if (infoWindow == null) {
                    infoWindow = infoWindowAdapter.getInfoContents(shown);
                }
            }
            redraw.run();
        }
    };

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, markers, changed);
        changed.run();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, redraw);
        circles.add(circle);
        redraw.run();
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        camera = CameraPosition.fromLatLngZoom(update.target, update.zoom);
        redraw.run();
        // As on a device, the move and idle listeners hear of it after this call returns
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraMoved();
                cameraIdle();
            }
        });
    }

    void cameraMoved() {
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    void cameraIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    Marker shownMarker() {
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) {
                return marker;
            }
        }
        return null;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw.run();
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored and never drawn here; the library shows the location dot and throws
        // SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        // Stored only; nothing here draws buildings, unlike the library.
        buildingsEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }
}

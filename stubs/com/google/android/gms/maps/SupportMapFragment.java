// Stand-in for Google Play services maps (SupportMapFragment): a support Fragment whose view shows its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapCanvasView(inflater.getContext(), map);
        deliverMap();
        return map.view;
    }

    /**
     * Any thread is accepted here, while Play services throws IllegalStateException off the main
     * thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliverMap();
    }

    // Answers the waiting callbacks on the main thread, once the map's view exists
    private void deliverMap() {
        if (map.view == null || pending.isEmpty()) {
            return;
        }
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}

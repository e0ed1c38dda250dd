// Stand-in for Google Play services maps (the map's view): draws circles, markers and the shown info window; taps, long presses and drags reach the listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

class MapCanvasView extends View {

    private static final float METRES_PER_DEGREE = 111320f;

    private final GoogleMap map;
    private final RectF infoWindowBounds = new RectF();
    private float downX, downY, lastX, lastY;
    private boolean dragging, longPressed;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            Marker shown = map.shownMarker();
            if (shown != null && layoutInfoWindow(shown) && infoWindowBounds.contains(downX, downY)
                    && map.onInfoWindowLongClickListener != null) {
                map.onInfoWindowLongClickListener.onInfoWindowLongClick(shown);
            }
        }
    };

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    // Simple projection: the camera target at the centre, 256 dp per 360 degrees at zoom 0
    private float pixelsPerDegree() {
        // Latitude is scaled like longitude here, unlike the library's Mercator projection, so
        // points far from the equator sit away from where the library puts them.
        return 256f * getResources().getDisplayMetrics().density * (float) Math.pow(2, map.camera.zoom) / 360f;
    }

    private float screenX(LatLng point) {
        return getWidth() / 2f + (float) (point.longitude - map.camera.target.longitude) * pixelsPerDegree();
    }

    private float screenY(LatLng point) {
        return getHeight() / 2f - (float) (point.latitude - map.camera.target.latitude) * pixelsPerDegree();
    }

    private LatLng fromScreen(float x, float y) {
        return new LatLng(map.camera.target.latitude - (y - getHeight() / 2f) / pixelsPerDegree(),
                map.camera.target.longitude + (x - getWidth() / 2f) / pixelsPerDegree());
    }

    private RectF markerBounds(Canvas canvas, Marker marker) {
        return marker.draw(canvas, getContext(), screenX(marker.getPosition()), screenY(marker.getPosition()));
    }

    // Lays out the shown marker's info window above its icon; false when there is none
    private boolean layoutInfoWindow(Marker shown) {
        View info = map.infoWindow;
        if (info == null) {
            return false;
        }
        info.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        info.layout(0, 0, info.getMeasuredWidth(), info.getMeasuredHeight());
        float pad = map.infoWindowFramed ? 8 * getResources().getDisplayMetrics().density : 0;
        RectF icon = markerBounds(null, shown);
        float width = info.getMeasuredWidth() + 2 * pad;
        float height = info.getMeasuredHeight() + 2 * pad;
        infoWindowBounds.set(icon.centerX() - width / 2, icon.top - height, icon.centerX() + width / 2, icon.top);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No tiles are drawn: the map type only picks a flat background, where the library draws
        // road or satellite imagery.
        canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(58, 77, 46) : Color.rgb(242, 239, 233));
        for (Circle circle : map.circles) {
            circle.draw(canvas, screenX(circle.getCenter()), screenY(circle.getCenter()),
                    pixelsPerDegree() / METRES_PER_DEGREE);
        }
        for (Marker marker : map.markers) {
            markerBounds(canvas, marker);
        }
        Marker shown = map.shownMarker();
        if (shown != null && layoutInfoWindow(shown)) {
            float pad = 0;
            if (map.infoWindowFramed) {
                pad = 8 * getResources().getDisplayMetrics().density;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(infoWindowBounds, pad, pad, paint);
            }
            canvas.save();
            canvas.translate(infoWindowBounds.left + pad, infoWindowBounds.top + pad);
            map.infoWindow.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                longPressed = false;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            // Only one-finger drags move the camera here; the library also zooms, tilts and
            // rotates by gesture.
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !longPressed && map.uiSettings.scrollGesturesEnabled
                        && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    removeCallbacks(longPress);
                }
                if (dragging) {
                    // Dragging the map moves the camera with the finger
                    map.camera = CameraPosition.fromLatLngZoom(
                            fromScreen(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY)), map.camera.zoom);
                    invalidate();
                    map.cameraMoved();
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (dragging) {
                    map.cameraIdle();
                } else if (!longPressed) {
                    tap(x, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (dragging) {
                    map.cameraIdle();
                }
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        Marker shown = map.shownMarker();
        if (shown != null && layoutInfoWindow(shown) && infoWindowBounds.contains(x, y)) {
            if (map.onInfoWindowClickListener != null) {
                map.onInfoWindowClickListener.onInfoWindowClick(shown);
            }
            return;
        }
        List<Marker> markers = new ArrayList<>(map.markers);
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (markerBounds(null, marker).contains(x, y)) {
                if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker)) {
                    // The default: show the marker's info window and bring the camera to it
                    marker.showInfoWindow();
                    map.moveCamera(new CameraUpdate(marker.getPosition(), map.camera.zoom));
                }
                return;
            }
        }
        if (shown != null) {
            shown.hideInfoWindow();
        }
        if (map.onMapClickListener != null) {
            map.onMapClickListener.onMapClick(fromScreen(x, y));
        }
    }
}

// Stand-in for Google Play services maps (Marker): a marker kept by the map, with its icon and info-window state.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

public final class Marker {

    private final String id;
    private final List<Marker> mapMarkers;
    private final Runnable changed;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private boolean infoWindowShown;

    /** Made by the stand-in GoogleMap: joins the map's list; changed runs after each change. */
    public Marker(String id, MarkerOptions options, List<Marker> mapMarkers, Runnable changed) {
        this.id = id;
        this.mapMarkers = mapMarkers;
        this.changed = changed;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        mapMarkers.add(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed.run();
    }

    public void remove() {
        mapMarkers.remove(this);
        infoWindowShown = false;
        changed.run();
    }

    public void showInfoWindow() {
        for (Marker marker : mapMarkers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = mapMarkers.contains(this);
        changed.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Draws the icon anchored at (x, y) for the stand-in map's view (canvas null: only measures); answers where it lies. */
    public RectF draw(Canvas canvas, Context context, float x, float y) {
        // With no icon this stub draws a plain red circle resting on the anchor point, where Play
        // services shows its default red pin.
        if (icon == null) {
            float r = 12 * context.getResources().getDisplayMetrics().density;
            if (canvas != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y - r, r, paint);
            }
            return new RectF(x - r, y - 2 * r, x + r, y);
        }
        Drawable drawable = icon.toDrawable(context);
        float left = x - anchorU * drawable.getIntrinsicWidth();
        float top = y - anchorV * drawable.getIntrinsicHeight();
        if (canvas != null) {
            canvas.save();
            canvas.translate(left, top);
            drawable.draw(canvas);
            canvas.restore();
        }
        return new RectF(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
    }
}

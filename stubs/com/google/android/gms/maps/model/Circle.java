// Stand-in for Google Play services maps (Circle): a circle kept by the map, centre and radius in metres.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

public final class Circle {

    private final List<Circle> mapCircles;
    private final Runnable changed;
    private LatLng center;
    private double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    /** Made by the stand-in GoogleMap; changed runs after each change. */
    public Circle(CircleOptions options, List<Circle> mapCircles, Runnable changed) {
        this.mapCircles = mapCircles;
        this.changed = changed;
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        changed.run();
    }

    public void setRadius(double radius) {
        this.radius = radius;
        changed.run();
    }

    public void remove() {
        mapCircles.remove(this);
        changed.run();
    }

    /** Draws the circle centred at (x, y) for the stand-in map's view. */
    public void draw(Canvas canvas, float x, float y, float pixelsPerMetre) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = (float) (radius * pixelsPerMetre);
        paint.setColor(fillColor);
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawCircle(x, y, r, paint);
    }
}

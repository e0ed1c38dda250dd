// Stand-in for TapTargetView's TapTarget: a view to highlight with its title, description and look.
package com.getkeepsafe.taptargetview;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Keeps fewer options than the library's TapTarget, with no text colours, typefaces or dim colour.
 * The options kept start at the library's defaults.
 */
public class TapTarget {

    final View view;
    final CharSequence title;
    final CharSequence description;

    int id = -1;
    Drawable icon;
    int targetRadius = 44;
    float outerCircleAlpha = 0.96f;
    int outerCircleColorRes;
    int targetCircleColorRes;
    int titleTextDimen;
    boolean drawShadow;
    boolean cancelable = true;
    boolean tintTarget = true;
    boolean transparentTarget;

    protected TapTarget(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, title, description);
    }

    public TapTarget id(int id) {
        this.id = id;
        return this;
    }

    public int id() {
        return id;
    }

    public TapTarget icon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public TapTarget targetRadius(int targetRadius) {
        this.targetRadius = targetRadius;
        return this;
    }

    public TapTarget outerCircleColor(int colorRes) {
        this.outerCircleColorRes = colorRes;
        return this;
    }

    public TapTarget outerCircleAlpha(float alpha) {
        this.outerCircleAlpha = alpha;
        return this;
    }

    public TapTarget targetCircleColor(int colorRes) {
        this.targetCircleColorRes = colorRes;
        return this;
    }

    public TapTarget titleTextDimen(int dimenRes) {
        this.titleTextDimen = dimenRes;
        return this;
    }

    public TapTarget drawShadow(boolean draw) {
        this.drawShadow = draw;
        return this;
    }

    public TapTarget cancelable(boolean status) {
        this.cancelable = status;
        return this;
    }

    public TapTarget tintTarget(boolean tint) {
        this.tintTarget = tint;
        return this;
    }

    public TapTarget transparentTarget(boolean transparent) {
        this.transparentTarget = transparent;
        return this;
    }
}

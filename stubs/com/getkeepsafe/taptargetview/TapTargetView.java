// Stand-in for TapTargetView: an overlay added to the activity's decor view that circles the target and shows its title and description; taps call the Listener.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class TapTargetView extends View {

    private final ViewGroup parent;
    private final TapTarget target;
    private final Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private long downTime;
    private boolean dismissed;

    public TapTargetView(Context context, ViewGroup parent, TapTarget target, Listener listener) {
        super(context);
        this.parent = parent;
        this.target = target;
        this.listener = listener != null ? listener : new Listener();
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView view = new TapTargetView(activity, decor, target, listener);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void dismiss(boolean tappedTarget) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // Removes the view at once, where the library first plays a dismiss animation.
        parent.removeView(this);
        listener.onTargetDismissed(this, tappedTarget);
    }

    // Target centre in this view's coordinates: {x, y}
    private float[] targetCenter() {
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationInWindow(own);
        if (target.view == null) {
            return new float[]{getWidth() / 2f, getHeight() / 2f};
        }
        target.view.getLocationInWindow(at);
        return new float[]{at[0] - own[0] + target.view.getWidth() / 2f, at[1] - own[1] + target.view.getHeight() / 2f};
    }

    private int color(int res, int fallback) {
        return res != 0 ? ContextCompat.getColor(getContext(), res) : fallback;
    }

    /**
     * Draws everything in one pass with no animation and never reads drawShadow. The library
     * animates its circles in and can draw a shadow.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float[] c = targetCenter();
        float radius = target.targetRadius * density;
        int outer = color(target.outerCircleColorRes, Color.DKGRAY);
        paint.setColor(outer);
        paint.setAlpha((int) (target.outerCircleAlpha * 255));
        // The dim covers all but the target circle, so a transparent target shows the view beneath.
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dim.addCircle(c[0], c[1], radius, Path.Direction.CW);
        canvas.drawPath(dim, paint);
        if (!target.transparentTarget) {
            paint.setColor(color(target.targetCircleColorRes, Color.WHITE));
            canvas.drawCircle(c[0], c[1], radius, paint);
        }
        if (target.icon != null) {
            int half = Math.min(target.icon.getIntrinsicWidth(), (int) radius) / 2;
            target.icon.setBounds((int) c[0] - half, (int) c[1] - half, (int) c[0] + half, (int) c[1] + half);
            if (target.tintTarget) {
                target.icon.setColorFilter(outer, PorterDuff.Mode.SRC_ATOP);
            }
            target.icon.draw(canvas);
        }
        int margin = (int) (24 * density);
        int width = Math.max(getWidth() - 2 * margin, 1);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(target.titleTextDimen != 0
                ? getResources().getDimension(target.titleTextDimen) : 20 * getResources().getDisplayMetrics().scaledDensity);
        StaticLayout title = new StaticLayout(target.title, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        TextPaint descPaint = new TextPaint(textPaint);
        descPaint.setFakeBoldText(false);
        descPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        StaticLayout description = new StaticLayout(target.description != null ? target.description : "", descPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        int textHeight = title.getHeight() + margin / 2 + description.getHeight();
        // Text goes below the target when the target is in the top half, above it otherwise.
        float top = c[1] < getHeight() / 2f ? c[1] + radius + margin : c[1] - radius - margin - textHeight;
        canvas.save();
        canvas.translate(margin, Math.max(top, 0));
        title.draw(canvas);
        canvas.translate(0, title.getHeight() + margin / 2);
        description.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float[] c = targetCenter();
            float dx = event.getX() - c[0];
            float dy = event.getY() - c[1];
            float radius = target.targetRadius * density;
            if (dx * dx + dy * dy <= radius * radius) {
                if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                    listener.onTargetLongClick(this);
                } else {
                    listener.onTargetClick(this);
                }
            } else if (target.cancelable) {
                listener.onTargetCancel(this);
            }
        }
        return true;
    }

    public static class Listener {

        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }

        public void onTargetLongClick(TapTargetView view) {
            onTargetClick(view);
        }

        public void onTargetCancel(TapTargetView view) {
            view.dismiss(false);
        }

        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
        }
    }
}

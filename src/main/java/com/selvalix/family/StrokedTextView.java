package com.selvalix.family;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * A TextView that draws a black outline around its text, so labels stay readable on the map.
 */
public class StrokedTextView extends AppCompatTextView {

    private final float strokeWidth;
    private boolean drawingOutline;

    public StrokedTextView(Context context) {
        this(context, null);
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three density-independent pixels in screen pixels, e.g. 6 px at density 2.0.
        strokeWidth = 3 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void invalidate() {
        // The colour swaps in onDraw must not schedule another draw.
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // First pass strokes the text in the outline colour, second pass fills it as usual.
        drawingOutline = true;
        // Saved before setTextColor(BLACK) replaces it, so the fill pass gets the original
        // colours, state colours included.
        ColorStateList textColors = getTextColors();
        TextPaint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        // Round joins keep the outline from spiking at sharp glyph corners.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        setTextColor(Color.BLACK);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        // Back to FILL with width 0, leaving the paint as the base class expects for later
        // measuring and drawing.
        paint.setStrokeWidth(0);
        setTextColor(textColors);
        super.onDraw(canvas);
        drawingOutline = false;
    }
}

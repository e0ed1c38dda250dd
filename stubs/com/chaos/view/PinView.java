// Stand-in for PinView (com.chaos.view): a support AppCompatEditText for the one-time code, inflatable from layouts.
package com.chaos.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * A plain edit text here, without the library's per-digit boxes.
 */
public class PinView extends AppCompatEditText {

    public PinView(Context context) {
        super(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for the AutoResizeTextView library, which no registry serves: a TextView whose
// setMinTextSize hands on to TextView's own uniform auto-size.
package com.lb.auto_fit_textview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The text shrinks from its own size down to minTextSize pixels to fit the view. */
    public void setMinTextSize(float minTextSize) {
        setAutoSizeTextTypeUniformWithConfiguration((int) minTextSize,
                (int) Math.max(getTextSize(), minTextSize + 1), 1, TypedValue.COMPLEX_UNIT_PX);
    }
}

/*
 * A Button that gives itself a default text size from the common_font_size_d dimension unless its
 * XML sets textSize. The constructor looks through the attribute names to detect that.
 */
package com.telteria.exam.common.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.telteria.exam.R;

class CustomBtn extends Button {

    private boolean hasCustomTextSize;

    public CustomBtn(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attrs is null when the button is built in code, and then the default size is always
        // applied.
        if (null != attrs) {
            int count = attrs.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String attrName = attrs.getAttributeName(i);

                if (TextUtils.isEmpty(attrName)) {
                    continue;
                }

                if (attrName.equals("textSize")) {
                    hasCustomTextSize = true;
                }
            }
        }

        applyDefaultTextSize();
    }

    private void applyDefaultTextSize() {
        if (!hasCustomTextSize) {
            // getDimension already returns pixels, so COMPLEX_UNIT_PX applies the value without
            // scaling it again.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size_d));
        }
    }

}

/*
 * Converts dp to whole pixels for the context's display, rounding to the nearest: at density 2.0,
 * 24dp gives 48px.
 */
package com.weldeno.animation;

import android.content.Context;
import android.util.TypedValue;

class DisplayUtils {
    static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        ));
    }
}

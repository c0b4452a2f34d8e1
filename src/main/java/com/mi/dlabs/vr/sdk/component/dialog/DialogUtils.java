/*
 * Converts density-independent pixels to physical pixels with the display density, rounded to
 * nearest: 10 dp at density 1.5 gives 15.
 */
package com.mi.dlabs.vr.sdk.component.dialog;

import android.content.Context;
import android.util.DisplayMetrics;

public class DialogUtils {
    public static int dip2px(Context context, float dpValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scale = metrics.density;
        return (int)(dpValue * scale + 0.5F);
    }
}

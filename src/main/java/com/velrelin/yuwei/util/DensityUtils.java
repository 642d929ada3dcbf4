/*
 * Converts dp to whole pixels by scaling with screen density and rounding half up: 10.3 dp at
 * density 1.5 gives 15.
 */
package com.velrelin.yuwei.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DensityUtils {

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}

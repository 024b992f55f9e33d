/*
 * Measures text with a plain Paint at sp sizes, so a page config can line up its own views with
 * the SDK's phone-number line.
 */
package com.brivatia.auth.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * Size helpers for placing views beside the auth page's phone number.
 */
public class DisplayUtils {
    /**
     * The masked number the auth page shows, used to measure its width.
     */
    private static final String MASKED_NUMBER = "188****8888";

    public static int getPhoneWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Width in px of the masked phone number at a text size of numSizeDp.
     */
    public static float numW(Context context, int numSizeDp) {
        return textPaint(context, numSizeDp).measureText(MASKED_NUMBER);
    }

    public static int dp2px(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Top padding in px that puts a text of switchSizeDp on the same baseline as the number of
     * numSizeDp when both views start at the same top.
     */
    public static float paddingTop(Context context, int numSizeDp, String switchText, int switchSizeDp) {
        // Ascent is negative and grows with size, so a switch text smaller than the number gets a
        // positive pad.
        return textPaint(context, switchSizeDp).ascent() - textPaint(context, numSizeDp).ascent();
    }

    private static Paint textPaint(Context context, int sizeSp) {
        Paint paint = new Paint();
        // Sizes are converted as sp, so they follow the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                context.getResources().getDisplayMetrics()));
        return paint;
    }
}

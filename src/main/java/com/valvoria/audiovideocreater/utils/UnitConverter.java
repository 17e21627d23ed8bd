/*
 * Converts between dp, sp and pixels using the application's display metrics, fetched through
 * BaseUtils on every call, so BaseUtils.init must have run first. Float overloads return the exact
 * product or quotient, while int overloads add 0.5 before the cast to round.
 */
package com.valvoria.audiovideocreater.utils;

import android.util.DisplayMetrics;

public class UnitConverter {

    public static DisplayMetrics getDisplayMetrics() {
        return BaseUtils.getContext().getResources().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        DisplayMetrics metrics = getDisplayMetrics();
        return dp * metrics.density;
    }

    public static int dpToPx(int dp) {
        DisplayMetrics metrics = getDisplayMetrics();
        // Example: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, cast to 26. This rounds
        // correctly only for non-negative values, because the cast truncates toward zero.
        return (int) ((dp * metrics.density) + 0.5f);
    }

    public static float pxToDp(float px) {
        DisplayMetrics metrics = getDisplayMetrics();
        return px / metrics.density;
    }

    public static int pxToDp(int px) {
        DisplayMetrics metrics = getDisplayMetrics();
        return (int) ((px / metrics.density) + 0.5f);
    }

    public static float spToPx(float sp) {
        DisplayMetrics metrics = getDisplayMetrics();
        // scaledDensity includes the user's font scale, so sp results change with the system text
        // size setting.
        return sp * metrics.scaledDensity;
    }

    public static int spToPx(int sp) {
        DisplayMetrics metrics = getDisplayMetrics();
        return (int) ((sp * metrics.scaledDensity) + 0.5f);
    }

    public static float pxToSp(float px) {
        DisplayMetrics metrics = getDisplayMetrics();
        return px / metrics.scaledDensity;
    }

    public static int pxToSp(int px) {
        DisplayMetrics metrics = getDisplayMetrics();
        return (int) ((px / metrics.scaledDensity) + 0.5f);
    }
}

/*
 * Looks up theme colours and resource ids, and derives a readable text colour and a dimmed colour
 * from given colours. Each lookup obtains a TypedArray for a single attribute, reads index 0 and
 * recycles the array before returning.
 */
package com.TalmeMex.goodapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Theme colour lookups for the player controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Resource id the context's theme gives attr, 0 when unset. */
    public static int getAttributeResourceId(Context context, int attr) {
        // A one-element array, so index 0 holds attr's value in the context's current theme.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The colorPrimary of style themeRes, opaque black when unset. */
    public static int getThemeColor(Context context, int themeRes) {
        // Reads colorPrimary from the given style resource, not from the context's current theme.
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** White on dark colours, 0xDE000000 on light ones. */
    public static int getContrastColor(int color) {
        // Luminance runs from 0 to 1: pure red's 0.2126 is below 0.5 and gets white, while
        // yellow's 0.9278 gets the dark colour.
        return ColorUtils.calculateLuminance(color) < 0.5 ? Color.WHITE : 0xDE000000;
    }

    /** accentColor blended halfway toward baseColor. */
    public static int getDimmedColor(int baseColor, int accentColor) {
        // blendARGB's ratio is the share of its second argument, so 0.5 averages each channel,
        // e.g. blue and white give a blue halfway to white.
        return ColorUtils.blendARGB(accentColor, baseColor, 0.5f);
    }

    /** Colour value of attr in the context's theme, 0 when unset. */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // Unlike getThemeColor, an unset attribute gives 0, not opaque black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}

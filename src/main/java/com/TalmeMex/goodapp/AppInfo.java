/*
 * Resolves the app's display name: a positive label resource id is looked up with getString,
 * otherwise the package manager supplies the label, and a null label becomes an empty string.
 */
package com.TalmeMex.goodapp;

import android.content.Context;

/**
 * The application name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** String resource id of the application label, 0 when none. */
    public static int getAppNameIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** getString(index) when index > 0, else the package manager's application label. */
    public static String getAppName(Context context, int index) {
        if (index > 0)
            return context.getString(index);
        CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        return label != null ? label.toString() : "";
    }
}

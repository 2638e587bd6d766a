// Stand-in for an ad service: shows no ads, leaves the banner container empty, and resume() does nothing.
package com.TalmeMex.goodapp;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Shows no ad; container (may be null) stays empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** No effect. */
    public static void resume() {
    }
}

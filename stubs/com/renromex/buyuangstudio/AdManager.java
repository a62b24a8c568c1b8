package com.renromex.buyuangstudio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad, so the ad
 * space stays hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** There is no ad to reload when the screen comes back. */
    public static void onRestart() {
    }
}

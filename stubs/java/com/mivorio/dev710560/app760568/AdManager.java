package com.mivorio.dev710560.app760568;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad, and the banner
 * container stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * The banner would go into container.
     */
    public static void setupBanner(Activity activity, LinearLayout container) {
    }

    /**
     * A new ad session would start here.
     */
    public static void refresh() {
    }

    /**
     * An interstitial has finished, shown or not.
     */
    public static void onInterstitialFinished() {
    }
}

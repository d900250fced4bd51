package com.belvovik.mobileads;

import android.app.Activity;

/**
 * Stand-in for the ad library's interstitial. There is no ad network here: loading fails and
 * there is nothing to show.
 */
public class BelvovikInterstitial {
    /** The error code reported when no ad could be had. */
    public static final int ERROR_NO_FILL = 3;

    private BelvovikView.AdListener adListener;

    public BelvovikInterstitial(String zoneId, Activity activity) {
    }

    public void setAdListener(BelvovikView.AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_NO_FILL);
        }
    }

    public void showAd() {
    }
}

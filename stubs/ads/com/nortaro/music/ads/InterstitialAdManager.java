package com.nortaro.music.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the interstitial ad service: no ad network is reached. showAd logs that an
 * interstitial ad shows and reports it shown.
 */
public class InterstitialAdManager {
    public InterstitialAdManager(Activity activity) {
    }

    public boolean showAd() {
        Log.i("Ads", "interstitial ad shown");
        return true;
    }
}

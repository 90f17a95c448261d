package com.nortaro.music.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the banner ad service: no ad network is reached. showAd logs that a banner
 * ad shows and reports it shown.
 */
public class BannerAdManager {
    public BannerAdManager(Activity activity) {
    }

    public boolean showAd() {
        Log.i("Ads", "banner ad shown");
        return true;
    }
}

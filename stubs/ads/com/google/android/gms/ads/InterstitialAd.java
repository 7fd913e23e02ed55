// Stand-in for the ad service's interstitial (replaces the ad library): it never has an ad loaded,
// so isLoaded() is always false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Fixed false; the SDK's turns true after a load.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

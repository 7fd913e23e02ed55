// Stand-in for the ad service's listener (replaces the ad library). The stand-in service never has
// an ad loaded, so it never calls these.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}

// Stand-in for the ad service's request (replaces the ad library); the stand-in service never has
// an ad loaded, whatever is requested.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

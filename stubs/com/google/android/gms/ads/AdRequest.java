// Stand-in for Google Mobile Ads' (AdMob's) AdRequest, which can't be had here.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

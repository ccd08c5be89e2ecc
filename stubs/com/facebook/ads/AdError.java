// Stand-in for Facebook Audience Network's AdError: why an ad did not load. The stand-ins
// never fill, so the only error they give is NO_FILL.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}

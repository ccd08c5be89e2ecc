// Stand-in for Facebook Audience Network's Ad (com.facebook.ads), which can't be had here:
// the ad that a listener is told about.
package com.facebook.ads;

public interface Ad {
}

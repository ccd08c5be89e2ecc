// Stand-in for Google Mobile Ads' (AdMob's) banner AdView, which can't be had here: a plain view
// that layouts inflate, where the banner would be. No ad is fetched into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}

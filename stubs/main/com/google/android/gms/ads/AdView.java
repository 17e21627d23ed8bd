// Replacement for play-services-ads' AdView: an empty banner view (inflatable from XML) that never
// loads an ad, so its listener's onAdLoaded is never called and the banner keeps the visibility
// its layout gives it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Does nothing: no ad is ever requested or loaded. */
    public void loadAd(AdRequest adRequest) {
    }

    /** Kept only; it is never called, since no ad ever loads. */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}

// Replacement for play-services-ads' AdListener: the ad event callbacks the app overrides, all
// empty by default. The stand-in ads never call them, since no ad is ever loaded or shown.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}

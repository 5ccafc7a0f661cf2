// Stand-in for the Google Mobile Ads SDK: the ad event callbacks. The stand-in serves no ad, so of these only
// onAdFailedToLoad is ever called (by AdLoader.loadAd).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}

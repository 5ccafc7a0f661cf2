/*
 * Receives a loaded native ad and shows it in the export ad placeholder, storing it as the
 * activity's single held nativeAd.
 */
package app.preview;

import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;

import com.google.android.gms.ads.nativead.NativeAd;

public class ExportAdLoadCallback implements NativeAd.OnNativeAdLoadedListener {
    public final AddProjectActivity activity;

    @Override
    public void onNativeAdLoaded(NativeAd ad) {
        // An ad that arrives while the activity is finishing or being recreated is destroyed
        // instead of attached.
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
            ad.destroy();
            return;
        }
        // Any ad already held is destroyed before it is replaced, so at most one ad is kept alive.
        if (null != activity.nativeAd) {
            activity.nativeAd.destroy();
            activity.nativeAd = null;
        }
        activity.nativeAd = ad;
        activity.populateNativeAd(ad, activity.nativeAdView);
        activity.clearAdViews();
        activity.adPlaceholder.addView(activity.nativeAdView);
    }

    public ExportAdLoadCallback(AddProjectActivity activity) {
        this.activity = activity;
    }
}

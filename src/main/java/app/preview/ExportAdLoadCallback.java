package app.preview;

import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;

import n2.b_2;

public class ExportAdLoadCallback implements b_2.c_2 {
    public final AddProjectActivity activity;

    @Override
    public void a(b_2 ad) {
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
            ad.a();;
            return;
        }
        if (null != activity.nativeAd) {
            activity.nativeAd.a();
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

/*
 * Sends the feature ad slot's lifecycle events to the Umeng analytics agent, tagging each event
 * with the feature placement. Load, open, click and impression events put it under pos. Load
 * failures put it under reason and leave out the LoadAdError details.
 */
package app.preview;

import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;
import com.umeng.analytics.MobclickAgent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;

public class FeatureAdListener extends AdListener {

    public final AddProjectActivity activity;

    @Override
    public void onAdOpened() {
        // Each callback builds its own one-entry map, so events never share parameters.
        HashMap<String, Object> m = new HashMap<>();
        m.put("pos", "feature");
        MobclickAgent.onEventObject(activity, "open_ad", m);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("reason", "feature");
        MobclickAgent.onEventObject(activity, "f_load_ad", m);
    }

    @Override
    public void onAdLoaded() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("pos", "feature");
        MobclickAgent.onEventObject(activity, "load_ad", m);
    }

    @Override
    public void onAdClicked() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("pos", "feature");
        MobclickAgent.onEventObject(activity, "click_ad", m);
    }

    @Override
    public void onAdImpression() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("pos", "feature");
        MobclickAgent.onEventObject(activity, "imp_ad", m);
    }

    public FeatureAdListener(AddProjectActivity activity) {
        super();
        this.activity = activity;
    }
}

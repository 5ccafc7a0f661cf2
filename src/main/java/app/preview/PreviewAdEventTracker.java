/*
 * Forwards Google Mobile Ads listener callbacks to Umeng analytics. Each callback builds a fresh
 * one-entry map whose value is "export" and logs it under its own event name, using the stored
 * preview activity as the context. Load failure logs the key "reason", while impression, load,
 * open and click log the key "pos".
 */
package app.preview;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.nortedex.chenyang.videopad.UILevel.PreviewProductActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class PreviewAdEventTracker extends AdListener {
    /**
     * Context passed to every MobclickAgent call; it is set once in the constructor.
     */
    public final PreviewProductActivity activity;

    public PreviewAdEventTracker(PreviewProductActivity activity) {
        this.activity=activity;
    }
    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        // The LoadAdError is not read, so every failure logs the same event regardless of its
        // cause.
        HashMap<String, Object> args1 = new HashMap<>();
        args1.put("reason", "export");
        MobclickAgent.onEventObject(activity, "f_load_ad", args1);
    }

    @Override
    public void onAdImpression() {
        // The impression event is logged once per callback; counting and deduplication are left to
        // the ad SDK.
        HashMap<String, Object> args1 = new HashMap<>();
        args1.put("pos", "export");
        MobclickAgent.onEventObject(activity, "imp_ad", args1);
    }
    @Override
    public void onAdLoaded() {
        HashMap<String, Object> args1 = new HashMap<>();
        args1.put("pos", "export");
        MobclickAgent.onEventObject(activity, "load_ad", args1);
    }

    @Override
    public void onAdOpened() {
        HashMap<String, Object> args1 = new HashMap<>();
        args1.put("pos", "export");
        MobclickAgent.onEventObject(activity, "open_ad", args1);
    }
    @Override
    public void onAdClicked() {
        HashMap<String, Object> args1 = new HashMap<>();
        args1.put("pos", "export");
        MobclickAgent.onEventObject(activity, "click_ad", args1);
    }
}

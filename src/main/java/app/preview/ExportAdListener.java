/*
 * Reports lifecycle events for the export ad slot to the Umeng analytics agent. Each event carries
 * a map that tags the placement as export. Load, open, click and impression events use the key
 * pos. A load failure uses the key reason and does not send the error itself.
 */
package app.preview;

import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;
import com.umeng.analytics.MobclickAgent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;

public class ExportAdListener extends AdListener {

    public final AddProjectActivity activity;

    @Override
    public void onAdOpened() {
        // A fresh map is built for each event, so the callbacks share no mutable state.
        HashMap<String, Object> m = new HashMap<>();
        m.put("pos", "export");
        MobclickAgent.onEventObject(activity, "open_ad", m);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("reason", "export");
        MobclickAgent.onEventObject(activity, "f_load_ad", m);
    }

    @Override
    public void onAdLoaded() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("pos", "export");
        MobclickAgent.onEventObject(activity, "load_ad", m);
    }

    @Override
    public void onAdClicked() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("pos", "export");
        MobclickAgent.onEventObject(activity, "click_ad", m);
    }

    @Override
    public void onAdImpression() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("pos", "export");
        MobclickAgent.onEventObject(activity, "imp_ad", m);
    }

    public ExportAdListener(AddProjectActivity activity) {
        super();
        this.activity = activity;
    }
}

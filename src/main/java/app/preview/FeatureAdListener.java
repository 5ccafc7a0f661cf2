package app.preview;

import com.baidu.lbsapi.auth.n_2;
import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;
import com.umeng.analytics.MobclickAgent;

import b2.b_2;
import b2.i_2;

import java.util.HashMap;

public class FeatureAdListener extends b_2 {

    public final AddProjectActivity activity;

    @Override
    public void f() {
        HashMap m = n_2.a("pos", "feature");
        MobclickAgent.onEventObject(activity, "open_ad", m);
    }

    @Override
    public void c(i_2 i) {
        HashMap m = n_2.a("reason", "feature");
        MobclickAgent.onEventObject(activity, "f_load_ad", m);
    }

    @Override
    public void e() {
        HashMap m = n_2.a("pos", "feature");
        MobclickAgent.onEventObject(activity, "load_ad", m);
    }

    @Override
    public void v() {
        HashMap m = n_2.a("pos", "feature");
        MobclickAgent.onEventObject(activity, "click_ad", m);
    }

    @Override
    public void d() {
        HashMap m = n_2.a("pos", "feature");
        MobclickAgent.onEventObject(activity, "imp_ad", m);
    }

    public FeatureAdListener(AddProjectActivity activity) {
        super();
        this.activity = activity;
    }
}

package app.preview;

import com.baidu.lbsapi.auth.n_2;
import com.nortedex.chenyang.videopad.UILevel.PreviewProductActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class PreviewAdEventTracker extends b2.b_2 {
    public final PreviewProductActivity activity;

    public PreviewAdEventTracker(PreviewProductActivity activity) {
        this.activity=activity;
    }
    @Override
    public void c(b2.i_2 i) {
        HashMap<String, Object> args1 =n_2.a("reason","export");
        MobclickAgent.onEventObject(activity, "f_load_ad", args1);
    }

    @Override
    public void d() {
        HashMap<String, Object> args1 =n_2.a("pos","export");
        MobclickAgent.onEventObject(activity, "imp_ad", args1);
    }
    @Override
    public void e() {
        HashMap<String, Object> args1 =n_2.a("pos","export");
        MobclickAgent.onEventObject(activity, "load_ad", args1);
    }

    @Override
    public void f() {
        HashMap<String, Object> args1 =n_2.a("pos","export");
        MobclickAgent.onEventObject(activity, "open_ad", args1);
    }
    @Override
    public void v() {
        HashMap<String, Object> args1 =n_2.a("pos","export");
        MobclickAgent.onEventObject(activity, "click_ad", args1);
    }
}

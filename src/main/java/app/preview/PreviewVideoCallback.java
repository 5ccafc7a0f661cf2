/*
 * Video lifecycle callback for an ad's video that keeps the PreviewProductActivity it was built
 * for; onVideoEnd only hands the event to the base class.
 */
package app.preview;

import com.google.android.gms.ads.VideoController;
import com.nortedex.chenyang.videopad.UILevel.PreviewProductActivity;

// 广告视频播放状态回调(视频播完前不替换广告)
public class PreviewVideoCallback extends VideoController.VideoLifecycleCallbacks {
    public final PreviewProductActivity activity;

    public PreviewVideoCallback(PreviewProductActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoEnd() {
        super.onVideoEnd();
    }
}

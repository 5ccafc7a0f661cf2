// Stand-in for the Google Mobile Ads SDK: controls the video of a native ad and reports its lifecycle.
package com.google.android.gms.ads;

public final class VideoController {
    VideoLifecycleCallbacks callbacks;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public static abstract class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}

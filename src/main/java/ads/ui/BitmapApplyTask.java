/*
 * Looks up a cached bitmap by the overlay's bitmap key, turns it into a background drawable using
 * the overlay's style options, and posts a type-0 DispatchRunnable that installs it as the host
 * activity's window background.
 */
package ads.ui;

import android.graphics.Bitmap;

import androidx.appcompat.widget.d0_2;

import adutil.BackgroundTask;

import java.util.Map;

public final class BitmapApplyTask extends BackgroundTask {


    public BitmapApplyTask(OverlayHost host) {
        this.host = host;
    }
    public final OverlayHost host;

    @Override
    public final void execute() {
        d0_2 cache = adruntime.AdRuntime.instance.bitmapCache;
        Integer num = this.host.overlayInfo.options.bitmapKey;
        Bitmap bitmap = (Bitmap) ((Map) cache.a).get(num);
        // A missing bitmap posts nothing.
        if (bitmap != null)
            com.google.android.gms.ads.internal.util.g_2.i.post(new DispatchRunnable(this, adruntime.AdRuntime.instance.drawableFactory.createBackground(this.host.activity, bitmap, this.host.overlayInfo.options.styleOption, this.host.overlayInfo.options.styleValue)));
    }
}

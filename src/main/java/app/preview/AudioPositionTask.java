/*
 * On each timer tick, switches to the UI thread and posts a position-update message (what 5) to
 * the cut-audio activity's handler, but only while its video view exists and is playing.
 */
package app.preview;

import android.os.Message;

import com.nortedex.chenyang.videopad.UILevel.CutAudioActivity;

import java.util.TimerTask;

public class AudioPositionTask extends TimerTask {
    public final CutAudioActivity activity;

    @Override
    public void run() {
        // The timer runs its task off the UI thread, so the view checks and the message posting
        // are done on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == activity.videoView) return;
                if (!activity.videoView.isPlaying()) return;
                Message msg = new Message();
                msg.what = 5;
                if (null != activity.handler) {
                    activity.handler.sendMessage(msg);
                }
            }
        });
    }

    public AudioPositionTask(CutAudioActivity activity) {
        super();
        this.activity = activity;
    }
}

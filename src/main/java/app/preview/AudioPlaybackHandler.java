/*
 * Updates the cut-audio screen when messages arrive on the given looper. Message 3 sets the total
 * time and sizes both bars once the duration is known. Message 5, posted by AudioPositionTask
 * while playing, moves the played-time label and the playback bar. Message 4 resets the play
 * controls when playback ends. Positions are VideoView milliseconds, and both bars count in 100 ms
 * steps. During a preview, each position update also stops playback once the selection end is
 * reached.
 */
package app.preview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.videopad.R;
import com.nortedex.chenyang.videopad.UILevel.CutAudioActivity;

public class AudioPlaybackHandler extends Handler {

    public final CutAudioActivity activity;

    @Override
    public void handleMessage(Message msg) {
        // Once the activity reports finished, messages go straight to the base handler and no view
        // is touched.
        if (activity.finished) {
            super.handleMessage(msg);
            return;
        }

        switch (msg.what) {
            case 4: { // playback finished
                activity.playState = 0;
                ((Button) activity.findViewById(R.id.play_button)).setBackground(
                        ContextCompat.getDrawable(activity, R.drawable.b5_11));
                TextView playedTimeView = (TextView)activity.findViewById(R.id.played_time);
                playedTimeView.setText(activity.formatTime(activity.videoView.getDuration()));
                // Bar units are 100 ms, so a 65,400 ms clip sets progress to 654. Case 3 set the
                // max to the same quotient, so the bar shows full.
                activity.playProgressBar.setProgress(activity.videoView.getDuration() / 100);
                activity.findViewById(R.id.pre_button).setEnabled(true);
                activity.preview = false;
                activity.findViewById(R.id.play_button).setEnabled(true);
                break;
            }
            case 5: { // periodic position update
                TextView playedTimeView = (TextView)activity.findViewById(R.id.played_time);
                playedTimeView.setText(activity.formatTime(activity.videoView.getCurrentPosition()));
                activity.playProgressBar.setProgress(activity.videoView.getCurrentPosition() / 100);
                // Outside preview mode only the label and bar move; the selection-end check
                // applies only to previews.
                if (!activity.preview) {
                    super.handleMessage(msg);
                    return;
                }
                // Playback keeps running until the position reaches selectEndTime. With an end of
                // 8,000 ms and a position of 7,900 ms, this returns and waits for the next tick.
                if (activity.videoView.getCurrentPosition() < activity.selectEndTime) {
                    super.handleMessage(msg);
                    return;
                }
                // At or past the selection end, playback is paused and the controls used for the
                // preview are enabled again.
                activity.videoView.pause();
                activity.videoView.resume();
                activity.playState = 0;
                activity.findViewById(R.id.pre_button).setEnabled(true);
                activity.preview = false;
                activity.findViewById(R.id.play_button).setEnabled(true);
                break;
            }
            case 3: { // set up duration and seek bar ranges
                TextView videoTimeView = (TextView)activity.findViewById(R.id.video_time);
                videoTimeView.setText(activity.formatTime(activity.videoView.getDuration()));
                activity.duration = activity.videoView.getDuration();
                activity.playProgressBar.setMax(activity.duration / 100);
                activity.selectProgressBar.setMax(activity.duration / 100);
                // Selection start and end are drawn as primary and secondary progress on one bar,
                // both in 100 ms units.
                activity.selectProgressBar.setProgress(activity.selectStartTime / 100);
                activity.selectProgressBar.setSecondaryProgress(activity.selectEndTime / 100);
                break;
            }
        }
         // Every handled case also passes the message on to the base handler.
         super.handleMessage(msg);
    }

    public AudioPlaybackHandler(CutAudioActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }
}

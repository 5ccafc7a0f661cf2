/*
 * Seeks the cut-audio player when a drag on the seek bar ends, turning bar units back into
 * milliseconds.
 */
package app.preview;

import android.widget.SeekBar;

import com.nortedex.chenyang.videopad.UILevel.CutAudioActivity;

public class SeekListener implements SeekBar.OnSeekBarChangeListener {

    public final CutAudioActivity activity;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Each bar step is 100 ms, so progress 45 seeks to 4,500 ms.
        activity.videoView.seekTo(seekBar.getProgress() * 100);
    }

    public SeekListener(CutAudioActivity activity) {
        this.activity = activity;
    }
}

/*
 * Seeks the cut-video player only when the user lets go of the seek bar, converting bar units back
 * to milliseconds.
 */
package app.preview;

import android.widget.SeekBar;

import com.nortedex.chenyang.videopad.UILevel.CutVideoActivity;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final CutVideoActivity activity;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress 123 seeks to 12,300 ms. Progress changes while dragging do not seek.
        activity.videoView.seekTo(seekBar.getProgress() * 100);
    }

    public SeekBarListener(CutVideoActivity activity) {
        this.activity = activity;
    }
}

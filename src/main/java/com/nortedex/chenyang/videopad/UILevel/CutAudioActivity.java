/*
 * Runs an Android screen that plays one audio clip from the app's timeline, lets the user pick new
 * start and end trim points from the current playback position, and then saves or deletes the
 * clip. onCreate finds the clip by the "segmentId" intent extra and hooks the VideoView's prepared
 * and completion callbacks to an AudioPlaybackHandler on the main looper. It also schedules an
 * AudioPositionTask every 100 ms on a Timer. The button handlers share playState and preview to
 * decide what a tap does. Back and the left button save the trim points and rewrite every audio
 * segment's timing in SQLite; the delete path removes the segment after a confirmation dialog.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.videopad.R;

import java.util.Objects;
import java.util.Timer;

import app.timeline.AudioClip;
import app.timeline.MusicTrack;
import app.timeline.Segment;

import app.log.ErrorReporter;

import app.common.AppContext;

import app.preview.AudioPlaybackHandler;
import app.preview.AudioPositionTask;
import app.preview.SeekListener;

public class CutAudioActivity extends AppCompatActivity {
    public static final int DEFAULT_INDEX = 0;
    public String title;
    public AudioClip audioClip;
    /**
     * Trim points in milliseconds of clip playback. The progress bars count in 100 ms steps, so a
     * point is divided by 100 before it is shown (25,000 ms becomes 250).
     */
    public int selectStartTime;
    public int selectEndTime;
    /**
     * Comes from the "segmentId" intent extra, or 0 if it is missing, and is used both to look up
     * the clip and to delete it.
     */
    public int segmentId;
    public VideoView videoView;
    public ProgressBar selectProgressBar;
    /**
     * Set by the preview button; while it is true, the next play tap restarts playback from 0
     * whatever playState holds, and then clears it.
     */
    public boolean preview;
    public SeekBar playProgressBar;
    public int duration; // the clip's play length (ms), set by AudioPlaybackHandler

    /**
     * Created near the end of onCreate, after the player callbacks that post to it are registered,
     * so those callbacks check it for null.
     */
    public Handler handler;
    /**
     * Fires the position task every 100 ms; it is cancelled and nulled on each exit path and again
     * in onDestroy, hence the null checks.
     */
    public Timer timer;
    public int playState;//0没开始 1正在播放 2暂停
    /**
     * Set to true on each exit path just before the timer is cancelled and playback is stopped.
     */
    public boolean finished;
    @Override
    public void onStart() {
        // Each lifecycle hook throws NullPointerException if AppContext.logDatabase was never set,
        // so a missing log database fails fast.
        Objects.requireNonNull(AppContext.logDatabase);
        super.onStart();
    }

    @Override
    public void onStop() {
        Objects.requireNonNull(AppContext.logDatabase);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Objects.requireNonNull(AppContext.logDatabase);
        // saveChanges or the delete dialog may already have cancelled and nulled the timer, so it
        // is only cancelled here if it is still set.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Objects.requireNonNull(AppContext.logDatabase);
        // Pausing only from the playing state moves playState to 2 and shows the play icon;
        // nothing restarts on resume, and the next play tap continues from state 2.
        if (1 == playState) {
            if (null != videoView && videoView.canPause()) {
                videoView.pause();
                playState = 2;
                Button btn = findViewById(R.id.play_button);
                if (null != btn) {
                    btn.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Objects.requireNonNull(AppContext.logDatabase);
        super.onResume();
    }

    /**
     * Writes the trim points into the clip first, so the segment lengths read below already
     * reflect the new trim.
     */
    public void saveChanges() {
        audioClip.setStartDecodeTime(selectStartTime,true);
        audioClip.setEndDecodeTime(selectEndTime,true);

        MusicTrack audioTrack = AppContext.mediaImporter.timeline.audioTrack;
        // Lays the segments end to end in list order. For example, lengths 5000 and 3000 give
        // start times 0 and 5000 and a totalLength of 8000.
        long startTime = 0;
        for (int segmentIndex = 0; segmentIndex < audioTrack.segments.size(); segmentIndex += 1){
            Segment segment = audioTrack.segments.get(segmentIndex);
            segment.setStartTime(startTime,false);
            startTime += segment.getLength();
        }
        audioTrack.totalLength = startTime;

        // Stays RESULT_OK unless one of the updates below throws.
        int resultCode = RESULT_OK;

        // Issues one UPDATE per segment, matched on segment_id, track_id (the track's trackType)
        // and project_id, with every value written as a quoted literal.
        for (int segmentIndex = 0; segmentIndex < audioTrack.segments.size(); segmentIndex += 1) {
            Segment segment = audioTrack.getSegmentAt(segmentIndex);

            // SQL STATEMENT
            StringBuilder builder = new StringBuilder();
            builder.append("UPDATE segment_info SET ");
            builder.append("segment_index");
            builder.append("='");
            builder.append(segment.index);
            builder.append("',");
            builder.append("segment_start_time");
            builder.append("='");
            builder.append(segment.startTime);
            builder.append("',");
            builder.append("segment_length");
            builder.append("='");
            builder.append(segment.getLength());
            builder.append("',");
            builder.append("segment_end_time");
            builder.append("='");
            builder.append(segment.endTime);
            builder.append("' WHERE ");

            builder.append("segment_id");
            builder.append("='");
            builder.append(segment.segmentId);
            builder.append("' AND ");

            builder.append("track_id");
            builder.append("='");
            builder.append(audioTrack.trackType);
            builder.append("' AND ");

            builder.append("project_id");
            builder.append("='");
            builder.append(audioTrack.projectId);
            builder.append("'");

            String sqlCmd = builder.toString();

            // UPDATE SQLITE
            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(sqlCmd);
            } catch (SQLException e) {
                ErrorReporter.report(e, AppContext.logDatabase);
                // The first failing statement is reported and ends the loop. Rows updated before
                // it stay updated, because no transaction wraps the loop.
                resultCode = RESULT_CANCELED;
                break;
            }
        }

        // Stops the timer and releases playback here, so callers only need finish(). A null
        // videoView also makes the play and preview handlers return early.
        finished = true;
        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        if (null != videoView) {
            videoView.stopPlayback();
            videoView = null;
        }
        Intent intent=new Intent();
        // The caller gets an empty Intent and learns only whether every update succeeded.
        setResult(resultCode,intent);
    }

    /**
     * The play button cycles by state: 1 pauses, 2 resumes, and 0 starts from the beginning. A
     * pending preview takes priority over all of these.
     */
    public void OnClickedPlayButton(View v) {
        if (null == videoView) {
            return;
        }
        if(preview) {
            playProgressBar.setProgress(0);
            // Progress counts 100 ms steps, so progress 0 seeks to 0 ms and the clip restarts.
            videoView.seekTo(playProgressBar.getProgress() * 100);
            videoView.start();
            playState = 1;       Button btn = findViewById(R.id.play_button);
            btn.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_14));
            preview = false;
            return;
        }

        // SUPPORT PAUSE BUTTON
        if (1 == playState) {
            // If the player cannot pause, the tap is ignored and playState stays 1.
            if (false == videoView.canPause()) {
                return;
            }
            videoView.pause();
            playState = 2;

            Button btn = findViewById(R.id.play_button);
            btn.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
            return;
        }

        // SUPPORT START BUTTON
        if (2 == playState) {
            videoView.start();
            playState = 1;
            Button btn = findViewById(R.id.play_button);
            btn.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_14));
            return;
        }

        if (0 == playState) {
            playProgressBar.setProgress(0);
            videoView.seekTo(playProgressBar.getProgress() * 100);
            videoView.start();
            playState = 1;
            Button btn = findViewById(R.id.play_button);
            btn.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_14));
            return;
        }
    }

    /**
     * Jumps playback to the chosen start point. For example, selectStartTime 12,300 sets the seek
     * bar to 123 and seeks to 12,300 ms.
     */
    public void OnClickedPreviewButton(View v) {
        if (null == videoView) {
            return;
        }
        if(videoView.isPlaying()){
            videoView.pause();
        }
        preview = true;
        playProgressBar.setProgress(selectStartTime/100);
        videoView.start();
        videoView.seekTo(selectStartTime);

        // Shows the play icon even though the clip is playing, and preview is set, so the next
        // play tap restarts from 0 instead of pausing.
        Button btn = findViewById(R.id.play_button);
        btn.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_audio);

        // Keeps the display on while the clip plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Builds the title from the class's simple name, giving "cyVP CutAudioActivity".
        String name = this.getClass().getName();
        this.title = name.substring(name.lastIndexOf('.') + 1);
        this.title = "cyVP " + this.title;
        ActionBar bar = this.getSupportActionBar();
        if (null != bar) {
            // show custom view only
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setElevation(0.f);
            bar.setCustomView(R.layout.activity_preview_audio_action_bar_custom_view);
        }

        this.playProgressBar = (SeekBar) findViewById(R.id.play_ProgressBar);
        this.selectProgressBar = (ProgressBar)findViewById(R.id.select_ProgressBar);

        preview = false;
        this.videoView = findViewById(R.id.video_area);
        // Returning early here, or when no clip is found below, leaves handler and timer unset and
        // skips every listener registration.
        if (null == videoView) return;

        timer = null;
        segmentId = getIntent().getIntExtra("segmentId", 0);
        // The cast assumes the segment with this id is an AudioClip; any other segment type throws
        // ClassCastException.
        audioClip = (AudioClip)AppContext.mediaImporter.timeline.audioTrack.findSegmentById(segmentId);
        if (null == audioClip) {
            return;
        }
        selectStartTime = audioClip.startDecodeTime;
        selectEndTime = audioClip.endDecodeTime;

        String text = audioClip.songName;
        TextView textView = (TextView)findViewById(R.id.song_title);
        textView.setText(text);

        TextView playStartTime = findViewById(R.id.selectStartTime);
        playStartTime.setText(getString(R.string.start_time_btn) + ":" + formatTime(selectStartTime));

        TextView playEndTime = findViewById(R.id.selectEndTime);
        playEndTime.setText(getString(R.string.end_time_btn) + ":" + formatTime(selectEndTime));

        try {
            // SETTING VIDEO VIEW
            MediaController mediaController = new MediaController(this);
            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);
            // Completion posts what=4 and preparation posts what=3 to the handler, which runs them
            // on the main thread.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // playback completed
                    Message msg = new Message();
                    msg.what = 4;
                    if (null != handler) {
                        handler.sendMessage(msg);
                    }
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // player prepared
                    Message msg = new Message();
                    msg.what = 3;
                    if (null != handler) {
                        handler.sendMessage(msg);
                    }
                }
            });
            playState = 0;
        } catch (Exception exception) {
            ErrorReporter.report(exception, AppContext.logDatabase);
        }

        // REGISTER CALLBACK
        SeekBar seekBar = (SeekBar)findViewById(R.id.play_ProgressBar);
        seekBar.setOnSeekBarChangeListener(new SeekListener(this));

        finished = false;
        // The handler is bound to the main looper so that UI updates it makes run on the UI
        // thread. AudioPositionTask runs on the Timer's own thread.
        handler = new AudioPlaybackHandler(this, Looper.getMainLooper());
        if (null == timer) {
            timer = new Timer();
            AudioPositionTask task = new AudioPositionTask(this);
            // Runs the first time immediately and then every 100 ms, the same step the progress
            // bars use.
            timer.schedule(task, 0, 100L);
        }

        try {
            // SETTING VIDEO VIEW
            videoView.setVideoURI(Uri.parse(audioClip.imageUri));
            playState = 1;

            Button btn = findViewById(R.id.play_button);
            btn.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_14));

            TextView tv = findViewById(R.id.played_time);
            tv.setText("00:00:00");
            playProgressBar.setProgress(0);
            videoView.start();
        } catch (Exception exception) {
            ErrorReporter.report(exception, AppContext.logDatabase);
        }

        Objects.requireNonNull(AppContext.logDatabase);
    }

    /**
     * Truncates to whole seconds and pads each field to two digits. For example, 3,725,400 ms
     * gives 3725 s, so hh=1, mm=2, ss=5 and "01:02:05". Hours above 99 print with more digits.
     */
    public final String formatTime(long ms) {
        String head = "";
        long second = ms / 1000L;
        long hh = 0, mm = 0, ss = 0;
        hh = second / 3600L;
        mm = (second % 3600L) / 60L;
        ss = second % 60L;

        if(hh < 10L)
            head += "0";
        head += hh;
        head += ":";

        if(mm < 10L)
            head += "0";
        head += mm;
        head += ":";

        if(ss < 10L)
            head += "0";
        head += ss;

        return head;
    }

    public void OnClickedBackwardButton(final View v) {
        if (null != this.videoView) {
            if (true == this.videoView.canSeekBackward()) {
                // Moves ten seconds relative to the current position, and only when the player
                // reports that seeking in that direction is possible.
                this.videoView.seekTo(this.videoView.getCurrentPosition() - (10 * 1000));
            }
        }
    }

    public void OnClickedForwardButton(final View v) {
        if (null != this.videoView) {
            if (true == this.videoView.canSeekForward()) {
                this.videoView.seekTo(this.videoView.getCurrentPosition() + (10 * 1000));
            }
        }
    }

    /**
     * The left button saves the trim points before closing, the same as back.
     */
    public void OnClickedLeftButton(View v) {
        saveChanges();
        finish();
    }

    public void OnClickedRemoveAudioButton(View v) {
        CheckBox cb = (CheckBox) v;
        if (null == audioClip) {
            return;
        }

        // A checked box mutes the clip (1); an unchecked box unmutes it (0).
        int muteState = 0;
        if (true == cb.isChecked()) {
            muteState = 1;
        }
        audioClip.updateMuteState(muteState);
    }

    /**
     * Asks for confirmation before deleting; the negative button has no listener, so the dialog
     * only closes.
     */
    public void OnClickedRightButton(View v) {
        AlertDialog.Builder bb = new AlertDialog.Builder(this);
        bb.setMessage(getString(R.string.confirm_to_delete_text));
        bb.setPositiveButton(
            getString(R.string.yes_btn),
            new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Removes the segment only when the importer exists and the segment is still
                    // on the track, then flushes the tracks.
                    if ((null != AppContext.mediaImporter) && (null != AppContext.mediaImporter.timeline.audioTrack.findSegmentById(segmentId))) {
                        AppContext.mediaImporter.timeline.audioTrack.removeSegmentById(segmentId);
                        AppContext.mediaImporter.timeline.flushTracks();
                    }

                    finished = true;
                    if (null != timer) {
                        timer.cancel();
                        timer = null;
                    }

                    if (null != videoView) {
                        videoView.stopPlayback();
                        videoView = null;
                    }

                    Intent intent=new Intent();
                    // Returns RESULT_OK even when nothing was removed. Unlike the save path, the
                    // trim points are not written here.
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        );
        bb.setNegativeButton(getString(R.string.no_btn), null);
        bb.show();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back also saves the trim and rewrites the database.
        saveChanges();
        finish();
    }

    /**
     * The end must be more than 10 s after the start. With start 5000, a position of 15,000 is
     * rejected, since 15,000 <= 15,000.
     */
    @SuppressLint("SetTextI18n") public void onClickSelectEndTimeButton(final View v) {
        if (videoView.getCurrentPosition() <= (selectStartTime+10*1000)) {
            Toast toast =
                Toast.makeText(this, getString(R.string.interval_too_short_text) + getString(R.string.time_unit_10_second_text), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        TextView tv = (TextView)findViewById(R.id.selectEndTime);
        this.selectEndTime = videoView.getCurrentPosition();
        tv.setText(getString(R.string.end_time_btn) + ":" + formatTime(selectEndTime));
        // The secondary progress marks the end point in 100 ms steps.
        selectProgressBar.setSecondaryProgress(selectEndTime/100);
    }

    @SuppressLint("SetTextI18n") public void onClickSelectStartTimeButton(final View v) {
        // The start must be more than 10 s before the end. With end 60,000, a position of 50,000
        // is rejected.
        if (videoView.getCurrentPosition() >= (this.selectEndTime-10*1000)) {
            Toast toast =
                Toast.makeText(this, getString(R.string.interval_too_short_text) + getString(R.string.time_unit_10_second_text), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        TextView tv = (TextView)findViewById(R.id.selectStartTime);
        this.selectStartTime = videoView.getCurrentPosition();
        tv.setText(getString(R.string.start_time_btn) + ":" + formatTime(selectStartTime));
        // The primary progress marks the start point, so the stretch between the two progress
        // marks shows the selected range.
        selectProgressBar.setProgress(selectStartTime/100);
    }
}

/*
 * Lets the user trim one video segment of the project timeline. It loads the segment named by the
 * intent's id, plays it in a VideoView and lets the user mark a new start and end at whole
 * seconds, preview from the start mark, mute the segment's audio clip, swipe to a neighbouring
 * segment or delete the segment. Until the activity is left, the chosen times live only in
 * startTime and endTime. saveChanges then writes them to the segment and its audio clip, rebuilds
 * cached frames on background threads and recalculates the timeline. Playback state is tracked by
 * hand in playState, because the play button, preview, onPause and onResume all change it.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.videopad.R;

import app.common.AppContext;

import app.log.ErrorReporter;

import app.preview.PlaybackHandler;
import app.preview.PositionTask;
import app.preview.SeekBarListener;

import app.timeline.AudioClip;
import app.timeline.Segment;
import app.timeline.VideoSegment;

import java.io.File;
import java.util.Timer;

public class CutVideoActivity extends AppCompatActivity {
    public String title;
    public int duration;
    public GestureDetector gestureDetector = null;
    /**
     * Id of the segment being edited. It is looked up in the timeline's video track by loadSegment
     * and replaced when swiping or deleting.
     */
    public int segmentId;
    public VideoSegment segment;
    public AudioClip audioTrack;

    /**
     * Values of playState. They follow the button presses, not the player itself, so they must be
     * updated wherever start or pause is called.
     */
    private final static int STATE_UNKNOWN = 0;
    private final static int STATE_PLAYING = 1;
    private final static int STATE_PAUSING = 2;
    public int playState;

    /**
     * Display-only bar: primary progress shows the start mark and secondary progress the end mark,
     * both in tenths of a second.
     */
    public ProgressBar selectProgressBar = null;
    public SeekBar playSeekBar = null;
    public android.widget.VideoView videoView = null;
    /**
     * Pending trim points in milliseconds, seeded from the segment's decode times and written back
     * only in saveChanges.
     */
    public int startTime, endTime;

    public Handler handler;
    public Timer timer = null;
    /**
     * Player captured when the video is prepared, so the mute checkbox can change its volume
     * later.
     */
    public android.media.MediaPlayer mediaPlayer = null;

    /**
     * True after the preview button; the next play press then restarts from zero instead of
     * toggling pause.
     */
    public boolean previewing;
    public boolean released;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_video);

        // Keeps the screen on while the user scrubs and trims.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String name = getClass().getName();
        // Keeps only the simple class name after the last dot and prefixes it to form the title.
        title = name.substring(name.lastIndexOf('.') + 1);
        title = "cyVP " + title;

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0.0F);
            actionBar.setCustomView(R.layout.activity_preview_video_action_bar_custom_view);
        }

        playSeekBar = findViewById(R.id.play_ProgressBar);
        selectProgressBar = findViewById(R.id.select_ProgressBar);
        // The selection bar only displays the marks, so touches must not move it.
        selectProgressBar.setClickable(false);
        previewing = false;

        videoView = findViewById(R.id.video_area);
        // Without the video area, setup stops here, so the listeners, gesture detector, handler
        // and timer all stay null.
        if (null == videoView) return;
        try {
            MediaPlayer.OnCompletionListener onCompletionListener =
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Playback events are passed on as messages: 3 when prepared, 4 when
                            // completed. The handler is created later in onCreate, so it is
                            // checked for null.
                            Message message = new Message();
                            // Video completed.
                            message.what = 4;
                            if (null != CutVideoActivity.this.handler) {
                                CutVideoActivity.this.handler.sendMessage(message);
                            }
                        }
                    };
            videoView.setOnCompletionListener(onCompletionListener);

            MediaPlayer.OnPreparedListener onPreparedListener =
                    new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {

                            Message message = new Message();
                            // Video prepared.
                            message.what = 3;
                            if (null != CutVideoActivity.this.handler) {
                                CutVideoActivity.this.handler.sendMessage(message);
                            }

                            // A muted audio clip (muteState above zero) plays at volume 0,
                            // anything else at half volume; with no audio clip the video plays at
                            // 0.5.
                            float ratio =
                                    null != CutVideoActivity.this.audioTrack && 0 < CutVideoActivity.this.audioTrack.muteState ? 0.0f : 0.5f;
                            mediaPlayer.setVolume(ratio, ratio);
                            CutVideoActivity.this.mediaPlayer = mediaPlayer;
                        }
                    };
            videoView.setOnPreparedListener(onPreparedListener);

            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Returning false leaves every info event to the default handling.
                    return false;
                }
            });

            CutVideoActivity.this.playState = CutVideoActivity.STATE_UNKNOWN;
        } catch (Exception ex) {
            ex.getMessage();
            ErrorReporter.report(ex, AppContext.logDatabase);
        }

        // Touch events reach this detector through onTouchEvent, so a horizontal fling switches
        // segments.
        gestureDetector = new GestureDetector(CutVideoActivity.this, flingListener);

        timer = null;

        SeekBarListener listener = new SeekBarListener(this);

        SeekBar seekBar = (SeekBar) findViewById(R.id.play_ProgressBar);
        seekBar.setOnSeekBarChangeListener(listener);

        released = false;

        // Created on the main looper so the prepared and completed messages are handled on the UI
        // thread.
        handler = new PlaybackHandler(this, Looper.getMainLooper());

        // Runs a position task immediately and then every 100 ms until the timer is cancelled in
        // onDestroy, saveChanges or on deleting the last segment.
        if (null == timer) {
            timer = new Timer();
            PositionTask positionTask = new PositionTask(this);
            timer.schedule(positionTask, 0L, 100L);
        }

        // Defaults to 0 when the caller passes no id; loadSegment then returns false if no segment
        // has that id.
        segmentId = getIntent().getIntExtra("segmentId", 0);
        loadSegment();

    }

    @Override
    public void onPause() {
        // Only a player known to be playing is paused. The state becomes pausing so the delayed
        // task in onResume starts it again.
        if (STATE_PLAYING == playState) {
            if (null != videoView
                    && videoView.canPause()) {
                videoView.pause();
                playState = STATE_PAUSING;

                Button playButton = findViewById(R.id.play_button);
                if (null != playButton) {
                    playButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
                }
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the periodic position task so it does not outlive the activity.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Formats milliseconds as [h:]mm:ss, with hours only when non-zero. For example 3725000 gives
     * 1:02:05 and 65000 gives 01:05; leftover milliseconds are dropped.
     */
    public final String formatTime(long millisecond) {
        String time = "";
        long timeS = millisecond / 1000;
        long second = timeS % 3600 % 60;
        long minute = timeS % 3600 / 60;
        long hour = timeS / 3600;
        if (0 < hour) time += hour + ":";
        if (minute < 10) time += "0";
        time += minute + ":";
        if (second < 10) time += "0";
        time += second;
        return time;
    }

    public final GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        // A rightward fling (positive x delta) moves to the previous clip and a leftward one to
        // the next; a purely vertical fling does nothing but is still consumed.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent
                e2, float velocityX, float velocityY) {

            //e1：第1个ACTION_DOWN MotionEvent
            //e2：最后一个ACTION_MOVE MotionEvent
            //velocityX：X轴上的移动速度，像素/秒
            //velocityY：Y轴上的移动速度，像素/秒
            // Get swipe delta value in x axis.
            float deltaX = e2.getX() - e1.getX();
            // Swipe right.
            if (deltaX > 0) skipSegment(0);
                // Swipe left.
            else if (deltaX < 0) skipSegment(1);
            return true;
        }
    };

    /**
     * Jumps back 10 seconds from the current position, if the video allows it.
     */
    public void OnClickedBackwardButton(View view) {
        if (null != videoView && videoView.canSeekBackward()) {
            videoView.seekTo(videoView.getCurrentPosition() - 10000);
        }
        return;
    }

    /**
     * Jumps forward 10 seconds, if the video allows it.
     */
    public void OnClickedForwardButton(View view) {
        if (null != videoView && videoView.canSeekForward()) {
            videoView.seekTo(videoView.getCurrentPosition() + 10000);
        }

        return;
    }

    /**
     * After a preview, the first press restarts from the beginning; otherwise the press toggles
     * between playing and pausing, or starts from zero when the state is unknown.
     */
    public void OnClickedPlayButton(View view) {

        if (null == videoView) return;

        if (previewing){
            playSeekBar.setProgress(0);
            // Progress is in tenths of a second, so it is multiplied by 100 for the seek. Having
            // just been reset, it seeks to 0 ms.
            videoView.seekTo(playSeekBar.getProgress()*100);
            videoView.start();
            playState = STATE_PLAYING;

            Button playButton = (Button) findViewById(R.id.play_button);
            playButton.setBackground(ContextCompat.getDrawable
                    (this, R.drawable.b5_14));
            previewing = false;
            return;
        }

        switch (playState) {
            case STATE_PLAYING:
                if (videoView.canPause()) {
                    videoView.pause();
                    playState = STATE_PAUSING;
                    ((Button) findViewById(R.id.play_button)).setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b5_11));
                }
                break;
            case STATE_PAUSING:
                videoView.start();
                playState = STATE_PLAYING;
                ((Button) findViewById(R.id.play_button)).setBackground
                        (ContextCompat.getDrawable(this, R.drawable.b5_14));
                break;
            // Unknown state starts playback from the beginning, the same way as after a preview.
            case STATE_UNKNOWN:
                playSeekBar.setProgress(0);
                videoView.seekTo(playSeekBar.getProgress()*100);
                videoView.start();
                playState = STATE_PLAYING;
                ((Button) findViewById(R.id.play_button)).setBackground
                        (ContextCompat.getDrawable(this, R.drawable.b5_14));
                break;
        }
    }

    /**
     * Plays from the chosen start mark so the user can check the cut. playState is left unchanged;
     * only the previewing flag records this mode.
     */
    public void OnClickedPreviewButton(View view) {
        if (null == videoView) return;

        if (videoView.isPlaying()) {
            videoView.pause();
        }

        previewing = true;
        // The start time is divided by 100 to fit the seek bar's tenth-of-second units; for
        // example, 12000 ms gives progress 120.
        this.playSeekBar.setProgress(this.startTime/100);

        try {
            videoView.seekTo(this.startTime);
            videoView.start();

        } catch (Exception e) {
            e.getLocalizedMessage();
            ErrorReporter.report(e, AppContext.logDatabase);
        }
        ( (Button) findViewById(R.id.play_button) ).setBackground(
                ContextCompat.getDrawable(this, R.drawable.b5_11));
    }

    /**
     * Commits the trim. It stops the timer and player first, then copies changed times to the
     * segment and its audio clip, then regenerates the affected cached frames off the UI thread.
     * Finally it refreshes the timeline and its dependent tracks and sets the OK result.
     */
    public void saveChanges() {
        released = true;
        if (null != this.timer) {
            this.timer.cancel();
            this.timer = null;
        }

        if (null != this.videoView) {
            this.videoView.stopPlayback();
            this.videoView = null;
        }

        int newStart = this.startTime;
        int oldStart = this.segment.startDecodeTime;
        // Three cases: both ends changed, which rebuilds both cached frames; only the start
        // changed; or only the end changed. If neither changed, no frame work is started, but the
        // timeline is still recalculated.
        if (newStart != oldStart && this.endTime != this.segment.endDecodeTime) {
            this.segment.setStartDecodeTime(newStart, true);
            if (null != this.audioTrack) this.audioTrack.setStartDecodeTime(this.startTime, true);
            this.segment.setEndDecodeTime(this.endTime, true);
            if (null != this.audioTrack) this.audioTrack.setEndDecodeTime(this.endTime, true);

            // The worker reads the segment and the chosen times, then makes sure the project
            // folder exists before replacing the cached frames. It gives up silently, or after
            // reporting an error, if the folder cannot be created.
            Thread oChangesThread = new Thread (new Runnable(){
                @Override
                public void run() {
                    Uri uri = segment.uri;
                    String projectId = segment.projectId;
                    int trackId = segment.trackId;
                    int segmentId = segment.segmentId;
                    long startTime = CutVideoActivity.this.startTime;
                    long endTime = CutVideoActivity.this.endTime;
                    if (null != uri && null != projectId) {
                        try {
                            String path = AppContext.projectsDir + File.separator + projectId;
                            File folder = new File(path);
                            if (!folder.exists() && !folder.mkdir()) {
                                return;
                            }
                        } catch (Exception ex) {
                            ErrorReporter.report(ex, AppContext.logDatabase);
                            return;
                        }
                        // Old frames are deleted before the new start and end pair is saved, so no
                        // stale frames remain.
                        VideoSegment.deleteCachedFrames(projectId, trackId, segmentId);
                        VideoSegment.saveFramePair(uri, projectId, trackId, segmentId, startTime, endTime);
                    }
                }
            });
            oChangesThread.start();
        } else if (newStart != oldStart) {
            this.segment.setStartDecodeTime(newStart, true);
            if (null != this.audioTrack) this.audioTrack.setStartDecodeTime(this.startTime, true);

            Thread newStartThread = new Thread (new Runnable(){
                @Override
                public void run() {
                    // Only the start frame is regenerated, saved with index 0; the end-only branch
                    // below saves with index 1.
                    VideoSegment.saveFrameToFile(segment.uri,
                            segment.projectId, segment.trackId,
                            segment.segmentId, CutVideoActivity.this.startTime, 0);
                }
            });
            newStartThread.start();
        }else if (this.endTime != this.segment.endDecodeTime){
            this.segment.setEndDecodeTime(this.endTime, true);
            if (null != this.audioTrack) this.audioTrack.setEndDecodeTime(this.endTime, true);

            Thread newEndThread = new Thread (new Runnable(){
                @Override
                public void run() {
                    VideoSegment.saveFrameToFile(segment.uri,
                            segment.projectId, segment.trackId,
                            segment.segmentId, CutVideoActivity.this.endTime, 1);
                }
            });
            newEndThread.start();
        }

        // Segment times have changed, so the timeline is recalculated before the sound, overlay
        // and voice tracks update their segments.
        AppContext.mediaImporter.timeline.recalculate();
        AppContext.mediaImporter.timeline.clipSoundTrack.updateSegments();
        AppContext.mediaImporter.timeline.overlayTrack.updateSegments();
        AppContext.mediaImporter.timeline.voiceTrack.updateSegments();
        Intent intent = new Intent();
        // Tells the caller that the timeline may have changed.
        this.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Stores the checkbox state as the audio clip's mute state (1 checked, 0 unchecked) and
     * applies it right away to the prepared player's volume.
     */
    public void OnClickedRemoveAudioButton(View view) {
        if (null != view && null != this.audioTrack) {
            CheckBox removeAudioCheckBox = (CheckBox) view;
            this.audioTrack.updateMuteState(removeAudioCheckBox.isChecked() ? 1 : 0);
            try {
                if (null != this.mediaPlayer) {
                    if (0 < this.audioTrack.muteState)
                        this.mediaPlayer.setVolume(0.0f, 0.0f);
                    else
                        this.mediaPlayer.setVolume(0.5f, 0.5f);
                }
            } catch (Exception ex) {
                ex.getMessage();
                ErrorReporter.report(ex, AppContext.logDatabase);
            }
        }
    }

    /**
     * Opens the layout settings for the same segment id.
     */
    public void OnClickedLayoutButton(View view) {
        Intent intent = new Intent(CutVideoActivity.this,
                LayoutSettingActivity.class);
        intent.putExtra("segmentId", this.segmentId);
        startActivity(intent);
        return;
    }

    /**
     * Direction 0 loads the previous video clip and 1 the next. Any other value, or no neighbour,
     * leaves the current segment unchanged. Trim marks not yet saved are replaced by the new
     * segment's stored times.
     */
    public void skipSegment(int direction) {
        if (null == segment) return;
        Segment nextSegment = null;
        switch (direction) {
            case 0:
                nextSegment = AppContext.mediaImporter.timeline.videoTrack.findPreviousVideoClip(
                        segment);
                if (null == nextSegment) return;
                break;
            case 1:
                nextSegment = AppContext.mediaImporter.timeline.videoTrack.findNextVideoClip(
                        segment);
                if (null == nextSegment) return;
                break;
            default:
                return;
        }

        segmentId = nextSegment.segmentId;
        loadSegment();
    }

    /**
     * Stops any playback, looks up the segment by segmentId and resets the marks to its stored
     * decode times. It then syncs the mute checkbox and time labels and starts playing from the
     * beginning. It returns false only when the id is not found.
     */
    @SuppressLint("SetTextI18n")
    public final boolean loadSegment() {
        if (null != videoView
                && videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // The found segment is cast to VideoSegment, so the id must belong to a video segment.
        segment = (VideoSegment)AppContext.mediaImporter.timeline.videoTrack.findSegmentById(segmentId);
        if (null == segment) return false;

        startTime = segment.startDecodeTime;
        endTime = segment.endDecodeTime;

        // The segment's audio clip is found in the clip sound track by the segment's avId; the
        // checkbox is synced only when such a clip exists.
        audioTrack = (AudioClip) (AppContext.mediaImporter.timeline.clipSoundTrack.
                findSegmentById(segment.avId));
        if (null != audioTrack) {
            View removeAudioButtonCb = findViewById(R.id.remove_audio_button);
            if (null != removeAudioButtonCb) {
                CheckBox ProAudioCb = (CheckBox) removeAudioButtonCb;
                ProAudioCb.setChecked(0 < audioTrack.muteState);
            }
        }

        TextView startTimeTv = (TextView) findViewById(R.id.selectStartTime);
        startTimeTv.setText(getString(R.string.start_time_btn) + ":" + formatTime(startTime));
        TextView endTimeTv = (TextView) findViewById(R.id.selectEndTime);
        endTimeTv.setText(getString(R.string.end_time_btn) + ":" + formatTime(endTime));

        try {
            // The segment's imageUri is used as the video source.
            Uri newUri = Uri.parse(segment.imageUri);
            videoView.setVideoURI(newUri);
            // The state is set to playing here because start is called below.
            playState = STATE_PLAYING;
            Button playButton = (Button) findViewById(R.id.play_button);
            playButton.setBackground(ContextCompat.getDrawable
                    (this, R.drawable.b5_14));

            TextView playedTime = (TextView) findViewById(R.id.played_time);
            playedTime.setText("00:00:00");
            playSeekBar.setProgress(0);
            videoView.start();
        } catch (Exception ex) {
            ex.getMessage();
            ErrorReporter.report(ex, AppContext.logDatabase);
        }

        return true;
    }

    /**
     * Leaving through the left button saves the trim first, as the back key does.
     */
    public void OnClickedLeftButton(View v) {
        saveChanges();
        finish();
    }

    /**
     * Asks for confirmation before deleting the current segment; choosing no only closes the
     * dialog.
     */
    public void OnClickedRightButton(View v) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.confirm_to_delete_text));
        dialog.setPositiveButton(getString(R.string.yes_btn), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        if (null == segment) return;

                        Segment nextSegment = null;
                        // The old id is kept because loadSegment below replaces segmentId.
                        int oldSegmentId = segmentId;
                        nextSegment = AppContext.mediaImporter.timeline.videoTrack.findNextVideoClip(
                                segment);
                        if (null == nextSegment)
                            nextSegment = AppContext.mediaImporter.timeline.videoTrack.findPreviousVideoClip(
                                    segment);
                        // When a neighbour exists, the editor moves to it (preferring the next
                        // clip) before the old segment is removed, so the activity stays open.
                        // When no neighbour exists, playback stops and the activity finishes with
                        // OK.
                        if (null != nextSegment) {
                            segmentId = nextSegment.segmentId;
                            loadSegment();
                            removeSegment(CutVideoActivity.this, oldSegmentId);
                        } else {
                            if (null != CutVideoActivity.this.timer) {
                                CutVideoActivity.this.timer.cancel();
                                CutVideoActivity.this.timer = null;
                            }

                            if (null != CutVideoActivity.this.videoView) {
                                CutVideoActivity.this.videoView.stopPlayback();
                                CutVideoActivity.this.videoView = null;
                            }
                            removeSegment(CutVideoActivity.this, oldSegmentId);
                            Intent intent = new Intent();
                            CutVideoActivity.this.setResult(Activity.RESULT_OK,
                                    intent);
                            finish();
                        }
                    }
                });
        dialog.setNegativeButton(getString(R.string.no_btn), null);
        dialog.show();
        return;
    }

    /**
     * Removes a segment from the video track, closes the gap with the following segment and
     * refreshes the timeline and dependent tracks. It then deletes the segment's cached frames and
     * thumbnail. An unknown id changes nothing.
     */
    public static void removeSegment(CutVideoActivity activity, int segmentId) {
        Segment segment = AppContext.mediaImporter.timeline.videoTrack.findSegmentById(segmentId);
        // The following segment is looked up before removal, while the segment is still in the
        // track.
        Segment nextSegment = AppContext.mediaImporter.timeline.videoTrack.getNextSegment(segment);
        if (null != segment) {
            AppContext.mediaImporter.timeline.videoTrack.removeSegmentById(segmentId);
            AppContext.mediaImporter.timeline.adjustClipBetween(segment, nextSegment, -1);
            AppContext.mediaImporter.timeline.recalculate();
            AppContext.mediaImporter.timeline.clipSoundTrack.updateSegments();
            AppContext.mediaImporter.timeline.overlayTrack.updateSegments();
            AppContext.mediaImporter.timeline.voiceTrack.updateSegments();
            VideoSegment.deleteCachedFrames(segment.projectId, segment.trackId, segment.segmentId);
            Segment.deleteThumbnail(segment.projectId, segment.trackId, segment.segmentId);
        }
    }

    /**
     * Back saves the trim before finishing, so the caller always receives the OK result.
     */
    @Override
    public void onBackPressed() {
        saveChanges();
        finish();
    }

    /**
     * Sets the start mark to the current position, rounded down to a whole second. It is refused
     * when the position is at or past the end mark.
     */
    @SuppressLint("SetTextI18n")
    public void onClickSelectStartTimeButton(View view){
        if(videoView.getCurrentPosition() >= endTime) {
            Toast.makeText(this,
                    getString(R.string.interval_too_short_text), Toast.LENGTH_SHORT).show();
            return;
        }
        TextView startTimeTv = (TextView) findViewById(R.id.selectStartTime);
        int currentTime = videoView.getCurrentPosition();
        // Whole seconds only; for example, a position of 12345 ms gives a start of 12000.
        startTime = currentTime/1000*1000;
        startTimeTv.setText(getString(R.string.start_time_btn) + ":" + formatTime(startTime));
        selectProgressBar.setProgress(startTime/100);
    }

    @SuppressLint("SetTextI18n")
    public void onClickSelectEndTimeButton(View view){
        // The position is rounded down to a whole second before the comparison; for example, with
        // start 12000, positions 12000 to 12999 are refused.
        if(videoView.getCurrentPosition()/1000*1000 <= startTime) {
            Toast.makeText(this,
                    getString(R.string.interval_too_short_text), Toast.LENGTH_SHORT).show();
            return;
        }
        TextView endTimeTv = (TextView) findViewById(R.id.selectEndTime);
        int currentTime = videoView.getCurrentPosition();
        endTime = currentTime /1000*1000;
        endTimeTv.setText(getString(R.string.end_time_btn) + ":" + formatTime(endTime));
        selectProgressBar.setSecondaryProgress(endTime/100);
    }

    /**
     * Resumes playback paused by onPause, or starts from zero when the state is unknown, after a
     * 50 ms delay on the main handler.
     */
    @Override
    public void onResume(){
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null == videoView) return;
                if (STATE_PAUSING == playState) {
                    CutVideoActivity.this.videoView.start();
                    playState = STATE_PLAYING;
                    ((Button) findViewById(R.id.play_button)).setBackground
                            (ContextCompat.getDrawable(CutVideoActivity.this, R.drawable.b5_14));
                } else if (STATE_UNKNOWN == playState){
                    playSeekBar.setProgress(0);
                    videoView.seekTo(playSeekBar.getProgress()*100);
                    videoView.start();
                    playState = STATE_PLAYING;
                    ((Button) findViewById(R.id.play_button)).setBackground
                            (ContextCompat.getDrawable(CutVideoActivity.this, R.drawable.b5_14));

                }
            }
        }, 50);
    }

    /**
     * The gesture detector may throw IllegalArgumentException on a touch event; that case is
     * treated as not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        try {
            ret = gestureDetector.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            ret = false;
        }
        return ret;
    }

}

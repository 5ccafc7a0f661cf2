/*
 * Lets the user record voice-over takes against a project's video playback and keeps a list of
 * those takes in sync with the timeline's voice track. Playback is driven through
 * AppContext.mediaImporter.changeListener, and a main-looper Handler published in
 * AppContext.handler turns progress messages into the time labels, seek bar and play-button image.
 * Recording goes through AudioRecorder: the first record press asks for the microphone permission
 * if needed, then starts a file; the second press stops it and adds an AudioClip at the position
 * where recording began. Leaving the screen goes through releasePlayback, which ends any open
 * take, flushes the tracks, stops playback and unhooks the handler.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.videopad.R;

import java.io.File;

import app.codec.AudioRecorder;
import app.common.AppContext;
import app.common.LayoutUtils;
import app.listener.PlaybackController;
import app.log.ErrorReporter;
import app.timeline.AudioClip;
import app.timeline.ImageTrack;
import app.timeline.Track;

public class AddVoiceActivity extends AppCompatActivity {
    /**
     * Set by releasePlayback so the handler ignores messages that arrive while or after the screen
     * closes.
     */
    public boolean released;
    /**
     * Set at the end of a successful onCreate and cleared by the first onPostResume, so the
     * delayed layout-and-play step runs once per creation.
     */
    public boolean resumePending;
    /**
     * Playback position read when a take starts; used both for the file name and as the clip's
     * start time when the take ends.
     */
    public int recordStartTime;
    /**
     * Path of the take being recorded, built when recording starts and reopened as an AudioClip
     * when it stops.
     */
    public String voiceFilePath;
    public Handler handler;
    public GLSurfaceView playView;
    public AudioRecorder recorder;
    /**
     * Kept in a field so its own button listeners can dismiss it; shown when the permission was
     * refused and no rationale should be shown.
     */
    public AlertDialog settingsDialog;
    /**
     * Counterpart of settingsDialog for the case where the system still allows a rationale, and
     * its positive button asks again.
     */
    public AlertDialog rationaleDialog;

    /**
     * Left action-bar button: same shutdown path as the back button.
     */
    public void OnClickedLeftButton(View view) {
        this.releasePlayback();
        this.finish();
    }

    public void OnClickedStopButton(View view) {
        AppContext.mediaImporter.changeListener.stopAndWait();
    }

    /**
     * togglePlayback returns the new state; state 1 gets the same image the handler sets when
     * playback starts from the beginning, any other value the image used when playback ends.
     */
    public void OnClickedPlayButton(View button) {
        int state =
            AppContext.mediaImporter.changeListener.togglePlayback();
        if (1 == state)
        {
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_14));
        }
        else
        {
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
        }
    }

    /**
     * Position is divided by 1000 before adding 10, and seekTo takes the same unit the seek bar
     * computes; for example a position of 25,400 gives 25 + 10 = 35.
     */
    public void OnClickedForwardButton(View view) {
        PlaybackController controller = AppContext.mediaImporter.changeListener;
        long v = controller.getPosition() / 1000L + 10L;
        controller.seekTo(((int)v));
    }

    /**
     * Same conversion as the forward button but ten units back; a position of 25,400 gives 25 - 10
     * = 15.
     */
    public void OnClickedBackwardButton(View view) {
        PlaybackController controller = AppContext.mediaImporter.changeListener;
        long v = controller.getPosition() / 1000L - 10L;
        controller.seekTo(((int)v));
    }

    /**
     * The tag was set in refreshAudioList to the segment id of the row this delete button belongs
     * to.
     */
    public void OnClickedDelItemButton(View view) {
        AppContext.mediaImporter.changeListener.stopAndWait();
        int segmentId = (Integer) view.getTag();
        Track voiceTrack = AppContext.mediaImporter.timeline.voiceTrack;
        // If the segment is already gone, nothing is removed and playback stays stopped because
        // restart is not reached.
        if (voiceTrack.findSegmentById(segmentId) == null)
        {
            return;
        }
        // Playback is stopped first and restarted only after the tracks are flushed and the list
        // redrawn, so the player never runs against a half-edited track.
        voiceTrack.removeSegmentById(segmentId);
        AppContext.mediaImporter.timeline.flushTracks();
        this.refreshAudioList();
        AppContext.mediaImporter.changeListener.restart();
    }

    /**
     * Acts as a toggle on recorder.state: any state other than 1 starts a take, state 1 ends it.
     */
    public void OnClickedRecordButton(View view) {
        Button button = (Button) view;
        // state 1 means a recording is in progress
        if(recorder.state != 1)
        {
            int i;
            if(ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) i = 1; else {
                i = 0;
            }
            if(i == 0)
            {
                String[] arrays = {"android.permission.RECORD_AUDIO"};
                // Request code 102 is what onRequestPermissionsResult checks to resume this same
                // start path once the user answers.
                ActivityCompat.requestPermissions(this, arrays, 102);
                return;
            }

            // Captured before the recorder starts so the clip is later placed at the moment
            // playback was at when recording began.
            long time_info_pos = AppContext.mediaImporter.changeListener.getPosition();
            recordStartTime = (int) time_info_pos;
            String s = formatFileTime(recordStartTime);
            String base_path = AppContext.projectsDir;
            String sep_path = File.separator;
            String name = AppContext.mediaImporter.projectId;
            // Produces projectsDir/projectId/HH_MM_SS_millis_voice.mp3; a take at position 65,000
            // gives a name starting "00_01_05_", and the current time in milliseconds
            // distinguishes takes started at the same position.
            voiceFilePath = base_path + sep_path + name + sep_path + s + "_" + System.currentTimeMillis() + "_voice.mp3";

            try
            {
                // The recording images change only if start returns true; a runtime failure is
                // reported to the log database and leaves the screen in its idle look.
                if(recorder.start(this.voiceFilePath))
                {
                    button.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_10_d));
                    View v2 = findViewById(R.id.record_state);
                    v2.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_2));
                }
            }
            catch(RuntimeException e)
            {
                ErrorReporter.report(e, AppContext.logDatabase);
            }

            return;
        }

        // Playback is halted before the recorder stops so the track can be edited while nothing is
        // playing.
        AppContext.mediaImporter.changeListener.stopAndWait();
        recorder.stop();
        ImageTrack voiceTrack = AppContext.mediaImporter.timeline.voiceTrack;
        // The new clip takes the voice track's next segment id and index, so it is numbered after
        // every existing take.
        AudioClip clip = new AudioClip(1, 1, voiceTrack.nextSegmentId(), voiceTrack.trackType, AppContext.mediaImporter.projectId, voiceTrack.nextSegmentIndex());
        String uri_string =  Uri.fromFile(new File(voiceFilePath)).toString();
        boolean ret = clip.open(uri_string, voiceFilePath);
        // If the recorded file cannot be opened the take is not added to the track, but the list
        // refresh, button reset and playback restart below still run.
        if(ret)
        {
            clip.setStartTime(recordStartTime, false);
            voiceTrack.addSegment(clip);
            clip.insertSegmentRow();
            AppContext.mediaImporter.timeline.adjustClip(clip, recordStartTime);
        }

        this.refreshAudioList();
        button.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_3));
        View v = findViewById(R.id.record_state);
        v.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_1));
        AppContext.mediaImporter.changeListener.restart();
    }

    /**
     * Rebuilds the whole list from scratch on each call, so it can be called after any add or
     * delete without tracking which rows changed.
     */
    @SuppressLint(value={"InflateParams"})
    public final void refreshAudioList() {
        if(AppContext.mediaImporter == null)
        {
            return;
        }
        LayoutInflater li = getLayoutInflater();
        ViewGroup audioList = findViewById(R.id.list_audio);
        audioList.removeAllViews();
        Track voiceTrack = AppContext.mediaImporter.timeline.voiceTrack;
        // Each row shows the start and end time of one segment, in track order, with a delete
        // button.
        for(int i = 0; i < voiceTrack.getSegmentCount(); ++i) {
            ViewGroup viewgroup = (ViewGroup) li.inflate(R.layout.audio_list_edit_item, null);
            Button button = (Button)viewgroup.findViewById(R.id.audio_list_item_del_button);
            int segmentId = voiceTrack.getSegmentAt(i).segmentId;
            // This tag is the link OnClickedDelItemButton uses to find which segment to remove.
            button.setTag(segmentId);
            TextView textview = viewgroup.findViewById(R.id.audio_list_item_time);
            // Every segment on the voice track is read as an AudioClip here, which matches how
            // OnClickedRecordButton adds them.
            AudioClip clip = ((AudioClip)voiceTrack.getSegmentAt(i));
            long starttime = clip.startTime;
            long endtime = clip.endTime;
            textview.setText(this.formatTime(starttime) + "--" + this.formatTime(endtime));
            audioList.addView(viewgroup);

        }

    }

    /**
     * Builds the screen only once the activity is in portrait, wires the seek bar and the progress
     * handler, creates the recorder and attaches the player's surface.
     */
    @Override
    @SuppressLint(value={"HandlerLeak", "SetTextI18n", "SourceLockedOrientationActivity"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int requestedOrientation = this.getRequestedOrientation();
        // If the orientation has to be changed, the method returns without building the layout;
        // the rest runs only in a call made while already portrait.
        if(requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        this.setContentView(R.layout.activity_add_voice);
        ActionBar helper = this.getSupportActionBar();
        if(helper != null) {
            helper.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            helper.setElevation(0f);
            helper.setCustomView(R.layout.activity_action_bar_custom_view_x);
            TextView textview = helper.getCustomView().findViewById(R.id.mid_title);
            textview.setText(this.getString(R.string.add_voice_description_nav));
            helper.getCustomView().findViewById(R.id.right_button).setVisibility(View.GONE);
        }

        // Without a loaded project there is nothing to play or record against, so the screen
        // closes at once.
        if(AppContext.mediaImporter == null)
        {
            this.finish();
            return;
        }
        TextView textview2 = this.findViewById(R.id.played_time);
        textview2.setText("00:00:00");
        TextView textview3 = this.findViewById(R.id.video_time);
        textview3.setText(this.formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
        ((SeekBar)this.findViewById(R.id.play_ProgressBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            // Converts the percentage where the drag ended into a seek target: with totalDuration
            // 120,000 the total becomes 120, and progress 25 gives 120 * 25 / 100 = 30.
            public void onStopTrackingTouch(SeekBar seekbar) {
                int progress = seekbar.getProgress();
                long duration_total = AppContext.mediaImporter.timeline.videoTrack.totalDuration / 1000L;
                int pos = (int)(duration_total * ((long)progress) / 100L);
                AppContext.mediaImporter.changeListener.seekTo(pos);
            }
        });
        this.released = false;
        // Runs on the main looper so the view updates below happen on the UI thread whoever sends
        // the message.
        this.handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint(value={"SetTextI18n"})
            public void handleMessage(Message msg) {
                // After releasePlayback, messages are passed to the base class without touching
                // views that may be going away.
                if(released) {
                    super.handleMessage(msg);
                    return;
                }
                switch(msg.what) {
                    // playback progress
                    case 5: {
                        TextView textView_played_time = findViewById(R.id.played_time);
                        textView_played_time.setText(formatTime(msg.arg1));
                        TextView textView_video_time = findViewById(R.id.video_time);
                        textView_video_time.setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
                        ProgressBar progressbar = findViewById(R.id.play_ProgressBar);
                        // Percentage of the video played: arg1 of 30,000 against a total of
                        // 120,000 gives 30,000 * 100 / 120,000 = 25.
                        progressbar.setProgress((int) (msg.arg1 * 100 / AppContext.mediaImporter.timeline.videoTrack.totalDuration));
                        break;
                    }
                    // playback reached the end
                    case 4: {
                        TextView textView_played_time = findViewById(R.id.played_time);
                        textView_played_time.setText(formatTime(msg.arg1));
                        textView_played_time = findViewById(R.id.video_time);
                        textView_played_time.setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
                        ProgressBar prog = findViewById(R.id.play_ProgressBar);
                        prog.setProgress(100);
                        View v = findViewById(R.id.play_button);
                        v.setBackground(ContextCompat.getDrawable(AddVoiceActivity.this, R.drawable.b5_11));
                        break;
                    }
                    // playback started from the beginning
                    case 3: {
                        TextView textView_played_time  = findViewById(R.id.played_time);
                        textView_played_time.setText("00:00:00");
                        textView_played_time = findViewById(R.id.video_time);
                        textView_played_time.setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
                        ProgressBar prog = findViewById(R.id.play_ProgressBar);
                        prog.setProgress(0);
                        View v = findViewById(R.id.play_button);
                        v.setBackground(ContextCompat.getDrawable(AddVoiceActivity.this, R.drawable.b5_14));
                        break;
                    }
                }

                super.handleMessage(msg);
            }
        };
        // Published so playback messages reach this screen; onStart sets it again and
        // releasePlayback clears it.
        AppContext.handler = this.handler;
        this.playView = this.findViewById(R.id.play_view);

        // Created before the project checks below, so onDestroy and releasePlayback always find a
        // recorder once the layout has been built.
        recorder = new AudioRecorder();
        if(AppContext.mediaImporter == null)
        {
            return;
        }

        if(AppContext.mediaImporter.changeListener == null)
        {
            return;
        }
        AppContext.mediaImporter.changeListener.setSurfaceView(this.playView);
        this.refreshAudioList();
        // Only set when the surface is attached, so onPostResume does its layout-and-play step
        // only in that case.
        this.resumePending = true;
    }
    /**
     * Shutdown shared by the left button and back press; it must run before finish so no take is
     * left open and the caller gets a result.
     */
    public void releasePlayback()
    {
        if(recorder.state == 1)
        {
            // a take still recording ends as the record button ends it
            this.OnClickedRecordButton(findViewById(R.id.add_voice_activity_100011));
        }
        // Tracks are flushed before playback stops and before the handler is unhooked, after any
        // open take has been added by the record-button path above.
        AppContext.mediaImporter.timeline.flushTracks();
        AppContext.mediaImporter.changeListener.stopAndWait();
        AppContext.handler = null;
        this.released = true;
        Intent new_add = new Intent();
        // The result carries an empty Intent; RESULT_OK is returned whether or not anything was
        // recorded.
        this.setResult(RESULT_OK, new_add);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed()
    {
        this.releasePlayback();
        this.finish();
    }

    /**
     * On the first resume after creation, waits AppContext.delayMillis, then sizes the play view
     * and toggles playback.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        if(this.resumePending) {
            this.resumePending = false;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AddVoiceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(playView != null){
                                // 停止当前播放
                                AppContext.mediaImporter.changeListener.stopAndWait();
                                // 根据屏幕尺寸重新计算参数
                                ViewGroup.LayoutParams pv = LayoutUtils.computeLayoutParams(((ViewGroup)findViewById(R.id.PlayArea)), playView, AppContext.outputWidth, AppContext.outputHeight);
                                // Playback is already stopped at this point, so the togglePlayback
                                // below switches it on again and the returned state picks the
                                // button image as in OnClickedPlayButton.
                                if(null != pv) {
                                    //1 更新播放View
                                    playView.setLayoutParams(pv);
                                    //2 更新ButtonPlay
                                    View vPlay = findViewById(R.id.play_button);
                                    if(vPlay != null) {
                                        int play_resource_id = R.drawable.b5_11;
                                        int state = AppContext.mediaImporter.changeListener.togglePlayback();
                                        if(1 == state)
                                        {
                                            play_resource_id = R.drawable.b5_14;
                                        }
                                        vPlay.setBackground(ContextCompat.getDrawable(AddVoiceActivity.this, play_resource_id));
                                    }
                                }
                            }
                        }
                    });
                }
            }, AppContext.delayMillis);
            // The first wait may be longer; afterwards it is capped at 250 and the cap is saved
            // through LayoutUtils.saveConfig so later visits use it.
            if(AppContext.delayMillis > 250) {
                AppContext.delayMillis = 250;
                LayoutUtils.saveConfig(this);
            }
        }
    }
    @Override
    public void onPause()
    {
        // Reads AppContext.playbackController and its playState here, not
        // mediaImporter.changeListener as the other handlers do.
        PlaybackController controller = AppContext.playbackController;

        // Pause playback if it is playing.
        if(1 == controller.playState)
        {
            // Toggling from state 1 pauses playback, and the button shows the same image the
            // handler uses when playback ends.
            controller.toggleState();
            View v = findViewById(R.id.play_button);
            if(v != null)
            {
                v.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
            }
        }

        super.onPause();
    }
    /**
     * Releases the recorder only when a take is still running; state 1 means recording, as in the
     * record button.
     */
    @Override
    public void onDestroy()
    {
        // a take still recording when the screen goes lets go of the microphone
        if(recorder != null && recorder.state == 1)
        {
            recorder.stop();
        }
        super.onDestroy();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Only the microphone request made with code 102 is handled here.
        if(requestCode == 102)
        {
            // When granted, the start path of OnClickedRecordButton is repeated, taking the record
            // button by its id since no view is passed in.
            boolean isok = LayoutUtils.allGranted(grantResults);
            if(isok)
            {
                long pos = AppContext.mediaImporter.changeListener.getPosition();
                recordStartTime = (int)pos;
                String s = formatFileTime(recordStartTime);
                Button button = (Button)findViewById(R.id.add_voice_activity_100011);
                String base_path = AppContext.projectsDir;
                String sep_path = File.separator;
                voiceFilePath = base_path + sep_path + AppContext.mediaImporter.projectId + sep_path + s + "_" + System.currentTimeMillis() + "_voice.mp3";
                try {
                        boolean startResult = recorder.start(voiceFilePath);
                        if(startResult) {
                            button.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_10_d));
                            View v1 = findViewById(R.id.record_state);
                            v1.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_2));
                        }
                } catch (RuntimeException e) {
                    ErrorReporter.report(e, AppContext.logDatabase);
                }
            }else{
                // False after a refusal means the system will not show the request again, so the
                // user is sent to the app's settings page instead of being asked again.
                boolean shouldRequest = shouldShowRequestPermissionRationale(permissions[0]);

                if (!shouldRequest) {
                    // 用户勾选了不再提示时，直接提示用户去应用设置
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(this.getString(R.string.permission_text)).setMessage(this.getString(R.string.requset_record_voice_permission_failed_text)).setPositiveButton(this.getString(R.string.go_to_setting_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(dialog != null && settingsDialog.isShowing()) {
                                settingsDialog.dismiss();
                            }

                            // Opens the system details page for this app's own package, where the
                            // permission can be switched on by hand.
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", AddVoiceActivity.this.getPackageName(), null));
                            AddVoiceActivity.this.startActivity(intent);
                        }
                    }).setNegativeButton(this.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(dialog != null && settingsDialog.isShowing()) {
                                settingsDialog.dismiss();
                            }

                        }
                    });
                    this.settingsDialog = builder.create();
                    this.settingsDialog.setCanceledOnTouchOutside(true);
                    this.settingsDialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(this.getString(R.string.permission_text)).setMessage(this.getString(R.string.requset_record_voice_permission_failed_text)).setPositiveButton(this.getString(R.string.go_to_setting_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(rationaleDialog != null && rationaleDialog.isShowing()) {
                                rationaleDialog.dismiss();
                            }

                            // Asks again with the same request code, so the answer comes back into
                            // this method.
                            String[] permissions = new String[]{"android.permission.RECORD_AUDIO"};
                            ActivityCompat.requestPermissions(AddVoiceActivity.this, permissions, 102);
                        }
                    }).setNegativeButton(this.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(dialog != null && rationaleDialog.isShowing()) {
                                rationaleDialog.dismiss();
                            }

                        }
                    });
                    this.rationaleDialog = builder.create();
                    this.rationaleDialog.setCanceledOnTouchOutside(true);
                    this.rationaleDialog.show();
                }

            }
        }
    }

    /**
     * Publishing the handler before super.onStart means progress messages reach this screen again
     * whenever it becomes visible.
     */
    @Override
    public void onStart()
    {
        AppContext.handler = this.handler;
        super.onStart();
    }

    /**
     * Formats milliseconds as HH:MM:SS with two-digit fields; 3,725,000 gives 3725 seconds, so
     * 01:02:05, and hours of 100 or more are printed in full.
     */
    public final String formatTime(long mSec) {
        long time = 1L;
        // Zero or negative input is treated as 1 ms, which prints as 00:00:00.
        if (mSec > 0L) {
            time = mSec;
        }

        time /= 1000L;
        long hour = time / 3600L;
        String strHour;
        if (hour < 10L) {
            strHour = "0" + hour;
        } else {
            strHour = String.valueOf(hour);
        }

        strHour = strHour + ":";
        long minute = time % 3600L / 60L;
        if (minute < 10L) {
            strHour = strHour + "0" + minute;
        } else {
            strHour = strHour + minute;
        }

        strHour = strHour + ":";
        long second = time % 60L;
        if (second < 10L) {
            strHour = strHour + "0" + second;
        } else {
            strHour = strHour + second;
        }

        return strHour;
    }
    /**
     * Same layout as formatTime but with underscores for use in file names and without the clamp
     * for values of zero or below; 65,000 gives 00_01_05.
     */
    public final String formatFileTime(long mSec) {
        long time = mSec;
        time /= 1000L;
        long hour = time / 3600L;
        String strHour;
        if (hour < 10L) {
            strHour = "0" + hour;
        } else {
            strHour = String.valueOf(hour);
        }

        strHour = strHour + "_";
        long minute = time % 3600L / 60L;
        if (minute < 10L) {
            strHour = strHour + "0" + minute;
        } else {
            strHour = strHour + minute;
        }

        strHour = strHour + "_";
        long second = time % 60L;
        if (second < 10L) {
            strHour = strHour + "0" + second;
        } else {
            strHour = strHour + second;
        }

        return strHour;
    }
}

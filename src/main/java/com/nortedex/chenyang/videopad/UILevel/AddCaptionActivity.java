/*
 * Shows the open project's captions under a GLSurfaceView preview and leads to the caption
 * editors. onCreate installs progressHandler as AppContext.handler, so the engines' messages
 * update the played time and the play button. It also gives playView to the shared
 * PlaybackController and adds one button per overlay-track segment. onPostResume sizes the preview
 * once, after a delay. Leaving by "add" or by back stops playback first; back also clears
 * AppContext.handler.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.videopad.R;

import app.common.AppContext;
import app.common.LayoutUtils;
import app.preview.CaptionSegmentClickListener;
import app.timeline.ImageTrack;
import app.timeline.TextSegment;

/**
 * <h1>字幕列表</h1>
 * The captions of the open project over a preview of the timeline: a caption opens EditTextDescriptionActivity,
 * "add" opens AddTextDescriptionActivity at the previewed time.
 */
public class AddCaptionActivity extends AppCompatActivity {
    /**
     * The playback position read when "add" is pressed, passed to AddTextDescriptionActivity as
     * the "curTime" extra.
     */
    public int currentTime;
    public GLSurfaceView playView;
    public Handler progressHandler;
    /**
     * Set in onCreate and cleared on the first onPostResume, so the preview is resized once per
     * creation, not on every resume.
     */
    public boolean layoutPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_caption);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0);
            actionBar.setCustomView(R.layout.activity_action_bar_custom_view_x);
            TextView titleView = actionBar.getCustomView().findViewById(R.id.mid_title);
            titleView.setText(getString(R.string.add_caption_nav));
            actionBar.getCustomView().findViewById(R.id.right_button).setVisibility(View.GONE);
        }

        // 播放进度
        progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.arg1 is the position, formatted like the caption start times. For example,
                // 3725000 gives "01:02:05".
                if (5 == msg.what) {
                    TextView playedTimeView = findViewById(R.id.played_time);
                    playedTimeView.setText(formatTime(msg.arg1));
                } else if (4 == msg.what) {
                    findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(AddCaptionActivity.this, R.drawable.b4_7));
                }
                super.handleMessage(msg);
            }
        };
        // The engines post to whichever handler is here, so this screen must register before
        // playback starts. onBackPressed sets it back to null.
        AppContext.handler = progressHandler;
        playView = findViewById(R.id.play_view);
        AppContext.playbackController.setSurfaceView(playView);
        layoutPending = true;

        // 字幕列表: start time and text, tagged with the segment id
        LinearLayout captionList = findViewById(R.id.caption_list);
        // Each segment is cast to TextSegment, so any other segment type on the overlay track
        // would throw ClassCastException here.
        ImageTrack textTrack = AppContext.mediaImporter.timeline.overlayTrack;
        for (int i = 0; i < textTrack.getSegmentCount(); i++) {
            TextSegment segment = (TextSegment) textTrack.getSegmentAt(i);
            Button item = new Button(this);
            item.setAllCaps(false);
            item.setText(formatTime(segment.startTime) + "  " + segment.text);
            // The segment id is put on the button's tag because every button shares one listener
            // type, and a click passes only the clicked view.
            item.setTag(segment.segmentId);
            item.setOnClickListener(new CaptionSegmentClickListener(this));
            captionList.addView(item);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (layoutPending) {
            layoutPending = false;
            // The delay (1500 ms unless changed) gives PlayArea time to be laid out before its
            // size is used.
            progressHandler.postDelayed(new Runnable() {
                public void run() {
                    ViewGroup.LayoutParams layoutParams = LayoutUtils.computeLayoutParams((ViewGroup) findViewById(R.id.PlayArea), playView, AppContext.outputWidth, AppContext.outputHeight);
                    // When computeLayoutParams returns null, playView keeps its current size.
                    if (null != layoutParams) {
                        playView.setLayoutParams(layoutParams);
                    }
                }
            }, AppContext.delayMillis);
        }
    }

    @Override
    public void onPause() {
        // playState 1 is the playing state, so toggling here pauses. The button is switched to the
        // not-playing image to match.
        if (1 == AppContext.playbackController.playState) {
            AppContext.playbackController.toggleState();
            findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(this, R.drawable.b4_7));
        }
        super.onPause();
    }

    /**
     * <h1>播放按钮</h1>
     */
    public void OnClickedPlayButton(View view) {
        Drawable dwa;
        // toggleState returns the new state: 1 shows the image used while playing, anything else
        // shows the not-playing image.
        if (1 != AppContext.playbackController.toggleState()) {
            dwa = ContextCompat.getDrawable(this, R.drawable.b4_7);
        } else {
            dwa = ContextCompat.getDrawable(this, R.drawable.b4_3);
        }
        view.setBackground(dwa);
    }

    /**
     * <h1>添加字幕按钮</h1>: a new caption at the previewed time
     */
    public void OnClickedAddTextButton(View view) {
        // Playback is stopped and waited on before getPosition, so the time read no longer moves.
        AppContext.playbackController.stopAndWait();
        currentTime = (int) AppContext.playbackController.getPosition();
        Intent intent = new Intent(this, AddTextDescriptionActivity.class);
        intent.putExtra("curTime", currentTime);
        startActivity(intent);
        // Closing this screen keeps it from staying under AddTextDescriptionActivity. Its caption
        // list is built only in onCreate.
        finish();
    }

    public void OnClickedLeftButton(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. The screen stops the player, clears
        // AppContext.handler so no later message reaches this finished activity, then closes
        // itself.
        AppContext.playbackController.stopAndWait();
        AppContext.handler = null;
        finish();
    }

    /**
     * Splits milliseconds into zero-padded hours, minutes and seconds and drops the remainder
     * below one second. For example, 59999 gives "00:00:59". Hours of 100 or more print every
     * digit.
     */
    public final String formatTime(long time) {
        long seconds = time / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds %= 60;
        String hoursString = (hours < 10) ? "0" + hours : String.valueOf(hours);
        String minutesString = (minutes < 10) ? "0" + minutes : String.valueOf(minutes);
        String secondsString = (seconds < 10) ? "0" + seconds : String.valueOf(seconds);
        return hoursString + ":" + minutesString + ":" + secondsString;
    }
}

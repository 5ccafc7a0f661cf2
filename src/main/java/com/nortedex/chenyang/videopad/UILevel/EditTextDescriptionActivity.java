/*
 * Edits the text, display length, alignment and start time of one overlay text segment, chosen by
 * the "segmentId" extra, with "curTime" supplying the position used by the current-time option.
 * onCreate loads the segment into the text and length fields and registers this activity as
 * listener for both radio groups. onResume checks the radio buttons that match the segment. Edits
 * change the in-memory segment immediately. saveText runs from the left button and from back: it
 * validates the text, applies the length, updates the segment_info and text_segment_info rows, and
 * opens AddCaptionActivity. The advanced button opens EditTextPosActivity, and the right button
 * deletes the segment after confirmation.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nortedex.chenyang.videopad.R;

import app.log.LogDatabase;

import app.timeline.TextSegment;

import app.common.AppContext;

import java.util.Objects;

public class EditTextDescriptionActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    public TextSegment segment;
    public int segmentId;
    /**
     * Taken from the "curTime" extra, defaulting to 0, and used as the new start when the
     * current-time option is checked.
     */
    public int currentTime;

    /**
     * Returns true only when the text is non-empty and both database updates succeed. Empty text
     * shows a dialog and returns false before the segment is touched, and a false result keeps
     * this screen open.
     */
    public boolean saveText() {
        EditText textInput = (EditText) findViewById(R.id.text_description);
        if (textInput.getText().toString().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.please_input_text));
            builder.setPositiveButton(getString(R.string.OK_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return false;
        }

        segment.setText(textInput.getText().toString());

        EditText textLengthInput = (EditText) findViewById(R.id.text_time_set_length);
        // A length that cannot be parsed falls back to 3 seconds and anything below 1 becomes 1.
        // Seconds are then turned into milliseconds, so an entry of "5" sets 5000.
        int inputLength = 3;
        try {
            inputLength = Integer.parseInt(textLengthInput.getText().toString());
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (inputLength < 1) inputLength = 1;
        segment.setLength(inputLength * 1000L, false);
        Objects.requireNonNull(segment);
        try {
            // All values are bound as strings, and the row is matched on segment, track and
            // project ids together.
            String sql = "UPDATE segment_info SET segment_description=?, segment_index=?, segment_length=?"
                    + ", segment_start_time=?, segment_end_time=? WHERE segment_id=? AND track_id=? AND project_id=?";
            // A SQLException makes saveText return false; when only the second update fails, the
            // first one has already been written.
            AppContext.dbHelper.getWritableDatabase().execSQL(sql, new Object[]{
                    String.valueOf(segment.text), String.valueOf(segment.index), String.valueOf(segment.length),
                    String.valueOf(segment.startTime), String.valueOf(segment.endTime), String.valueOf(segment.segmentId),
                    String.valueOf(segment.trackId), String.valueOf(segment.projectId)});
        } catch (SQLException e) {
            e.getMessage();
            LogDatabase log = AppContext.logDatabase;
            e.getLocalizedMessage();
            Objects.requireNonNull(log);
            return false;
        }
        try {
            String sql = "UPDATE text_segment_info SET text_alignment=?, text_color=?, text_size=?, text_style=?"
                    + ", text_effect=? WHERE segment_id=? AND track_id=? AND project_id=?";
            AppContext.dbHelper.getWritableDatabase().execSQL(sql, new Object[]{
                    String.valueOf(segment.alignment), String.valueOf(segment.textColor),
                    String.valueOf(segment.textSize), String.valueOf(segment.fontIndex),
                    String.valueOf(segment.fontStyle), String.valueOf(segment.segmentId),
                    String.valueOf(segment.trackId), String.valueOf(segment.projectId)});
        } catch (SQLException e) {
            e.getMessage();
            LogDatabase log = AppContext.logDatabase;
            e.getLocalizedMessage();
            Objects.requireNonNull(log);
            return false;
        }

        // Reached only after both updates succeed; the caller finishes this activity once true is
        // returned.
        Intent intent = new Intent(EditTextDescriptionActivity.this, AddCaptionActivity.class);
        startActivity(intent);
        return true;
    }

    public void OnClickedAddTimeButton(View view) {
        EditText textLengthInput = (EditText) findViewById(R.id.text_time_set_length);

        // A parseable field value wins; otherwise the segment length in whole seconds is used, so
        // 4500 ms gives 4. Adding 1 then sets 5 and 5000 ms, with no upper bound.
        int inputLength = (int) (segment.length / 1000.0f);
        try {
            inputLength = Integer.parseInt(textLengthInput.getText().toString());
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
        inputLength += 1;

        textLengthInput.setText(String.valueOf(inputLength));
        segment.setLength(inputLength * 1000L, false);
    }

    public void OnClickedDecTimeButton(View view) {
        EditText textLengthInput = (EditText) findViewById(R.id.text_time_set_length);

        // Same parsing as the add button, but the result is clamped so it never drops below 1: an
        // entry of "1" stays 1.
        int inputLength = (int) (segment.length / 1000.0f);
        try {
            inputLength = Integer.parseInt(textLengthInput.getText().toString());
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
        inputLength -= 1;
        if (inputLength < 1) inputLength = 1;

        textLengthInput.setText(String.valueOf(inputLength));
        segment.setLength(inputLength * 1000L, false);
    }

    /**
     * Checks the text as saveText does but writes nothing to the database. It applies the length
     * through setLength with true, marks the segment prepared, and hands the same segment id to
     * the position screen.
     */
    public void OnClickedLayoutAdvancedSetting(View view) {
        EditText textInput = (EditText) findViewById(R.id.text_description);
        if (textInput.getText().toString().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.please_input_text));
            builder.setPositiveButton(getString(R.string.OK_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return;
        }

        segment.setText(textInput.getText().toString());

        EditText textLengthInput = (EditText) findViewById(R.id.text_time_set_length);
        int inputLength = 3;
        try {
            inputLength = Integer.parseInt(textLengthInput.getText().toString());
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (inputLength < 1) inputLength = 1;
        textLengthInput.setText(String.valueOf(inputLength));

        segment.setLength(inputLength * 1000L, true);
        AppContext.mediaImporter.timeline.overlayTrack.setStatus(0);
        segment.prepared = true;
        AppContext.mediaImporter.timeline.overlayTrack.setStatus(1);

        Intent intent = new Intent(EditTextDescriptionActivity.this, EditTextPosActivity.class);
        intent.putExtra("segmentId", segmentId);
        startActivity(intent);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A cleared group reports an id with no view, so findViewById returns null and nothing is
        // applied. The check() calls in onResume also arrive here, which reapplies the matching
        // alignment or start time.
        RadioButton checked = (RadioButton) findViewById(checkedId);
        if (checked == null || !checked.isChecked()) return;
        if (group.getId() == R.id.text_layout_set) {
            switch (checkedId) {
                case R.id.text_layout_set_center:
                    // Alignment codes are 0 for centre, 4 for left-top and 8 for right-bottom;
                    // onResume maps the same codes back to buttons.
                    segment.setAlignment(0);
                    break;
                case R.id.text_layout_set_left_top:
                    segment.setAlignment(4);
                    break;
                case R.id.text_layout_set_right_bottom:
                    segment.setAlignment(8);
                    break;
            }
        } else if (group.getId() == R.id.text_time_set) {
            // Any other checked button, such as the head option, keeps the start at 0. The tail
            // option ends the segment at the video's end: a 60000 total and a 3000 length give a
            // start of 57000.
            int start = 0;
            switch (checkedId) {
                case R.id.text_time_set_cur:
                    start = currentTime;
                    break;
                case R.id.text_time_set_tail:
                    start = (int) (AppContext.mediaImporter.timeline.videoTrack.totalDuration - segment.length);
                    break;
            }
            AppContext.mediaImporter.timeline.adjustClip(segment, start);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text_description);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0.0f);
            actionBar.setCustomView(R.layout.activity_preview_audio_action_bar_custom_view);
            TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.mid_title);
            titleView.setText(getString(R.string.edit_text_description_nav));
        }
        Intent intent = getIntent();
        segmentId = intent.getIntExtra("segmentId", -1);
        currentTime = intent.getIntExtra("curTime", 0);
        // An unknown id leaves segment null and ends setup before the fields are filled or the
        // listeners registered.
        segment = (TextSegment) AppContext.mediaImporter.timeline.overlayTrack.findSegmentById(segmentId);
        if (segment == null) return;

        EditText textInput = (EditText) findViewById(R.id.text_description);
        // A segment with no text shows "@" instead of an empty field.
        textInput.setText(segment.text == null ? "@" : segment.text);
        EditText textLengthInput = (EditText) findViewById(R.id.text_time_set_length);
        // Milliseconds are shown as whole seconds and truncated, so 2500 appears as "2".
        textLengthInput.setText(String.valueOf(segment.length / 1000L));

        RadioGroup alignments = (RadioGroup) findViewById(R.id.text_layout_set);
        alignments.setOnCheckedChangeListener(this);
        RadioGroup time_setting = (RadioGroup) findViewById(R.id.text_time_set);
        time_setting.setOnCheckedChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (segment == null) return;
        RadioGroup alignments = (RadioGroup) findViewById(R.id.text_layout_set);
        switch (segment.alignment) {
            case 0:
                alignments.check(R.id.text_layout_set_center);
                break;
            case 4:
                alignments.check(R.id.text_layout_set_left_top);
                break;
            case 8:
                alignments.check(R.id.text_layout_set_right_bottom);
                break;
            default:
                alignments.clearCheck();
                break;
        }
        RadioGroup time_setting = (RadioGroup) findViewById(R.id.text_time_set);
        // Only head and tail can be recognised again: a start of 0 is head, a start equal to
        // totalDuration minus length is tail, and any other start clears the group.
        if (0L == segment.startTime) {
            time_setting.check(R.id.text_time_set_head);
        } else if (segment.startTime == AppContext.mediaImporter.timeline.videoTrack.totalDuration - segment.length) {
            time_setting.check(R.id.text_time_set_tail);
        } else {
            time_setting.clearCheck();
        }
    }

    /**
     * The screen closes only when saveText succeeds; on failure it stays open with the user's
     * input.
     */
    public void OnClickedLeftButton(View view) {
        if (saveText())
            finish();
    }

    public void OnClickedRightButton(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_to_delete_text));
        EditTextDescriptionActivity activity = this;
        builder.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppContext.mediaImporter.timeline.overlayTrack.removeSegmentById(segmentId);
                Intent intent = new Intent(activity, AddCaptionActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.no_btn), null);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the left button, so a failed save keeps the screen open instead of
        // leaving.
        if (saveText())
            finish();
    }
}

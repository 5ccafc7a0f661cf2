/*
 * Creates a text overlay segment on the timeline's overlay track as soon as the screen opens, lets
 * the user set its alignment, start position and length, and then either stores it in two database
 * tables or removes it from the track. onCreate builds the segment at the "curTime" extra, and
 * onResume sets the radio groups to match its current state. The radio listener, the plus and
 * minus buttons and the two confirm buttons all write back into the same textSegment field. The
 * discard dialog and the position editor find the segment again through segmentId. The segment
 * keeps its length in milliseconds, and the length field shows it in whole seconds.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nortedex.chenyang.videopad.R;

import java.util.Objects;

import app.timeline.ImageTrack;
import app.timeline.TextSegment;
import app.timeline.Track;
import app.log.LogDatabase;
import app.common.AppContext;

public class AddTextDescriptionActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Stays -1 until onCreate copies the new segment's id here; the discard dialog and the
     * position editor both use this value.
     */
    public int segmentId;
    public TextSegment textSegment;
    /**
     * Comes from the "curTime" extra, or 0 if the extra is absent; it is both the initial start
     * time and the value used by the "current" start option.
     */
    public int curTime;

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onCheckedChanged(RadioGroup group, int checkId) {
        RadioButton button = findViewById(checkId);
        if (button == null)
            return;
        // Calling clearCheck reports an id of -1, for which no view is found, so the null check
        // above already ends those calls; this check skips any button that is not actually
        // selected.
        if (!button.isChecked())
            return;
        // One listener serves both groups, and the group's id decides whether alignment or start
        // time changes.
        if (group.getId() == R.id.text_layout_set) {
            // The alignment codes 0, 4 and 8 must match the reverse mapping in onResume, or the
            // wrong button will be shown as selected.
            switch (checkId) {
                case R.id.text_layout_set_center:
                    textSegment.setAlignment(0);
                    break;
                case R.id.text_layout_set_left_top:
                    textSegment.setAlignment(4);
                    break;
                case R.id.text_layout_set_right_bottom:
                    textSegment.setAlignment(8);
                    break;
            }
        } else if (group.getId() == R.id.text_time_set) {
            int startTime = 0;
            switch (checkId) {
                case R.id.text_time_set_head:
                    startTime = 0;
                    break;
                case R.id.text_time_set_cur:
                    startTime = curTime;
                    break;
                case R.id.text_time_set_tail:
                    // Places the segment so it ends with the video, e.g. a total duration of 30000
                    // and a length of 10000 give a start of 20000.
                    startTime = (int) (AppContext.mediaImporter.timeline.videoTrack.totalDuration - textSegment.length);
                    break;
            }
            // An unmatched id leaves startTime at 0, so the clip is then moved to the head.
            AppContext.mediaImporter.timeline.adjustClip(textSegment, startTime);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text_description);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0);
            actionBar.setCustomView(R.layout.activity_add_text_action_bar_custom_view);
        }
        segmentId = -1;
        Intent intent = getIntent();
        curTime = intent.getIntExtra("curTime", 0);
        RadioGroup layoutGroup = findViewById(R.id.text_layout_set);
        // The listeners are registered before onResume calls check, so those calls also run
        // onCheckedChanged and apply the alignment and start time again.
        layoutGroup.setOnCheckedChangeListener(this);
        RadioGroup timeGroup = findViewById(R.id.text_time_set);
        timeGroup.setOnCheckedChangeListener(this);
        Track textTrack = AppContext.mediaImporter.timeline.overlayTrack;
        // The id and index come from the overlay track's own counters, so the segment is numbered
        // before it is added to that track.
        textSegment = new TextSegment(1, textTrack.nextSegmentId(), textTrack.trackType, AppContext.mediaImporter.projectId, textTrack.nextSegmentIndex());
        textSegment.open("", "");
        // The default length of 10000 ms appears as 10 in the length field.
        textSegment.setLength(10000L, false);
        textSegment.setStartTime(curTime, false);
        textSegment.textColor = "#FF0019";
        textSegment.isNewlyAdded = true;
        textSegment.setTextSize(90.0);
        textSegment.setAlignment(0);
        textSegment.setText(getString(R.string.please_input_text));
        // The segment joins the track at once, before anything is saved, which is why giving up
        // must remove it by id.
        AppContext.mediaImporter.timeline.overlayTrack.addSegment(textSegment);
        AppContext.mediaImporter.timeline.adjustClip(textSegment, curTime);
        segmentId = textSegment.segmentId;
        EditText editText = findViewById(R.id.text_time_set_length);
        // Integer division drops any fraction, e.g. 10500 ms appears as 10.
        editText.setText(String.valueOf(textSegment.length/1000));
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioGroup layoutGroup = findViewById(R.id.text_layout_set);
        // This also runs when the user returns from EditTextPosActivity, so the buttons then
        // reflect any changes made there.
        int alignment = textSegment.alignment;
        switch (alignment) {
            case 4:
                layoutGroup.check(R.id.text_layout_set_left_top);
                break;
            case 0:
                layoutGroup.check(R.id.text_layout_set_center);
                break;
            case 8:
                layoutGroup.check(R.id.text_layout_set_right_bottom);
                break;
            default:
                layoutGroup.clearCheck();
                break;
        }
        RadioGroup timeGroup = findViewById(R.id.text_time_set);
        // The start option is worked out from the start time alone: 0 means head, an exact match
        // with duration minus length means tail, and any other value is shown as current, even if
        // it is not curTime.
        if (0 == textSegment.startTime) {
            timeGroup.check(R.id.text_time_set_head);
        } else if (textSegment.startTime == AppContext.mediaImporter.timeline.videoTrack.totalDuration - textSegment.length) {
            timeGroup.check(R.id.text_time_set_tail);
        } else {
            timeGroup.check(R.id.text_time_set_cur);
        }
    }

    /**
     * Checks and stores the text and length, then opens the position editor without finishing, so
     * this screen resumes afterwards.
     */
    public void OnClickedLayoutAdvancedSetting(View v) {
        EditText editText = findViewById(R.id.text_description);
        String text = editText.getText().toString();
        if (text.isEmpty()) {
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
        textSegment.setText(editText.getText().toString());
        editText = findViewById(R.id.text_time_set_length);
        // Falls back to 3 seconds when the field does not parse, and values below 1 are raised to
        // 1, e.g. "abc" gives 3 and "0" gives 1.
        int length = 3;
        try {
            length = Integer.parseInt(editText.getText().toString());
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (length < 1)
            length = 1;
        // Writes the cleaned value back, so the field matches the length that is stored.
        editText.setText(String.valueOf(length));
        textSegment.setLength(length * 1000L,false);

        ImageTrack track = AppContext.mediaImporter.timeline.overlayTrack;
        track.setStatus(0);
        textSegment.prepared = true;
        track.setStatus(1);
        Intent intent = new Intent(this, EditTextPosActivity.class);
        // The next screen finds this segment on the track through this id.
        intent.putExtra("segmentId", segmentId);
        startActivity(intent);
    }

    /**
     * Checks the text and length the same way as the advanced-setting button, then saves the
     * segment and leaves the screen.
     */
    public void OnClickedRightButton(View v) {
        EditText editText = findViewById(R.id.text_description);
        String text = editText.getText().toString();
        if (text.isEmpty()) {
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
        textSegment.setText(editText.getText().toString());
        editText = findViewById(R.id.text_time_set_length);
        int length = 3;
        try {
            length = Integer.parseInt(editText.getText().toString());
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (length < 1)
            length = 1;
        // Converts seconds to milliseconds, e.g. "5" becomes 5000; unlike the advanced path, the
        // cleaned value is not written back to the field.
        textSegment.setLength(length * 1000L,false);

        // Save the segment row and then its text attributes; the second insert is skipped if the first fails
        ContentValues values = new ContentValues();
        values.put("segment_id", Integer.valueOf(textSegment.segmentId));
        values.put("segment_type", Integer.valueOf(textSegment.type));
        values.put("track_id", Integer.valueOf(textSegment.trackId));
        values.put("project_id", textSegment.projectId);
        values.put("segment_index", Integer.valueOf(textSegment.index));
        values.put("segment_description", textSegment.text);
        values.put("segment_length", Long.valueOf(textSegment.length));
        values.put("segment_start_time", Long.valueOf(textSegment.startTime));
        values.put("segment_end_time", Long.valueOf(textSegment.endTime));
        values.put("decode_type", Integer.valueOf(textSegment.decodeType));
        values.put("brith_type", Integer.valueOf(textSegment.birthType));
        values.put("av_id", Integer.valueOf(textSegment.avId));
        values.put("relate_time", Integer.valueOf(textSegment.relateTime));
        try {
            AppContext.dbHelper.getWritableDatabase().insert("segment_info", null, values);
            // The text attributes go in a separate row, tied to the segment row by the same
            // segment, track and project ids.
            ContentValues textValues = new ContentValues();
            textValues.put("segment_id", Integer.valueOf(textSegment.segmentId));
            textValues.put("track_id", Integer.valueOf(textSegment.trackId));
            textValues.put("project_id", textSegment.projectId);
            textValues.put("text_alignment", Integer.valueOf(textSegment.alignment));
            textValues.put("text_color", textSegment.textColor);
            textValues.put("text_size", Double.valueOf(textSegment.textSize));
            textValues.put("text_style", Integer.valueOf(textSegment.fontIndex));
            textValues.put("text_effect", Integer.valueOf(textSegment.fontStyle));
            AppContext.dbHelper.getWritableDatabase().insert("text_segment_info", null, textValues);
        } catch (SQLException e) {
            LogDatabase logger = AppContext.logDatabase;
            e.getLocalizedMessage();
            Objects.requireNonNull(logger);
        }
        // Finishing after the move means the back button cannot return to this already-saved
        // segment.
        startActivity(new Intent(this, AddCaptionActivity.class));
        finish();
    }

    public void OnClickedAddTimeButton(View view) {
        EditText time = findViewById(R.id.text_time_set_length);
        // Starts from the segment's current length in seconds (10000 ms gives 10), which is used
        // only if the field does not parse.
        int length = (int) (textSegment.length/1000.0f);
        try {
            length = Integer.parseInt(time.getText().toString());
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
        length++;
        time.setText(String.valueOf(length));
        textSegment.setLength(length * 1000L,false);
    }

    public void OnClickedDecTimeButton(View view) {
        EditText time = findViewById(R.id.text_time_set_length);
        int length = (int) (textSegment.length/1000.0f);
        try {
            length = Integer.parseInt(time.getText().toString());
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
        // The length never drops below 1 second, e.g. "1" goes to 0 and is set back to 1.
        length--;
        if (length < 1) {
            length = 1;
        }
        time.setText(String.valueOf(length));
        textSegment.setLength(length * 1000L, false);
    }

    /**
     * Choosing yes removes the unsaved segment from the overlay track and returns to
     * AddCaptionActivity; choosing no only closes the dialog.
     */
    public void confirmGiveUp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_to_give_up_text));
        // Inside the anonymous listener, "this" refers to the listener, so the activity is
        // captured here for the Intent.
        AddTextDescriptionActivity activity = this;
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


    /**
     * The left button and the back key lead to the same discard confirmation.
     */
    public void OnClickedLeftButton(View v) {
        confirmGiveUp();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; the dialog decides whether to leave.
        confirmGiveUp();
    }

}

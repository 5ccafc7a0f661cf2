/*
 * Lets the user pick an RGB text colour for one overlay text segment, chosen by the "segmentId"
 * extra, and stores it on that segment as a "#rrggbb" string. onCreate loads the segment's current
 * colour into selectedColor and wires three seek bars, each of which changes one channel when
 * released. updateColorViews copies selectedColor into the number fields, the bars and the preview
 * swatch. onResume fills a grid with gradient buttons after a delay, and each button carries its
 * colour as a tag. The right button saves and returns RESULT_OK, while the left button and back
 * both ask before returning RESULT_CANCELED.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nortedex.chenyang.videopad.R;

import app.timeline.TextSegment;

import app.common.AppContext;

import app.preview.ColorPickerClickListener;

public class EditTextColorActivity extends AppCompatActivity {
    public EditText redInput;
    public EditText greenInput;
    public EditText blueInput;

    public TextView colorResult;
    public SeekBar redSelector;
    public SeekBar greenSelector;
    public SeekBar blueSelector;

    /**
     * Channels are held as floats from 0 to 1, as Color components are, and are scaled to 0..255
     * only for the bars and fields.
     */
    public Color selectedColor;
    public TextSegment segment;
    public Handler handler;
    /**
     * Becomes true once the user confirms giving up, and is read by the handler created in
     * onCreate.
     */
    public boolean discarded;

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text_color);

        Intent intent = getIntent();
        // A missing id falls back to -1, and setup stops here before any view is bound or the
        // handler is created.
        int segmentId = intent.getIntExtra("segmentId", -1);
        if (segmentId < 0) {
            return;
        }
        segment = (TextSegment) AppContext.mediaImporter.timeline.overlayTrack.findSegmentById(segmentId);

        if (segment == null) return;
        // A segment without a colour string also ends setup; parseColor accepts the "#rrggbb" form
        // that OnClickedRightButton writes.
        if (segment.textColor == null) {
            return;
        } else {
            selectedColor = Color.valueOf(Color.parseColor(segment.textColor));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0.0f);
            actionBar.setCustomView(R.layout.activity_add_text_action_bar_custom_view);
            TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.mid_title);
            titleView.setText(getString(R.string.edit_text_color_nav));
        }
        redInput = (EditText) findViewById(R.id.Rvalue);
        greenInput = (EditText) findViewById(R.id.Gvalue);
        blueInput = (EditText) findViewById(R.id.Bvalue);
        redSelector = (SeekBar) findViewById(R.id.red_selector);
        redSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only this channel comes from the bar, and only on release because
                // onProgressChanged is empty; the other two keep their values, so releasing at 128
                // sets red to 128/255, about 0.502.
                selectedColor = Color.valueOf(seekBar.getProgress() / 255.0f, selectedColor.green(), selectedColor.blue());
                updateColorViews();
            }
        });
        greenSelector = (SeekBar) findViewById(R.id.green_selector);
        greenSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                selectedColor = Color.valueOf(selectedColor.red(), seekBar.getProgress() / 255.0f, selectedColor.blue());
                updateColorViews();
            }
        });
        blueSelector = (SeekBar) findViewById(R.id.blue_selector);
        blueSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                selectedColor = Color.valueOf(selectedColor.red(), selectedColor.green(), seekBar.getProgress() / 255.0f);
                updateColorViews();
            }
        });
        colorResult = (TextView) findViewById(R.id.color_result);
        // This first call shows the colour loaded from the segment.
        updateColorViews();

        discarded = false;

        // Created last, so onResume can treat a non-null handler as proof that onCreate ran to the
        // end.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!discarded) {

                }
                super.handleMessage(msg);
            }
        };
    }

    public void showGiveUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_give_up_color_text));
        builder.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                discarded = true;
                dialog.dismiss();

                Intent intent = new Intent();
                // The returned intent has no extras, so the caller learns only the result code.
                setResult(AppCompatActivity.RESULT_CANCELED, intent);
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.no_btn), null);
        builder.show();
    }

    public final void updateColorViews() {
        // The casts truncate toward zero when scaling each channel to the 0..255 range of the
        // fields and bars.
        redInput.setText(String.valueOf((int) (selectedColor.red() * 255)));
        greenInput.setText(String.valueOf((int) (selectedColor.green() * 255)));
        blueInput.setText(String.valueOf((int) (selectedColor.blue() * 255)));
        redSelector.setProgress((int) (selectedColor.red() * 255));
        blueSelector.setProgress((int) (selectedColor.blue() * 255));
        greenSelector.setProgress((int) (selectedColor.green() * 255));
        // The swatch is built from the integer bar positions just set, so it shows exactly the
        // values the save button will encode.
        colorResult.setBackgroundColor(Color.rgb(redSelector.getProgress(),
                greenSelector.getProgress(),
                blueSelector.getProgress()));
    }


    public void OnClickedLeftButton(View view) {
        showGiveUpDialog();
    }

    public void OnClickedRightButton(View view) {
        // Each channel becomes two lowercase hex digits: progress 0 gives "00", 10 gives "a"
        // padded to "0a", and 255 gives "ff". Bars at (255, 10, 0) therefore save "#ff0a00".
        String red = redSelector.getProgress() == 0 ? "00" : Integer.toHexString(redSelector.getProgress());
        if (red.length() < 2) red = "0" + red;
        String green = greenSelector.getProgress() == 0 ? "00" : Integer.toHexString(greenSelector.getProgress());
        if (green.length() < 2) green = "0" + green;
        String blue = blueSelector.getProgress() == 0 ? "00" : Integer.toHexString(blueSelector.getProgress());
        if (blue.length() < 2) blue = "0" + blue;
        String toSave = "#" + red + green + blue;
        // The saved colour comes from the bar positions, not from selectedColor.
        segment.setTextColor(toSave);

        Intent intent = new Intent();
        setResult(AppCompatActivity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        showGiveUpDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler == null) return;
        // Waits AppContext.delayMillis before building, because the cell size comes from
        // grid.getWidth(), which stays zero until the grid has been laid out.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditTextColorActivity context = EditTextColorActivity.this;
                        context.getLayoutInflater();
                        GridLayout grid = (GridLayout) context.findViewById(R.id.color_selector);
                        // Clearing first means each resume rebuilds the grid instead of appending
                        // a second set of buttons.
                        grid.removeAllViews();
                        // Fill the grid with a color gradient; each button keeps its color as tag
                        try {
                            // The indices start at 1, and each cell is a tenth of the grid width
                            // square. Red is 255*j/10, blue is 255*i/10, and green is
                            // sqrt(i²+j²)*25.5 capped at 255. For example, i=3 and j=4 give red
                            // 102, green 127 and blue 76.
                            for (int i = 1; i <= grid.getRowCount(); i++) {
                                for (int j = 1; j <= grid.getColumnCount(); j++) {
                                    Button button = new Button(context);
                                    ViewGroup.LayoutParams layoutParams =
                                            new ViewGroup.LayoutParams(grid.getWidth() / 10, grid.getWidth() / 10);
                                    button.setLayoutParams(layoutParams);
                                    button.setBackgroundColor(getColor(R.color.bg_lightblue));
                                    grid.addView(button, layoutParams);
                                    int curColor = Color.rgb(255 * j / 10,
                                            Math.min(255, (int) (Math.sqrt(i * i + j * j) * 255.0 / 10.0)),
                                            255 * i / 10);
                                    button.setBackgroundColor(curColor);
                                    // The tag holds the packed int colour of this button, which
                                    // its click listener can read back.
                                    button.setTag(curColor);
                                    button.setOnClickListener(new ColorPickerClickListener(context));
                                }
                            }
                        } catch (Exception e) {
                            // A failure is only printed, leaving whatever buttons were already
                            // added in the grid.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, AppContext.delayMillis);
    }
}

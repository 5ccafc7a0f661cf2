/*
 * Lets the user pick how one timeline segment fits the output frame and shows a preview bitmap of
 * the result. onCreate finds the segment named by the "segmentId" extra, copies the output size
 * into it, checks the radio button matching its display type and renders a preview. onResume waits
 * AppContext.delayMillis, turns the importer's output-size index into a width and height, sizes
 * the preview view to that aspect and shows the bitmap. Each radio change sets the display type
 * and re-renders, and the activity recycles the bitmap it replaces and the one it holds on
 * destroy.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.common.AppContext;
import app.common.LayoutUtils;
import app.timeline.Segment;

import com.nortedex.chenyang.videopad.R;

public class LayoutSettingActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * The activity holds this bitmap and recycles it before replacing it in onCheckedChanged and
     * in onDestroy.
     */
    public Bitmap previewBitmap;
    public Handler uiHandler;
    public ImageView previewImage;
    public RadioGroup layoutGroup;
    public Segment segmentInfo;
    /**
     * Set by both exits so that messages handled after that are dropped; the handler is otherwise
     * used only to post the delayed layout.
     */
    public boolean finishing;

    /*******************************************UI*******************************************/
    @SuppressLint({"HandlerLeak", "SetTextI18n"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_setting);

        previewBitmap = null;

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setElevation(0);
            mActionBar.setCustomView(R.layout.activity_action_bar_custom_view_x);
            // 设置标题
            ((TextView) mActionBar.getCustomView().
                    findViewById(R.id.mid_title)).setText(getString(R.string.layout_setting_nav));

            mActionBar.getCustomView().findViewById(R.id.right_button).setVisibility(View.GONE);
        }

        finishing = false;
        uiHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                if (finishing) return;
                super.handleMessage(msg);
            }
        };
        previewImage = findViewById(R.id.photo_area);

        layoutGroup = findViewById(R.id.layout_set);
        if (layoutGroup != null) {
            layoutGroup.setOnCheckedChangeListener(this);
        }

        // A missing extra gives id 0; when no segment matches, setup stops here with no radio
        // checked and no preview bitmap.
        int segmentId = getIntent().getIntExtra("segmentId", 0);
        // AppContext.mediaImporter and its timeline must already be set when this screen opens.
        segmentInfo = AppContext.mediaImporter.timeline.videoTrack.findSegmentById(segmentId);
        if (segmentInfo == null) {
            return;
        }
        segmentInfo.viewWidth = AppContext.outputWidth;
        segmentInfo.viewHeight = AppContext.outputHeight;

        RadioButton rbFull = findViewById(R.id.layout_set_full);
        RadioButton rbAdapted = findViewById(R.id.layout_set_adp);
        if (layoutGroup != null && segmentInfo != null) {
            // The listener is already attached, so checking a button here runs onCheckedChanged,
            // which stores type 2 or 3 (a stored 0 becomes 2, a stored 1 becomes 3) and renders a
            // preview; any other type leaves both buttons unchecked.
            switch (segmentInfo.displayType) {
                case 0:
                case 2:
                    if (rbAdapted != null) {
                        rbAdapted.setChecked(true);
                    }
                    break;

                case 1:
                case 3:
                    if (rbFull != null) {
                        rbFull.setChecked(true);
                    }
                    break;
            }
        }

        TextView tvOutputSize = findViewById(R.id.current_output_size);
        if (tvOutputSize != null) {
            // Shows the size as width*height, for example "1280*720".
            tvOutputSize.setText(AppContext.outputWidth + "*" + AppContext.outputHeight);
        }


        previewBitmap = segmentInfo.render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delay is 1500 ms on a first run or after a version change and 250 ms otherwise, as
        // set by HomeActivity.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (previewImage == null) return;

                // Even indices are landscape and each odd index is the portrait swap of the one
                // before it; index 4 gives 1280x720 and 5 gives 720x1280, while any other value
                // keeps the previous output size.
                switch (AppContext.mediaImporter.outputSize) {
                    case 0:
                        AppContext.outputWidth = 640;
                        AppContext.outputHeight = 480;
                        break;
                    case 1:
                        AppContext.outputWidth = 480;
                        AppContext.outputHeight = 640;
                        break;
                    case 2:
                        AppContext.outputWidth = 960;
                        AppContext.outputHeight = 540;
                        break;
                    case 3:
                        AppContext.outputWidth = 540;
                        AppContext.outputHeight = 960;
                        break;
                    case 4:
                        AppContext.outputWidth = 1280;
                        AppContext.outputHeight = 720;
                        break;
                    case 5:
                        AppContext.outputWidth = 720;
                        AppContext.outputHeight = 1280;
                        break;
                    case 6:
                        AppContext.outputWidth = 1920;
                        AppContext.outputHeight = 1080;
                        break;
                    case 7:
                        AppContext.outputWidth = 1080;
                        AppContext.outputHeight = 1920;
                        break;
                    case 8:
                        AppContext.outputWidth = 2560;
                        AppContext.outputHeight = 1440;
                        break;
                    case 9:
                        AppContext.outputWidth = 1440;
                        AppContext.outputHeight = 2560;
                        break;
                }
                ViewGroup room = findViewById(R.id.PreviewArea);
                // computeLayoutParams fits the preview to the output aspect inside PreviewArea;
                // when it returns null, the image and border are not updated.
                ViewGroup.LayoutParams params = LayoutUtils.computeLayoutParams(room,
                        previewImage,
                        AppContext.outputWidth,
                        AppContext.outputHeight);
                if (params != null) {
                    previewImage.setLayoutParams(params);
                    if (segmentInfo != null) {
                        if (previewBitmap != null) {
                            previewImage.setImageBitmap(previewBitmap);
                        }
                        previewImage.setBackground(ContextCompat.getDrawable(
                                LayoutSettingActivity.this, R.drawable.bg_border));
                    }
                }
            }
        }, AppContext.delayMillis);
    }

    @Override
    public void onDestroy() {
        // Frees the preview's pixel memory before the activity is destroyed.
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishing = true;
        finish();
    }

    public void OnClickedLeftButton(View view) {
        finishing = true;
        finish();
    }

    /**
     * Ignores events without a segment, and ignores an id that matches no view (such as the -1 a
     * cleared group reports) or a button that is not checked.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (segmentInfo == null) {
            return;
        }
        RadioButton rbChecked = findViewById(checkedId);
        if (rbChecked == null) {
            return;
        }
        if (!rbChecked.isChecked()) {
            return;
        }
        if (group.getId() == R.id.layout_set) {
            switch (checkedId) {
                case R.id.layout_set_adp:
                    // Adapted maps to display type 2 and full to type 3, the same values that
                    // onCreate maps back to the two buttons.
                    segmentInfo.setDisplayType(2, true);
                    break;

                case R.id.layout_set_full:
                    segmentInfo.setDisplayType(3, true);
                    break;
            }
            // The old bitmap is recycled before rendering so that only one preview bitmap is held
            // at a time.
            if (previewBitmap != null) {
                previewBitmap.recycle();
                previewBitmap = null;
            }
            previewBitmap = segmentInfo.render();
            if (previewBitmap != null) {
                previewImage.setImageBitmap(previewBitmap);
            }
        }
    }
}

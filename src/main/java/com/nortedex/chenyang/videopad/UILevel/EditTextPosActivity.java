/*
 * Lets the user edit one text overlay segment while previewing the video: its font size, font
 * index, effect style and one of nine anchor positions. onCreate locks the screen to portrait,
 * loads the segment named by the "segmentId" extra from the overlay track, and builds the preview
 * UI. It also creates progressHandler and registers it as AppContext.handler, so the playback
 * controller's progress, end and rewind messages update the time labels and progress bar. Those
 * progress messages also loop the preview over the segment's time range. The first onPostResume
 * after a complete onCreate sizes the GLSurfaceView after a delay and starts playback at the
 * segment start. Leaving through either back path calls exitWithResult, which stops playback and
 * detaches the handler before finish().
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.videopad.R;

import app.preview.MenuAnimListener;
import app.common.AppContext;
import app.common.LayoutUtils;
import app.timeline.TextSegment;

public class EditTextPosActivity extends AppCompatActivity {
    /**
     * Runs on the main looper and receives playback messages once stored in AppContext.handler. It
     * also runs the delayed layout task posted from onPostResume, so it must exist before the
     * first resume.
     */
    public Handler progressHandler;
    /**
     * Set by exitWithResult. Once true, handleMessage ignores every message and the delayed layout
     * task does nothing.
     */
    public boolean exiting;
    /**
     * Set after each seek from the buttons or the seek bar. The next progress message clears it
     * instead of running the loop-back check, so one report right after a user seek cannot jump
     * back to the segment start.
     */
    public boolean seekPending;
    /**
     * The overlay segment being edited, looked up in onCreate. It stays null when onCreate returns
     * early, and onPostResume checks it for that reason.
     */
    public TextSegment textSegment;
    /**
     * Taken from the intent extra, with -1 when the extra is missing. It is forwarded unchanged to
     * EditTextColorActivity.
     */
    public int segmentId;
    public GLSurfaceView playView;
    /**
     * True only when onCreate ran to its last line. onPostResume clears it, so the delayed sizing
     * of the play view happens once per activity instance.
     */
    public boolean layoutPending;
    /**
     * Font-index buttons inside the pop-up menu. Button N (1 to 9) stands for fontIndex N-1, both
     * when it is highlighted and when it is clicked.
     */
    public Button textStyle1Button;
    public Button textStyle2Button;
    public Button textStyle3Button;
    public Button textStyle4Button;
    public Button textStyle5Button;
    public Button textStyle6Button;
    public Button textStyle7Button;
    public Button textStyle8Button;
    public Button textStyle9Button;
    /**
     * Effect buttons inside the same menu. Button N (1 to 4) stands for fontStyle N-1.
     */
    public Button textEffect1Button;
    public Button textEffect2Button;
    public Button textEffect3Button;
    public Button textEffect4Button;
    /**
     * The style and effect buttons that currently show the b3_9_d background, so the next menu
     * opening can reset them to b3_9 before highlighting the current values. They are null until
     * the menu is first shown.
     */
    public Button selectedStyleButton;
    public Button selectedEffectButton;

    /**
     * Re-registers this activity's handler every time it becomes visible, so messages reach it
     * again after returning from another activity, such as the colour editor opened here. If
     * onCreate returned before creating the handler, this stores null.
     */
    @Override
    public void onStart() {
        AppContext.handler = progressHandler;
        super.onStart();
    }

    public void exitWithResult() {
        // Resets the overlay track status to 0 and stops playback, waiting for it to finish,
        // before the handler is detached.
        AppContext.mediaImporter.timeline.overlayTrack.setStatus(0);
        AppContext.playbackController.stopAndWait();
        // The flag is raised before AppContext.handler is cleared. Any message already queued on
        // progressHandler is then dropped by handleMessage instead of touching views of a
        // finishing activity.
        exiting = true;
        AppContext.handler = null;
        Intent result = new Intent();
        // Sets the result only and does not finish the activity. Both callers call finish() right
        // after, and the order matters so the result is set before the activity closes.
        setResult(RESULT_OK, result);
    }

    /**
     * <h1>按了导航栏上面的返回键</h1>
     */
    public void OnClickedLeftButton(View view) {
        // Same exit path as the hardware back key: reset, stop, set the result, then close.
        exitWithResult();
        finish();
    }

    public void OnClickedRecordButton(View view) {

    }

    /**
     * <h1>退出</h1>
     */
    @Override
    public void onBackPressed() {
        // Shares exitWithResult with the navigation-bar button, so both ways out leave the
        // playback controller stopped and AppContext.handler cleared.
        exitWithResult();
        finish();
    }

    /**
     * <h1>左移10秒</h1>
     */
    public void OnClickedBackwardButton(View view) {
        // getPosition() is divided by 1000 to get whole seconds, the unit seekTo takes here.
        // Example: position 25300 gives 25, and the seek goes to 15. Nothing clamps the value, so
        // at 4000 the call passes -6.
        AppContext.playbackController.seekTo((int) (AppContext.playbackController.getPosition() / 1000 - 10));
        seekPending = true;
    }

    /**
     * <h1>播放按钮</h1>
     */
    public void OnClickedPlayButton(View view) {
        Drawable dwa;
        // toggleState returns the new state. A result of 1 shows b4_3 and any other result shows
        // b4_7, the same pairing that the delayed start in onPostResume uses.
        if (1 != AppContext.playbackController.toggleState()) {
            dwa = ContextCompat.getDrawable(this, R.drawable.b4_7);
        } else {
            dwa = ContextCompat.getDrawable(this, R.drawable.b4_3);
        }
        view.setBackground(dwa);
    }

    /**
     * <h1>停止按钮</h1>
     */
    public void OnClickedStopButton(View view) {
        // Only stops playback. The play button background is left as it was.
        AppContext.playbackController.stopAndWait();
    }

    /**
     * <h1>右移10秒</h1>
     */
    public void OnClickedForwardButton(View view) {
        // Same seconds arithmetic as the backward button. Example: 25300 gives 25 + 10 = 35. The
        // value is not capped at the video length.
        AppContext.playbackController.seekTo((int) (AppContext.playbackController.getPosition() / 1000 + 10));
        seekPending = true;
    }

    /**
     * <h1>设置文字颜色按钮</h1>
     */
    public void OnClickedColorSettingButton(View view) {
        // A playState of 1 is toggled once before leaving, and the play button is set to b4_7, the
        // icon OnClickedPlayButton shows for a non-1 state. This keeps icon and state in step
        // while the colour screen is open.
        if (1 == AppContext.playbackController.playState) {
            AppContext.playbackController.toggleState();
            Drawable dwa = ContextCompat.getDrawable(this, R.drawable.b4_7);
            View stateButton = findViewById(R.id.play_button);
            stateButton.setBackground(dwa);
        }
        // Started with startActivity, not for a result. The colour screen receives only the
        // segment id, and when it closes this activity's onStart and onPostResume run again.
        Intent gotoActivity = new Intent(this, EditTextColorActivity.class);
        gotoActivity.putExtra("segmentId", segmentId);
        startActivity(gotoActivity);
    }

    /**
     * <h1>设置文字样式按钮</h1>
     */
    public void OnClickedFontSettingButton(View view) {
        // Toggles the font menu. If it is visible, it slides out. Otherwise it slides in, and its
        // highlights are re-synced from the segment's current fontIndex and fontStyle.
        ScrollView scrollView = findViewById(R.id.PopMeunAreaForTrans);
        if (null == scrollView) {
            return;
        }
        // The visibility test relies on hideFontMenu leaving the menu INVISIBLE at the end of its
        // animation. While a hide animation is still running, the menu still counts as VISIBLE,
        // and a click starts another hide.
        if (View.VISIBLE == scrollView.getVisibility()) {
            hideFontMenu();
        } else {
            ScrollView fontMenu = findViewById(R.id.PopMeunAreaForTrans);
            if (null != fontMenu) {
                // The menu starts one full width to the left of its resting place. Example: a 300
                // px wide menu starts at translationX -300 and animates to 0.
                fontMenu.setTranslationX(-fontMenu.getWidth());
                fontMenu.setVisibility(View.VISIBLE);
                // Three keyframes spread evenly over the run, so the slide reaches 0 halfway
                // through the 1000 ms and holds there. The alpha animator below reaches 1 at the
                // same point.
                ObjectAnimator objectAnimatorTrans = ObjectAnimator.ofFloat(fontMenu, "translationX", fontMenu.getTranslationX(), 0, 0);
                objectAnimatorTrans.setDuration(1000);
                objectAnimatorTrans.setInterpolator(new AccelerateDecelerateInterpolator());
                ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(fontMenu, "alpha", 0, 1, 1);
                objectAnimatorAlpha.setDuration(1000);
                objectAnimatorAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
                AnimatorSet animatorSet = new AnimatorSet();
                // MenuAnimListener receives this activity and is notified of the set's start and
                // end.
                animatorSet.addListener(new MenuAnimListener(this));
                // An AnimatorSet's interpolator is applied to all its child animations, so it
                // overrides the ones set on each animator above.
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorSet.play(objectAnimatorTrans).with(objectAnimatorAlpha);
                animatorSet.start();
                // The old highlight is cleared before the switch runs. If fontIndex is outside 0
                // to 8, nothing is highlighted and selectedStyleButton keeps pointing at the
                // button it just reset.
                if (null != selectedStyleButton) {
                    selectedStyleButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9));
                }
                // fontIndex 0 to 8 maps to textStyle1Button to textStyle9Button. This is the
                // reverse of the id-to-index mapping in onClickedSelectStyleButton.
                switch (textSegment.fontIndex) {
                    case 0: {
                        textStyle1Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedStyleButton = textStyle1Button;
                        break;
                    }
                    case 1: {
                        textStyle2Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedStyleButton = textStyle2Button;
                        break;
                    }
                    case 2: {
                        textStyle3Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedStyleButton = textStyle3Button;
                        break;
                    }
                    case 3: {
                        textStyle4Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedStyleButton = textStyle4Button;
                        break;
                    }
                    case 4: {
                        textStyle5Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedStyleButton = textStyle5Button;
                        break;
                    }
                    case 5: {
                        textStyle6Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedStyleButton = textStyle6Button;
                        break;
                    }
                    case 6: {
                        textStyle7Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedStyleButton = textStyle7Button;
                        break;
                    }
                    case 7: {
                        textStyle8Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedStyleButton = textStyle8Button;
                        break;
                    }
                    case 8: {
                        textStyle9Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedStyleButton = textStyle9Button;
                        break;
                    }
                }
                // Same reset-then-highlight step for effects. A fontStyle outside 0 to 3 leaves no
                // effect button highlighted.
                if (null != selectedEffectButton) {
                    selectedEffectButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9));
                }
                // fontStyle 0 to 3 maps to textEffect1Button to textEffect4Button. This mirrors
                // onClickedSelectEffectButton.
                switch (textSegment.fontStyle) {
                    case 0: {
                        textEffect1Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedEffectButton = textEffect1Button;
                        break;
                    }
                    case 1: {
                        textEffect2Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedEffectButton = textEffect2Button;
                        break;
                    }
                    case 2: {
                        textEffect3Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedEffectButton = textEffect3Button;
                        break;
                    }
                    case 3: {
                        textEffect4Button.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                        selectedEffectButton = textEffect4Button;
                        break;
                    }
                }
            }
        }
    }

    /**
     * <h1>隐藏字体样式菜单</h1>
     */
    public final void hideFontMenu() {
        // Mirror of the opening animation in OnClickedFontSettingButton. It is called from that
        // toggle and after each style or effect pick.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.PopMeunAreaForTrans);
        // Moves from the current offset to minus the menu width. Because of the repeated last
        // keyframe, the target is reached halfway through the 1000 ms, and the fade to 0 matches
        // it.
        ObjectAnimator objectAnimatorTrans = ObjectAnimator.ofFloat(scrollView, "translationX", scrollView.getTranslationX(), -scrollView.getWidth(), -scrollView.getWidth());
        objectAnimatorTrans.setDuration(1000);
        objectAnimatorTrans.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(scrollView, "alpha", 1, 0, 0);
        objectAnimatorAlpha.setDuration(1000);
        objectAnimatorAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden only when the animation ends, so it stays visible while it
                // slides out. INVISIBLE, rather than GONE, keeps the menu in layout, so getWidth()
                // still gives a real slide distance the next time it opens.
                scrollView.setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(objectAnimatorTrans).with(objectAnimatorAlpha);
        animatorSet.start();
    }

    /**
     * <h1>向左调整字号按钮</h1>
     */
    public void OnClickedFontDecButton(View view) {
        // Decreases by 1, then raises the result back to 1 if it fell below. Example: size 1
        // becomes 0 and is set again to 1, so setTextSize runs twice in that case.
        textSegment.setTextSize(textSegment.textSize - 1);
        if (textSegment.textSize < 1) {
            textSegment.setTextSize(1);
        }
        EditText textView = findViewById(R.id.TextFontSize);
        // The shown value is truncated to an int. A size of 11.5 would display as "11".
        textView.setText(String.valueOf((int) textSegment.textSize));
    }

    /**
     * <h1>向右调整字号按钮</h1>
     */
    public void OnClickedFontAddButton(View view) {
        // Increases by 1 with no upper limit, then refreshes the same size field as the decrease
        // button.
        textSegment.setTextSize(textSegment.textSize + 1);
        EditText textView = findViewById(R.id.TextFontSize);
        textView.setText(String.valueOf((int) textSegment.textSize));
    }

    @SuppressLint("NonConstantResourceId")
    public void onClickedSelectStyleButton(View view) {
        // Each of the nine style ids sets fontIndex 0 to 8. An unknown id changes nothing, but the
        // menu still closes. The highlight is not touched here; it is rebuilt the next time the
        // menu opens.
        switch (view.getId()) {
            case R.id.text_style_1: {
                textSegment.setFontIndex(0);
                break;
            }
            case R.id.text_style_2: {
                textSegment.setFontIndex(1);
                break;
            }
            case R.id.text_style_3: {
                textSegment.setFontIndex(2);
                break;
            }
            case R.id.text_style_4: {
                textSegment.setFontIndex(3);
                break;
            }
            case R.id.text_style_5: {
                textSegment.setFontIndex(4);
                break;
            }
            case R.id.text_style_6: {
                textSegment.setFontIndex(5);
                break;
            }
            case R.id.text_style_7: {
                textSegment.setFontIndex(6);
                break;
            }
            case R.id.text_style_8: {
                textSegment.setFontIndex(7);
                break;
            }
            case R.id.text_style_9: {
                textSegment.setFontIndex(8);
                break;
            }
        }
        // Closes the menu after every style click, whether or not the index changed.
        hideFontMenu();
    }

    @SuppressLint("NonConstantResourceId")
    public void onClickedSelectEffectButton(View view) {
        // Each of the four effect ids sets fontStyle 0 to 3. The menu closes afterwards, just as
        // it does for styles.
        switch (view.getId()) {
            case R.id.text_effect_1: {
                textSegment.setFontStyle(0);
                break;
            }
            case R.id.text_effect_2: {
                textSegment.setFontStyle(1);
                break;
            }
            case R.id.text_effect_3: {
                textSegment.setFontStyle(2);
                break;
            }
            case R.id.text_effect_4: {
                textSegment.setFontStyle(3);
                break;
            }
        }
        hideFontMenu();
    }

    @SuppressLint("NonConstantResourceId")
    public void OnClickedLayoutSetting(View view) {
        // Checks exactly one of the nine radio buttons and clears the other eight, so the grid
        // never shows two choices. Each cell then writes an alignment code. The codes do not
        // follow grid order: left_top 4, center_top 1, right_top 2, left_center 3, center 0,
        // right_center 5, left_bottom 6, center_bottom 7, right_bottom 8.
        switch (view.getId()) {
            case R.id.text_layout_set_left_top: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                // Top-left cell stores code 4. The switch in onCreate must use the same table to
                // restore the checked cell.
                textSegment.setAlignment(4);
                break;
            }
            case R.id.text_layout_set_center_top: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                textSegment.setAlignment(1);
                break;
            }
            case R.id.text_layout_set_right_top: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                textSegment.setAlignment(2);
                break;
            }
            case R.id.text_layout_set_left_center: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                textSegment.setAlignment(3);
                break;
            }
            case R.id.text_layout_set_center: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                // The centre cell is code 0. This is also the first case onCreate tests when
                // restoring the grid.
                textSegment.setAlignment(0);
                break;
            }
            case R.id.text_layout_set_right_center: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                textSegment.setAlignment(5);
                break;
            }
            case R.id.text_layout_set_left_bottom: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                textSegment.setAlignment(6);
                break;
            }
            case R.id.text_layout_set_center_bottom: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                textSegment.setAlignment(7);
                break;
            }
            case R.id.text_layout_set_right_bottom: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(true);
                textSegment.setAlignment(8);
                break;
            }
        }
    }

    @SuppressLint({"HandlerLeak", "SetTextI18n", "SourceLockedOrientationActivity"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the requested orientation is not portrait, the method requests portrait and returns
        // without setting a layout or loading the segment. Every field then keeps its default,
        // which the null check in onPostResume covers.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        setContentView(R.layout.activity_edit_text_pos);
        Intent intent = getIntent();
        // A missing extra gives -1, and any negative id ends setup here with textSegment still
        // null.
        segmentId = intent.getIntExtra("segmentId", -1);
        if (segmentId < 0) {
            return;
        }
        // The overlay track lookup returns a general segment that is cast to TextSegment. If
        // nothing matches, setup stops before the handler exists.
        textSegment = (TextSegment) AppContext.mediaImporter.timeline.overlayTrack.findSegmentById(segmentId);
        if (null == textSegment) {
            return;
        }

        /*
         * 这是标题栏
         */
        ActionBar ab = getSupportActionBar();
        // Replaces the bar with a custom view that shows the title string and hides its right
        // button. Leaving the screen uses onBackPressed or OnClickedLeftButton.
        if (null != ab) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setElevation(0);
            ab.setCustomView(R.layout.activity_action_bar_custom_view_x);
            TextView textView = ab.getCustomView().findViewById(R.id.mid_title);
            textView.setText(getString(R.string.edit_text_layout_nav));
            ab.getCustomView().findViewById(R.id.right_button).setVisibility(View.GONE);
        }

        /*
         * 视频预览进度条
         */
        TextView playedTimeView = findViewById(R.id.played_time);
        // Starts the played-time label at zero and the total-length label at the video track's
        // total duration. The handler refreshes both later.
        playedTimeView.setText("00:00:00");
        TextView videoTimeView = findViewById(R.id.video_time);
        videoTimeView.setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
        SeekBar playProgressBar = findViewById(R.id.play_ProgressBar);
        playProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user lets go of the seek bar, mapping its 0 to 100 progress
                // onto whole seconds of the track. Example: total 90500 ms and progress 40 gives
                // 90 * 40 / 100 = 36 s. The division by 1000 truncates first.
                long progress = (long) seekBar.getProgress();
                int currentPos = (int) (((AppContext.mediaImporter.timeline.videoTrack.totalDuration / 1000) * progress) / 100);
                AppContext.playbackController.seekTo(currentPos);
                // Suppresses the loop-back check on the next progress message, the same as the ±10
                // s buttons.
                seekPending = true;
            }
        });

        // 消息控制类
        exiting = false;
        // Both flags are reset before the handler is created and registered, so the first message
        // sees a live activity with no pending seek.
        seekPending = false;
        // Dispatches on msg.what: 5 is a progress update, 4 is end of playback and 3 is a return
        // to the start. arg1 carries the position in milliseconds. Any other value falls through
        // to the default handling.
        progressHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                // After exitWithResult, messages still in the queue are passed to the default
                // handling only, without touching the views.
                if (exiting) {
                    super.handleMessage(msg);
                    return;
                }
                switch (msg.what) {
                    // Progress: updates both labels and the bar, then either consumes a pending
                    // seek or checks whether the preview has run past the segment's end.
                    case 5: { // 播放进度
                        TextView playedTimeView = findViewById(R.id.played_time);
                        playedTimeView.setText(formatTime(msg.arg1));
                        TextView videoTimeView = findViewById(R.id.video_time);
                        videoTimeView.setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
                        ProgressBar playProgressBar = findViewById(R.id.play_ProgressBar);
                        // Converts the position to a 0 to 100 bar value. Example: arg1 45000 with
                        // a 90000 ms track gives 50.
                        playProgressBar.setProgress((int) (100 * msg.arg1 / AppContext.mediaImporter.timeline.videoTrack.totalDuration));
                        // A pending seek is cleared here and the loop check is skipped for this
                        // one message only.
                        if (seekPending) {
                            seekPending = false;
                        }
                        else {
                            // Loops the preview over the segment. Only a position in the 1200 ms
                            // window from endTime triggers it, and only when playState is not 0.
                            // Example: start 5000, end 8000 and a report at 8100 seeks back to 5
                            // s, while a report at 9300 plays on.
                            if ((msg.arg1 >= textSegment.endTime) && (msg.arg1 < (textSegment.endTime + 1200f))) { // 预览播放，循环播放
                                if (AppContext.playbackController.playState != 0) {
                                    AppContext.playbackController.seekTo((int) (textSegment.startTime / 1000f));
                                }
                            }
                        }
                        break;
                    }
                    // End of playback: shows the final time, fills the bar to 100 and sets the
                    // play button to b4_7.
                    case 4: { // 播放结束
                        TextView playedTimeView = findViewById(R.id.played_time);
                        playedTimeView.setText(formatTime(msg.arg1));
                        TextView videoTimeView = findViewById(R.id.video_time);
                        videoTimeView.setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
                        ProgressBar playProgressBar = findViewById(R.id.play_ProgressBar);
                        playProgressBar.setProgress(100);
                        Button playButton = findViewById(R.id.play_button);
                        playButton.setBackground(ContextCompat.getDrawable(EditTextPosActivity.this, R.drawable.b4_7));
                        break;
                    }
                    // Return to the start: zeroes the played-time label and the bar, and sets the
                    // play button to b4_3.
                    case 3: { // 回到起点
                        TextView videoTimeView = findViewById(R.id.played_time);
                        videoTimeView.setText("00:00:00");

                        videoTimeView = findViewById(R.id.video_time);
                        videoTimeView.setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));

                        ProgressBar videoProgressBar = findViewById(R.id.play_ProgressBar);
                        videoProgressBar.setProgress(0);
                        Button stateButton = findViewById(R.id.play_button);
                        stateButton.setBackground(ContextCompat.getDrawable(EditTextPosActivity.this, R.drawable.b4_3));
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
        // Registers the handler right after creating it. From here until exit, the playback
        // controller's messages reach this activity.
        AppContext.handler = progressHandler;
        if (null == AppContext.mediaImporter) {
            return;
        }
        if (null == AppContext.playbackController) {
            return;
        }

        // 画面显示区域
        playView = findViewById(R.id.play_view);
        // The controller renders into this surface. Its size is set later by the delayed task in
        // onPostResume.
        AppContext.playbackController.setSurfaceView(playView);

        // 字体大小
        TextView textView = findViewById(R.id.TextFontSize);
        // Shows the stored size truncated to an int, the same format the font-size buttons use.
        textView.setText(String.valueOf((int)textSegment.textSize));

        // 字体样式
        selectedStyleButton = null;
        selectedEffectButton = null;
        ScrollView fontMenu = findViewById(R.id.PopMeunAreaForTrans);
        // Without the menu, setup stops here, and layoutPending stays false. onPostResume then
        // takes its immediate branch instead of the delayed sizing.
        if (null == fontMenu) {
            return;
        }
        // The buttons are looked up inside the menu view. The font menu's highlight switches use
        // them directly, with no null checks.
        textStyle1Button = fontMenu.findViewById(R.id.text_style_1);
        textStyle2Button = fontMenu.findViewById(R.id.text_style_2);
        textStyle3Button = fontMenu.findViewById(R.id.text_style_3);
        textStyle4Button = fontMenu.findViewById(R.id.text_style_4);
        textStyle5Button = fontMenu.findViewById(R.id.text_style_5);
        textStyle6Button = fontMenu.findViewById(R.id.text_style_6);
        textStyle7Button = fontMenu.findViewById(R.id.text_style_7);
        textStyle8Button = fontMenu.findViewById(R.id.text_style_8);
        textStyle9Button = fontMenu.findViewById(R.id.text_style_9);
        textEffect1Button = fontMenu.findViewById(R.id.text_effect_1);
        textEffect2Button = fontMenu.findViewById(R.id.text_effect_2);
        textEffect3Button = fontMenu.findViewById(R.id.text_effect_3);
        textEffect4Button = fontMenu.findViewById(R.id.text_effect_4);

        // 简单位移
        switch (textSegment.alignment) {
            // Restores the grid from the stored alignment using the same code table as
            // OnClickedLayoutSetting: 0 is center, 1 center_top, 2 right_top, 3 left_center, 4
            // left_top, 5 right_center, 6 left_bottom, 7 center_bottom and 8 right_bottom. A value
            // outside 0 to 8 leaves the checked states as the layout defines them.
            case 0: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                break;
            }
            case 1: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                break;
            }
            case 2: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                break;
            }
            case 3: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                break;
            }
            case 4: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                break;
            }
            case 5: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                break;
            }
            case 6: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                break;
            }
            case 7: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(true);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(false);
                break;
            }
            case 8: {
                ((RadioButton) findViewById(R.id.text_layout_set_left_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_top)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_center)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_left_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_center_bottom)).setChecked(false);
                ((RadioButton) findViewById(R.id.text_layout_set_right_bottom)).setChecked(true);
                break;
            }
        }
        // Set only here, at the end of a complete onCreate, so the first onPostResume takes the
        // delayed sizing path.
        layoutPending = true;
    }

    /**
     * A playState of 1 is toggled before pausing, and the play button is set to b5_11.
     */
    @Override
    public void onPause() {
        if (1 == AppContext.playbackController.playState) {
            AppContext.playbackController.toggleState();
            View pauseView = findViewById(R.id.play_button);
            if (null != pauseView) {
                pauseView.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
            }
        }
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // A null segment means onCreate returned early. This also guarantees progressHandler
        // exists, because it is always created once the segment has been found.
        if (null == textSegment) {
            return;
        }
        // The flag is cleared before posting, so a later resume, for example after the colour
        // screen, takes the immediate branch instead of sizing the view again.
        if (layoutPending) {
            layoutPending = false;
            // Sizing and starting playback run after AppContext.delayMillis on the main-looper
            // handler, not inside this resume callback.
            progressHandler.postDelayed(new Runnable() {
                public void run() {
                    // Checked again when the task runs, because the user may have left during the
                    // delay.
                    if (null == playView || exiting){
                        return;
                    }
                    AppContext.playbackController.stopAndWait();
                    // The new surface size is computed from the PlayArea container and the output
                    // width and height. A null result leaves playback stopped and the button icon
                    // unchanged.
                    ViewGroup.LayoutParams layoutParams = LayoutUtils.computeLayoutParams((ViewGroup) findViewById(R.id.PlayArea), playView, AppContext.outputWidth, AppContext.outputHeight);
                    if (null == layoutParams) {
                        return;
                    }
                    playView.setLayoutParams(layoutParams);
                    View pauseView = findViewById(R.id.play_button);
                    if (null != pauseView) {
                        Drawable playMark;
                        // Starts playback from the stopped state, using the same icon pairing as
                        // the play button: 1 shows b4_3 and any other result shows b4_7.
                        if (1 != AppContext.playbackController.toggleState()) {
                            playMark = ContextCompat.getDrawable(EditTextPosActivity.this, R.drawable.b4_7);
                        } else {
                            playMark = ContextCompat.getDrawable(EditTextPosActivity.this, R.drawable.b4_3);
                        }
                        pauseView.setBackground(playMark);
                        // Seeks to the segment start in whole seconds. Example: startTime 5000
                        // becomes 5. The loop check in handleMessage then keeps the preview inside
                        // the segment.
                        AppContext.playbackController.seekTo((int) ((textSegment.startTime / 1000f)));
                    }
                }
            }, AppContext.delayMillis);
        }
        else {
            // On later resumes the surface is already sized. Playback restarts at once from the
            // segment start, and the icon is chosen from b5_11 or b5_14 according to the toggle
            // result.
            AppContext.playbackController.stopAndWait();
            View pauseView = findViewById(R.id.play_button);
            if (null != pauseView) {
                Drawable playMark;
                if (1 != AppContext.playbackController.toggleState()) {
                    playMark = ContextCompat.getDrawable(EditTextPosActivity.this, R.drawable.b5_11);
                } else {
                    playMark = ContextCompat.getDrawable(EditTextPosActivity.this, R.drawable.b5_14);
                }
                pauseView.setBackground(playMark);
                AppContext.playbackController.seekTo((int) ((textSegment.startTime / 1000f)));
            }
        }
    }

    /**
     * Formats milliseconds as HH:MM:SS, padding each part to two digits. Hours do not wrap, so
     * 3725000 ms becomes "01:02:05" and 100 hours prints as "100:00:00".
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

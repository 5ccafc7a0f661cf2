/*
 * Animator listener for the text-position screen. It keeps no reference to the activity, and its
 * start and end callbacks are empty.
 */
package app.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.nortedex.chenyang.videopad.UILevel.EditTextPosActivity;

public class MenuAnimListener extends AnimatorListenerAdapter {

    public MenuAnimListener(EditTextPosActivity activity) {}

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }
}

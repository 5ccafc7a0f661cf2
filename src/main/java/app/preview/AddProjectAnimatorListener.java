/*
 * Animator listener tied to an AddProjectActivity. The constructor keeps no reference to the
 * activity, and the start and end callbacks do nothing.
 */
package app.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;

public class AddProjectAnimatorListener extends AnimatorListenerAdapter {
    public AddProjectAnimatorListener(AddProjectActivity activity) {}

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }
}

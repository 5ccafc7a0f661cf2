/*
 * Animator listener that accepts the preview activity but keeps no reference to it and does
 * nothing when an animation starts or ends.
 */
package app.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.nortedex.chenyang.videopad.UILevel.PreviewProductActivity;

public class LayoutMenuListener extends AnimatorListenerAdapter {
    public LayoutMenuListener(PreviewProductActivity activity) {

    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }
}

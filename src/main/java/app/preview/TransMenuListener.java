/*
 * Animator listener that accepts the preview activity without storing it and leaves both its start
 * and end callbacks empty.
 */
package app.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.nortedex.chenyang.videopad.UILevel.PreviewProductActivity;

public class TransMenuListener extends AnimatorListenerAdapter {
    public TransMenuListener(PreviewProductActivity activity) {
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }
}

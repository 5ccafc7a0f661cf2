/*
 * Host hooks a card exposes so a delegate can read its background and padding flags and set its
 * padding.
 */
package app.roundrect;

import android.graphics.drawable.Drawable;

public interface CardViewDelegate {
    Drawable getCardBackground();

    boolean getUseCompatPadding();

    boolean getPreventCornerOverlap();

    void setPadding(int left, int top, int right, int bottom);
}

/*
 * Applies card view operations by casting the host card's background to RoundRectBackground. It
 * reads the host's compat-padding and corner-overlap flags to compute the padding it writes back
 * onto the card.
 */
package app.roundrect;

import android.content.res.ColorStateList;

public class RoundRectDelegate implements CardViewOperations {
    /**
     * Throws ClassCastException if the card's background is not a RoundRectBackground.
     */
    public final RoundRectBackground getRoundRect(CardViewDelegate cardView) {
        return (RoundRectBackground) cardView.getCardBackground();
    }

    @Override
    public void setRadius(CardViewDelegate cardView, float radius) {
        RoundRectBackground roundRect = getRoundRect(cardView);
        boolean useCompatPadding = cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardView.getPreventCornerOverlap();
        // The requested radius is compared against the background's stored padding field. The
        // flags must also both match the host's current values.
        if (radius == roundRect.padding && roundRect.useCompatPadding == useCompatPadding
                && roundRect.preventCornerOverlap == preventCornerOverlap) {
            // nothing changed on the background: only refresh the card's padding
            if (!cardView.getUseCompatPadding()) {
                // Without compat padding the card gets no inset at all.
                cardView.setPadding(0, 0, 0, 0);
            } else {
                float padding = getRoundRect(cardView).padding;
                float cornerRadius = getRoundRect(cardView).radius;
                // Fractional insets are rounded up with ceil, so 3.2 becomes 4 and the content
                // never overlaps the shadow. The horizontal value applies to left and right, and
                // the vertical value to top and bottom.
                int horizontal = (int) Math.ceil(ShadowPaddingCalculator.calculateHorizontalPadding(
                        padding, cornerRadius, cardView.getPreventCornerOverlap()));
                int vertical = (int) Math.ceil(ShadowPaddingCalculator.calculateVerticalPadding(
                        padding, cornerRadius, cardView.getPreventCornerOverlap()));
                cardView.setPadding(horizontal, vertical, horizontal, vertical);
            }
            return;
        }
        // The new value and both flags are written onto the background before updateBounds is
        // called.
        roundRect.padding = radius;
        roundRect.useCompatPadding = useCompatPadding;
        roundRect.preventCornerOverlap = preventCornerOverlap;
        roundRect.updateBounds(null);
        throw null;
    }

    @Override
    public float getMinWidth(CardViewDelegate cardView) {
        getRoundRect(null);
        throw null;
    }

    @Override
    public float getMinHeight(CardViewDelegate cardView) {
        getRoundRect(null);
        throw null;
    }

    @Override
    public void setBackgroundColor(CardViewDelegate cardViewDelegate, ColorStateList color) {
        getRoundRect(null);
        throw null;
    }
}

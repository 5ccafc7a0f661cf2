/*
 * Callback contract that receives a view, its left and top, and dx and dy values.
 */
package app.swipe;

import android.view.View;

public interface PositionChangeListener {

    void onPositionChanged(View view, int viewLeft, int viewTop, int dx, int dy);
}

/*
 * Handles a tap on a colour swatch. The view's tag holds a packed ARGB int, which becomes the
 * activity's selected Color before the activity refreshes its colour views.
 */
package app.preview;

import android.graphics.Color;
import android.view.View;

import com.nortedex.chenyang.videopad.UILevel.EditTextColorActivity;

public class ColorPickerClickListener implements View.OnClickListener {

    public final EditTextColorActivity activity;

    @Override
    public void onClick(View v) {
        int i = (Integer)v.getTag();
        activity.selectedColor = Color.valueOf(i);
        activity.updateColorViews();
    }

    public ColorPickerClickListener(EditTextColorActivity activity) {
        this.activity = activity;
    }
}

/*
 * Opens the text-description editor for the tapped caption segment. It passes the segment id from
 * the view's tag and the current playback position as curTime, then finishes the caption screen.
 */
package app.preview;

import android.content.Intent;
import android.view.View;

import com.nortedex.chenyang.videopad.UILevel.AddCaptionActivity;
import com.nortedex.chenyang.videopad.UILevel.EditTextDescriptionActivity;

import app.common.AppContext;

public class CaptionSegmentClickListener implements View.OnClickListener {

    public final AddCaptionActivity activity;

    @Override
    public void onClick(View v) {
        // Playback is stopped before the position is read and handed to the editor.
        AppContext.playbackController.stopAndWait();
        // The view's tag must hold an Integer segment id; a null or non-Integer tag throws here.
        int id = (Integer)v.getTag();
        activity.currentTime = (int)AppContext.playbackController.getPosition();
        Intent intent = new Intent(activity, EditTextDescriptionActivity.class);
        intent.putExtra("segmentId", id);
        intent.putExtra("curTime", activity.currentTime);
        activity.startActivity(intent);
        activity.finish();
    }

    public CaptionSegmentClickListener(AddCaptionActivity activity) {
        this.activity = activity;
    }
}

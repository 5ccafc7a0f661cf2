package app.preview;

import android.content.Intent;
import android.view.View;

import com.nortedex.chenyang.videopad.UILevel.AddCaptionActivity;
import com.nortedex.chenyang.videopad.UILevel.EditTextDescriptionActivity;

import core.AppContext;

public class CaptionSegmentClickListener implements View.OnClickListener {

    public final AddCaptionActivity activity;

    @Override
    public void onClick(View v) {
        AppContext.MediaImporter.captionManager.release();
        int id = (Integer)v.getTag();
        activity.currentTime = (int)AppContext.MediaImporter.timeline.player.position;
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

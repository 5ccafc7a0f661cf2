package app.preview;

import android.content.Intent;
import android.view.View;

import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;
import com.nortedex.chenyang.videopad.UILevel.AddVoiceActivity;
import com.nortedex.chenyang.videopad.UILevel.CutAudioActivity;

import core.AppContext;

public class ProjectItemClickListener implements View.OnClickListener {

    public final AddProjectActivity activity;

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        Integer id = (Integer)v.getTag();
        if (-1 == id) {
            Intent intent = new Intent(activity, AddVoiceActivity.class);
            activity.startActivity(intent);
            return;
        }

        if (null == AppContext.MediaImporter.timeline.track.findSegment(id)) {
            return;
        }
        Intent intent = new Intent(activity, CutAudioActivity.class);
        intent.putExtra("segmentId", (Integer)v.getTag());
        intent.putExtra("trackId", AppContext.MediaImporter.timeline.track.trackId);
        intent.putExtra("projectId", AppContext.MediaImporter.projectId);
        activity.startActivity(intent);
    }

    public ProjectItemClickListener(AddProjectActivity activity) {
        this.activity = activity;
    }
}

/*
 * Handles taps on the project screen's audio rows. A row tagged -1 opens AddVoiceActivity. Any
 * other id opens CutAudioActivity for that segment of the timeline's audio track, passing the
 * segment, track and project ids.
 */
package app.preview;

import android.content.Intent;
import android.view.View;

import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;
import com.nortedex.chenyang.videopad.UILevel.AddVoiceActivity;
import com.nortedex.chenyang.videopad.UILevel.CutAudioActivity;

import app.common.AppContext;

public class MusicRowClickListener implements View.OnClickListener {

    public final AddProjectActivity activity;

    @Override
    public void onClick(View v) {
        // Rows without a tag are ignored.
        if (v.getTag() == null) return;
        Integer id = (Integer)v.getTag();
        // -1 is a reserved tag and is never looked up in the audio track.
        if (-1 == id) {
            Intent intent = new Intent(activity, AddVoiceActivity.class);
            activity.startActivity(intent);
            return;
        }

        // An id with no matching segment in the audio track is ignored, so a stale row opens
        // nothing.
        if (null == AppContext.mediaImporter.timeline.audioTrack.findSegmentById(id)) {
            return;
        }
        Intent intent = new Intent(activity, CutAudioActivity.class);
        intent.putExtra("segmentId", id);
        intent.putExtra("trackId", AppContext.mediaImporter.timeline.audioTrack.trackType);
        intent.putExtra("projectId", AppContext.mediaImporter.projectId);
        activity.startActivity(intent);
    }

    public MusicRowClickListener(AddProjectActivity activity) {
        this.activity = activity;
    }
}

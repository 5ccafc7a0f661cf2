/*
 * Owns the seven tracks of one project and keeps the dependent tracks aligned with the video
 * track. recalculate lays out the video segments with a transitionSeconds gap between them. It
 * then moves clip sound, overlay and voice segments that refer to each video segment by segmentId,
 * and flushTracks copies the video length to the audio tracks. adjustClip and adjustClipBetween
 * react to a changed segment by its type. For types 0 and 3, a negative amount deletes or
 * reattaches linked segments and any other amount shifts them. Types 2 and 4 are given a new start
 * and reattached to the video segment under it, and type 5 is only moved.
 */
package app.timeline;

import android.view.Surface;

import app.common.AppContext;

import java.util.ArrayList;

public class Timeline {

    public  VideoTimeline   videoTrack;
    public  ImageTrack      overlayTrack;
    public  ImageTrack      clipSoundTrack;
    public  MusicTrack      audioTrack;
    public  ImageTrack      voiceTrack;
    public  SilenceTrack    silenceTrack;
    public  LogoTrack logoTrack;
    /**
     * Set to 7 in the constructor, matching the seven track fields.
     */
    public final int        trackCount;

    public Timeline(String  projectId)
    {
        videoTrack = new VideoTimeline(0,projectId);
        overlayTrack = new ImageTrack(2,projectId,1);
        clipSoundTrack = new ImageTrack(1,projectId,0);
        audioTrack = new MusicTrack(5,projectId);
        voiceTrack = new ImageTrack(4,projectId,0);
        silenceTrack = new SilenceTrack(6,projectId);

        logoTrack = new LogoTrack(7,projectId);

        // The logo text segment takes its ids and index from the logo track, and
        // LogoTrack.resetPlayback later rescales the 40.0 size for the view.
        logoTrack.titleText = new TextSegment(1, logoTrack.nextSegmentId(), logoTrack.trackType,projectId,logoTrack.nextSegmentIndex());
        logoTrack.titleText.open("","");
        logoTrack.titleText.setLength(logoTrack.totalDuration+100,false);
        logoTrack.titleText.setStartTime(0,false);
        logoTrack.titleText.textColor = "#FF4081";
        logoTrack.titleText.dirty = true;
        logoTrack.titleText.setTextSize(40.0);
        logoTrack.titleText.setAlignment(8);
        logoTrack.titleText.text = "Video Notepad ";
        logoTrack.titleText.dirty = true;
        logoTrack.titleText.setFontIndex(3);   //default font type
        logoTrack.titleText.setFontStyle(1);   //default font style

        trackCount =7;
    }

    public int recalculate()
    {
        VideoTimeline video = videoTrack;
        // Start times are rebuilt from 0, so each segment's old startTime is overwritten.
        video.totalDuration = 0;
        for(int i=0; i< video.segments.size(); i++)
        {
            Segment seg = video.segments.get(i);
            seg.setStartTime(video.totalDuration,false);
            // Each segment adds its length plus one gap, and the cast truncates at each step. With
            // lengths 5000 and 3000 and 0.5 seconds, the starts are 0 and 5500 and the running
            // total reaches 9000.
            video.totalDuration = (long)(video.transitionSeconds * 1000.0 + (video.totalDuration + seg.getLength()));
        }
        // no spacing after the last clip
        if (video.segments.size() > 0)
            video.totalDuration = (long)(video.totalDuration - video.transitionSeconds * 1000.0);

        for(int i=0; i< videoTrack.getSegmentCount(); i++)
        {
            Segment seg = videoTrack.getSegmentAt(i);
            // Only type-0 video segments have clip sound moved with them, while overlay and voice
            // segments are moved for every video segment.
            if(seg.type == 0) {
                clipSoundTrack.shiftSegmentsWithoutSave(seg.segmentId, (int) seg.startTime);
            }
            overlayTrack.shiftSegmentsWithoutSave(seg.segmentId, (int)seg.startTime);
            voiceTrack.shiftSegmentsWithoutSave(seg.segmentId,(int)seg.startTime);
        }

        // The dependent audio tracks take the new video length only after all segments are laid
        // out.
        flushTracks();
        return 0;
    }

    public boolean setSurface(Surface surface)
    {
        // A null videoTrack is skipped, and the method returns true either way.
        if(videoTrack!= null)
            videoTrack.surface=surface;

        return true;
    }


    /**
     * amount is a shift or size change for types 0 and 3, but an absolute start time for types 2,
     * 4 and 5; unknown types return 0.
     */
    public int adjustClip(Segment adj,int amount) //amount can be negative or positive
    {
        if(adj.type ==0)
        {
            if(amount <0)
            {

                // On shrinking, every clip sound segment linked to this clip is deleted outright.
                ArrayList<Segment> soundSegments = clipSoundTrack.getSegmentsByAvId(adj.segmentId);
                for(int i = 0;i<soundSegments.size();i++)
                {
                    Segment s = soundSegments.get(i);
                    clipSoundTrack.removeSegmentById(s.segmentId);
                }

                clipSoundTrack.setTotalDuration(videoTrack.totalDuration);

                ArrayList<Segment> voiceSegments = voiceTrack.getSegmentsByAvId(adj.segmentId);
                for(int i =0;i<voiceSegments.size();i++)
                {
                    Segment s = voiceSegments.get(i);
                    // A linked segment is deleted when its length is at most the clip length minus
                    // its relateTime; any other is moved to the next video segment at offset 0, or
                    // deleted if there is none.
                    if(s.getLength()<= (adj.getLength() - s.relateTime))
                    {
                        voiceTrack.removeSegmentById(s.segmentId);
                        continue;
                    }

                    Segment nextSegment = videoTrack.getNextSegment(adj);
                    if(nextSegment !=null)
                    {
                        s.setAvId(nextSegment.segmentId,false);
                        s.setRelateTime(0,false);
                        voiceTrack.shiftSegmentsByAvId(nextSegment.segmentId,(int)nextSegment.startTime);
                    }
                    else
                    {
                        voiceTrack.removeSegmentById(s.segmentId);
                    }
                }

                // The voice track length is brought back to the video length after the removals
                // above.
                voiceTrack.setTotalDuration(videoTrack.totalDuration);

                ArrayList<Segment> overlaySegments =  overlayTrack.getSegmentsByAvId(adj.segmentId);
                for(int i=0;i<overlaySegments.size();i++)
                {
                    Segment s = overlaySegments.get(i);
                    if(s.getLength()<= (adj.getLength() - s.relateTime))
                    {
                        overlayTrack.removeSegmentById(s.segmentId);
                        continue;
                    }

                    Segment nextSegment   = videoTrack.getNextSegment(adj);
                    if(nextSegment !=null)
                    {
                        s.setAvId(nextSegment.segmentId,false);
                        // A reattached overlay loses the part that lay on this clip. With a clip
                        // length of 4000, relateTime 3000 and length 2500, the overlay is moved
                        // and its length becomes 2500 - 1000 = 1500.
                        s.setLength(s.getLength() - (adj.getLength() - s.relateTime),false);
                        s.setRelateTime(0,false);
                        overlayTrack.shiftSegmentsByAvId(nextSegment.segmentId,(int)nextSegment.startTime);
                    }
                    else
                    {
                        overlayTrack.removeSegmentById(s.segmentId);
                    }
                }
            }
            else
            {
                // A zero or positive amount shifts every linked segment by amount instead of
                // removing any.
                clipSoundTrack.shiftSegmentsByAvId(adj.segmentId, amount);
                overlayTrack.shiftSegmentsByAvId(adj.segmentId,amount);
                voiceTrack.shiftSegmentsByAvId(adj.segmentId,amount);
            }
            return 1;
        }

        if (adj.type == 2)
        {
            // For overlays, amount is the new absolute start time.
            adj.setStartTime(amount, false);

            Segment parent = null;
            // The end bound uses the video track reached through
            // AppContext.mediaImporter.timeline. With a video length of 10000 and an overlay
            // length of 2000, a start of 8000 or 0 leaves the overlay unattached with avId -1.
            int temp = (int)(AppContext.mediaImporter.timeline.videoTrack.totalDuration -adj.getLength());
            if (amount != 0 && amount != temp)  parent = videoTrack.findSegmentAtTime(amount);

            if (parent == null) {
                adj.setAvId(-1,false);
                adj.setRelateTime(0,false);
            }

            else {
                adj.setAvId(parent.segmentId,false);
                // relateTime is the offset from the parent's start, so an overlay at 7000 over a
                // segment starting at 5000 gets 2000.
                adj.setRelateTime((int)(adj.startTime - parent.startTime),false);
            }

            overlayTrack.updateSegments();

            return 1;
        }

        if(adj.type==5)
        {
            // Type 5 is only moved, and no link to a video segment is updated.
            adj.setStartTime(amount,true);
            return 1;
        }

        if(adj.type==4)
        {
            adj.setStartTime(amount, false);

            // Unlike overlays, voice segments look up a parent at any start, including 0 and the
            // end.
            Segment parent = videoTrack.findSegmentAtTime(amount);

            if (parent == null) {
                adj.setAvId(-1,false);
                adj.setRelateTime(0,false);
            }

            else {
                adj.setAvId(parent.segmentId,false);
                adj.setRelateTime((int)(adj.startTime - parent.startTime),false);
            }

            voiceTrack.updateSegments();

            return 1;
        }

        if(adj.type ==3 )
        {
            // Type 3 follows the type-0 rules but has no clip sound and does not reset track
            // lengths here.
            if(amount <0)
            {
                ArrayList<Segment> voiceSegments = voiceTrack.getSegmentsByAvId(adj.segmentId);
                for(int i =0;i<voiceSegments.size();i++)
                {
                    Segment s = voiceSegments.get(i);

                    if(s.getLength()<= (adj.getLength() - s.relateTime))
                    {
                        voiceTrack.removeSegmentById(s.segmentId);
                        continue;
                    }

                    Segment nextSegment = videoTrack.getNextSegment(adj);
                    if(nextSegment !=null)
                    {
                        s.setAvId(nextSegment.segmentId,false);
                        s.setRelateTime(0,false);
                        voiceTrack.shiftSegmentsByAvId(nextSegment.segmentId,(int)nextSegment.startTime);
                    }
                    else
                    {
                        voiceTrack.removeSegmentById(s.segmentId);
                    }
                }

                ArrayList<Segment> overlaySegments =  overlayTrack.getSegmentsByAvId(adj.segmentId);
                for(int i=0;i<overlaySegments.size();i++)
                {
                    Segment s = overlaySegments.get(i);
                    if(s.getLength()<= (adj.getLength() - s.relateTime))
                    {
                        overlayTrack.removeSegmentById(s.segmentId);
                        continue;
                    }

                    Segment nextSegment   = videoTrack.getNextSegment(adj);
                    if(nextSegment !=null)
                    {
                        s.setAvId(nextSegment.segmentId,false);
                        s.setLength(s.getLength() - (adj.getLength() - s.relateTime),false);
                        s.setRelateTime(0,false);
                        overlayTrack.shiftSegmentsByAvId(nextSegment.segmentId,(int)nextSegment.startTime);
                    }
                    else
                    {
                        overlayTrack.removeSegmentById(s.segmentId);
                    }
                }
            }

            else
            {
                overlayTrack.shiftSegmentsByAvId(adj.segmentId,amount);
                voiceTrack.shiftSegmentsByAvId(adj.segmentId,amount);
            }
            return 1;
        }

        return 0;
    }

    /**
     * Works like adjustClip, but shrunk-off voice and overlay segments are reattached to the given
     * right segment instead of the next video segment, and a null right deletes them.
     */
    public int adjustClipBetween(Segment left, Segment right,int amount) //amount can be negative or positive
    {
        if(left.type ==0)
        {
            if(amount<0)
            {
                ArrayList<Segment> soundSegments = clipSoundTrack.getSegmentsByAvId(left.segmentId);
                for(int i = 0;i<soundSegments.size();i++)
                {
                    Segment s = soundSegments.get(i);
                    clipSoundTrack.removeSegmentById(s.segmentId);
                }

                clipSoundTrack.setTotalDuration(videoTrack.totalDuration);

                ArrayList<Segment> voiceSegments = voiceTrack.getSegmentsByAvId(left.segmentId);
                for(int i =0;i<voiceSegments.size();i++)
                {
                    Segment s = voiceSegments.get(i);
                    // Uses the same rule as adjustClip: a segment fitting within left's length
                    // minus its relateTime is deleted, and the rest move to right at offset 0.
                    if(s.getLength()<= (left.getLength() - s.relateTime))
                    {
                        voiceTrack.removeSegmentById(s.segmentId);
                        continue;
                    }

                    if(right != null)
                    {
                        s.setAvId(right.segmentId,false);
                        s.setRelateTime(0,false);
                        voiceTrack.shiftSegmentsByAvId(right.segmentId,(int)right.startTime);
                    }
                    else
                    {
                        voiceTrack.removeSegmentById(s.segmentId);
                    }
                }

                voiceTrack.setTotalDuration(videoTrack.totalDuration);

                ArrayList<Segment> overlaySegments =  overlayTrack.getSegmentsByAvId(left.segmentId);
                for(int i=0;i<overlaySegments.size();i++)
                {
                    Segment s = overlaySegments.get(i);
                    if(s.getLength()<= (left.getLength() - s.relateTime))
                    {
                        overlayTrack.removeSegmentById(s.segmentId);
                        continue;
                    }

                    if(right!=null)
                    {
                        s.setAvId(right.segmentId,false);
                        // The reattached overlay is shortened by the part that lay on left before
                        // it moves to right.
                        s.setLength(s.getLength() - (left.getLength() - s.relateTime),false);
                        s.setRelateTime(0,false);
                        overlayTrack.shiftSegmentsByAvId(right.segmentId,(int)right.startTime);
                    }
                    else
                    {
                        overlayTrack.removeSegmentById(s.segmentId);
                    }
                }
            }

            else
            {
                clipSoundTrack.shiftSegmentsByAvId(left.segmentId,amount);
                overlayTrack.shiftSegmentsByAvId(left.segmentId,amount);
                voiceTrack.shiftSegmentsByAvId(left.segmentId,amount);
            }
            return 1;
        }

        if(left.type == 2)
        {
            // For types 2, 4 and 5, right is not used and amount is the new absolute start.
            left.setStartTime(amount,false);

            Segment parent = null;
            int temp = (int)(AppContext.mediaImporter.timeline.videoTrack.totalDuration-left.getLength());

            // Starts at 0 or at the exact end of the global video track leave the overlay
            // unattached.
            if(amount!=0 && amount!=temp)
                parent = videoTrack.findSegmentAtTime(amount);

            if(parent == null)
            {
                left.setAvId(-1,false);
                left.setRelateTime(0,false);
            }
            else
            {
                left.setAvId(parent.segmentId,false);
                left.setRelateTime((int)(left.startTime - parent.startTime),false);
            }

            overlayTrack.updateSegments();

            return 1;
        }

        if(left.type==5)
        {
            left.setStartTime(amount,true);
            return 1;
        }
        if(left.type ==4)
        {
            left.setStartTime(amount,false);

            Segment parent = videoTrack.findSegmentAtTime(amount);

            if(parent == null)
            {
                left.setAvId(-1,false);
                left.setRelateTime(0,false);
            }
            else
            {
                left.setAvId(parent.segmentId,false);
                left.setRelateTime((int)(left.startTime - parent.startTime),false);
            }

            voiceTrack.updateSegments();

            return 1;
        }

        if(left.type ==3 )
        {
            if(amount<0)
            {

                ArrayList<Segment> voiceSegments = voiceTrack.getSegmentsByAvId(left.segmentId);
                for(int i =0;i<voiceSegments.size();i++)
                {
                    Segment s = voiceSegments.get(i);

                    if(s.getLength()<= (left.getLength() - s.relateTime))
                    {
                        voiceTrack.removeSegmentById(s.segmentId);
                        continue;
                    }

                    if(right!=null)
                    {
                        s.setAvId(right.segmentId,false);
                        s.setRelateTime(0,false);
                        voiceTrack.shiftSegmentsByAvId(right.segmentId,(int)right.startTime);
                    }
                    else
                    {
                        voiceTrack.removeSegmentById(s.segmentId);
                    }
                }

                ArrayList<Segment> overlaySegments =  overlayTrack.getSegmentsByAvId(left.segmentId);
                for(int i=0;i<overlaySegments.size();i++)
                {
                    Segment s = overlaySegments.get(i);
                    if(s.getLength()<= (left.getLength() - s.relateTime))
                    {
                        overlayTrack.removeSegmentById(s.segmentId);
                        continue;
                    }

                    if(right!=null)
                    {
                        s.setAvId(right.segmentId,false);
                        s.setLength(s.getLength() - (left.getLength() - s.relateTime),false);
                        s.setRelateTime(0,false);
                        overlayTrack.shiftSegmentsByAvId(right.segmentId,(int)right.startTime);
                    }
                    else
                    {
                        overlayTrack.removeSegmentById(s.segmentId);
                    }
                }
            }
            else
            {
                overlayTrack.shiftSegmentsByAvId(left.segmentId,amount);
                voiceTrack.shiftSegmentsByAvId(left.segmentId,amount);
            }
            return 1;
        }

        return 0;
    }

    public int flushTracks()
    {
        // Only clip sound, voice, music and silence take the video length, and the music track
        // then loops to fill it; overlayTrack is not touched here.
        clipSoundTrack.setTotalDuration(videoTrack.totalDuration);
        voiceTrack.setTotalDuration(videoTrack.totalDuration);
        audioTrack.setTotalDuration(videoTrack.totalDuration);
        silenceTrack.setTotalDuration(videoTrack.totalDuration);
        return  0;
    }

    public int getTrackCount()
    {
        return trackCount;
    }
}

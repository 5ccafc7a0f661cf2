/*
 * Loops a list of audio clips under the whole timeline. playPosition counts timeline time up to
 * totalDuration, while cursorPosition counts the position inside the clip sequence, whose summed
 * length is totalLength. Each advance call yields one frame: a decoded frame returns 1, and a
 * silent step of frameDurationMs returns 0. Passing the end returns -1, and when the cursor runs
 * past the last clip it wraps to the first. seekTo maps a timeline time into the loop and picks
 * the current clip. A decoder kept in codecState is released whenever the clip changes or a seek
 * moves the position.
 */
package app.timeline;

import android.media.MediaCodec;

import app.codec.AudioDecoder;

import app.common.AppContext;

import java.nio.ByteBuffer;
import java.util.Objects;

public class MusicTrack extends ImageTrack {

    /**
     * The cursor runs from 0 to about totalLength and is set back to 0 on wrap, while playPosition
     * keeps counting.
     */
    public double cursorPosition =0.0;
    /**
     * Sum of segment lengths; seekTo returns -1 while this is 0 or less.
     */
    public long totalLength = 0;

    @Override
    public int advance()
    {
        // These are the defaults for a frame without data; the decode branches overwrite status
        // and counter on success.
        status = -1;
        counter = 6;
        frameDuration = frameDurationMs();

        if(playPosition >= this.totalDuration) {  //end of the track reached
            Objects.requireNonNull(AppContext.logDatabase);
            return -1;
        }

        if(currentSegment != null) {
            AudioDecoder decoder                 = null;

            // The cursor is in a gap before the clip, so the track steps one silent frame and
            // returns 0, which keeps timeline time moving.
            if(cursorPosition < currentSegment.startTime)
            {
                elapsed=elapsed + 1;

                frameDuration =frameDurationMs();
                status = -1;
                counter = 6;
                playPosition     += frameDuration;
                cursorPosition   += frameDuration;
                return 0;
            }

            else if(cursorPosition > currentSegment.endTime )
            {
                Objects.requireNonNull(AppContext.logDatabase);

                // The finished clip's decoder is released before moving on, because each type-1
                // clip gets its own decoder below.
                decoder = (AudioDecoder) codecState;
                if( decoder != null )
                {
                    decoder.release();
                    codecState = null;
                }

                this.currentSegment = getNextSegment(currentSegment);

                // wrap around to the first segment
                if(currentSegment == null )
                {
                    for(int i=0;i<segments.size();i++)
                    {
                        Segment in = segments.get(i);
                        in.setOutputSize(0,0);
                    }
                    this.currentSegment = segments.get(0);
                    cursorPosition = 0;
                }

                Objects.requireNonNull(AppContext.logDatabase);
                // The method recurses so this call still yields a frame from the newly selected
                // clip.
                return advance();
            }

            else if(((AudioClip)currentSegment).muteState >0)
            {
                elapsed=elapsed + 1;

                frameDuration =frameDurationMs();
                status = -1;
                counter = 6;
                playPosition     += frameDuration;
                cursorPosition   += frameDuration;
                return 0;
            }

            else if(currentSegment.decodeType ==0)
            {
                status = currentSegment.readSample(null,(long)cursorPosition);                //decode aac raw frame
                // A status of 0 or less means no frame was read, and the call is treated as a
                // silent step instead.
                if(status <=0)
                {
                    frameDuration=frameDurationMs();
                    status = -1;
                    counter = 6;
                    elapsed=elapsed + 1;
                    playPosition     += frameDuration;
                    cursorPosition   += frameDuration;
                    return 0;
                }
                counter = 8;

                // Positions advance by the clip's own timeDelta instead of the fixed
                // frameDurationMs, so they follow the real frame length.
                frameDuration=((AudioClip)currentSegment).timeDelta;


                elapsed=elapsed + 1;
                playPosition     += frameDuration;
                cursorPosition   += frameDuration;
                return 1;
            }

            else if(1 ==currentSegment.decodeType)
            {
                // The decoder is created lazily on the first frame of a type-1 clip and kept in
                // codecState until the clip ends or a seek happens.
                if((decoder = (AudioDecoder) codecState) == null)
                {
                    decoder = new AudioDecoder();
                    codecState = decoder;

                    boolean ret = decoder.configure(((AudioClip)currentSegment).trackFormat, (ByteBuffer) cache);
                    if(!ret)
                    {
                        // If configure fails, the clip's length is set to -1, codecState is
                        // cleared and advance is retried.
                        currentSegment.setLength(-1,false);
                        decoder.release();
                        codecState = null;
                        return advance();
                    }

                    MediaCodec codec = decoder.codec;
                    if(codec != null)
                    {
                        // An IllegalStateException from start is swallowed, and decoding is still
                        // attempted below.
                        try {
                            codec.start();
                        } catch (IllegalStateException e) {}
                    }
                    decoder.frameDuration = 0.0;
                }

                status = decoder.decode((AudioClip)currentSegment,(long)cursorPosition);
                if(status <=0)
                {
                    frameDuration = frameDurationMs();
                    status = -1;
                    counter = 6;
                    elapsed=elapsed + 1;
                    playPosition     += frameDuration;
                    cursorPosition   += frameDuration;
                    return 0;
                }
                counter = 7;
                // This value is whatever decode left in decoder.frameDuration after it was cleared
                // to 0.0 on creation.
                frameDuration=decoder.frameDuration;
                elapsed=elapsed + 1;
                playPosition     += frameDuration;
                cursorPosition   += frameDuration;
                return 1;
            }

            else
            {
                // A decodeType other than 0 or 1 produces only silent steps.
                frameDuration =frameDurationMs();
                status = -1;
                counter = 6;
                elapsed=elapsed + 1;
                playPosition     += frameDuration;
                cursorPosition   += frameDuration;
                return 0;
            }
        }

        else
        {
            // There is no current clip, for example after seekTo found none, so time passes
            // silently until totalDuration.
            elapsed=elapsed + 1;
            status = -1;
            counter = 6;

            frameDuration =frameDurationMs();
            playPosition     += frameDuration;
            cursorPosition   += frameDuration;
            return 0;
        }
    }

    @Override
    public int seekTo(int targetTime,int viewWidth,int viewHeight)
    {
        // targetTime is scaled by 1000 into the units of playPosition; the cursor target is then
        // folded into the loop.
        long target = targetTime * 1000L;

        long newTargetTime = target;
        if( totalLength <= 0)return -1;

        // map the target into the looped audio length
        while(newTargetTime > totalLength) {
            // With totalLength 30000, a target of 70000 becomes 40000 and then 10000; a target of
            // 60000 stops at 30000, the end of the loop, not 0.
            newTargetTime = newTargetTime - totalLength;
            if(newTargetTime <=0) {
                newTargetTime =newTargetTime + totalLength;
                break;
            }
        }


        // A seek to the current position returns before the decoder is released, so decoding
        // continues undisturbed.
        if(target == (long)playPosition )
            return 1;

        // A target at or past totalDuration is refused with -1, and no state has changed yet.
        if(target>=totalDuration)
        {
            return -1;
        }

        AudioDecoder decoder;
        if((decoder = (AudioDecoder) codecState) != null)
        {
            decoder.release();
            codecState = null;
        }

        playPosition = target;
        cursorPosition=  newTargetTime;

        for(int i=0;i< segments.size();i++)
        {
            Segment seg = segments.get(i);

            // A target exactly on a clip's end belongs to the following clip.
            if(newTargetTime  == seg.endTime )
                continue;

            // A target in the gap before this clip makes it current with no offset, and advance
            // stays silent until the cursor reaches its start.
            if(newTargetTime <= seg.startTime )
            {
                currentSegment = seg;
                currentSegment.setOutputSize(viewWidth,viewHeight);
                Segment nextSegment;
                nextSegment = currentSegment;
                while ((nextSegment = getNextSegment(nextSegment)) != null) {
                    nextSegment.setOutputSize(viewWidth,viewHeight);
                }
                return 1;
            }

            if( newTargetTime < seg.endTime && newTargetTime > seg.startTime)
            {
                currentSegment = seg;
                currentSegment.setOutputSize(viewWidth,viewHeight);

                // For a clip from 10000 to 20000 and a target of 12500, decodeIndex becomes 2500.
                int offset      = (int)(newTargetTime - currentSegment.startTime);
                currentSegment.decodeIndex  = offset;

                Segment nextSegment;
                nextSegment = currentSegment;

                while ((nextSegment = getNextSegment(nextSegment)) != null) {
                    nextSegment.setOutputSize(viewWidth,viewHeight);
                }
                return 1;
            }
        }

        // The target lies past every clip, so currentSegment stays null and advance emits silent
        // steps.
        currentSegment = null;
        return 1;
    }

    @Override
    public Segment removeSegmentById(int segmentId)
    {
        Segment result = null;

        for (int i=0; i<segments.size(); i++)
        {
            Segment r = segments.get(i);

            if (r.segmentId == segmentId)
            {
                this.removeSegmentAt(i);
                deleteSegment(r);
                result = r;
                // Stepping i back re-checks the index that the next segment shifted into, so
                // repeated ids are all removed.
                i--;
            }
        }

        // The remaining clips are repacked back to back; for lengths 5000, 3000 and 4000, removing
        // the middle one gives starts 0 and 5000 and a totalLength of 9000. totalDuration is left
        // as it was.
        long cursor = 0;
        for (int i=0; i<segments.size(); i++) {
            Segment r = segments.get(i);
            r.setStartTime(cursor,true);
            cursor = cursor + r.getLength();
        }

        totalLength = cursor;
        return result;
    }

    @Override
    public long resetPlayback(int viewWidth, int viewHeight)
    {
        // The cursor goes back to the start of the clip sequence before the shared reset runs.
        this.cursorPosition = 0;
        super.resetPlayback(viewWidth,viewHeight);
        return(1);
    }

    @Override
    public boolean addSegment(Segment segment) {

        // A null segment is ignored, but true is still returned.
        if (segment!=null)
            segments.add(segment);

        if(1 == segments.size()) 
            currentSegment = segment;


        if(segment!=null)
        {
            // Both totals grow here, but Timeline.flushTracks later sets totalDuration to the
            // video length, and the loop fills that span.
            totalDuration   +=segment.getLength();
            totalLength += segment.getLength();
        }

        return true;
    }

    /**
     * Recomputes totalLength without moving any start times, unlike removeSegmentById.
     */
    public long computeTotalLength(){
        long cursor = 0;
        for (int i=0; i<segments.size(); i++ ) {
            Segment r = segments.get(i);
            cursor = cursor + r.getLength();
        }
        totalLength = cursor;
        return totalLength;
    }

    public MusicTrack(int trackType,String projectId)
    {
        super(trackType,projectId,0);
    }
}

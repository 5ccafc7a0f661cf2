/*
 * Plays an ordered list of image and video segments one 40 ms frame at a time, with a timed
 * transition between neighbouring clips. advance() is the per-frame entry point. It loads and
 * caches image bitmaps, then asks prepareVideoFrame for a transition frame, and otherwise calls
 * decodeFrame on the current segment. When that segment is exhausted it moves to the next one and
 * finally stores in counter a code for the kind of frame produced. Video frames are pushed through
 * a MediaCodec decoder that renders to surface until its clock reaches the play position. seekTo,
 * resetPlayback and finalize reposition the timeline or free its bitmaps, while addClip and
 * removeSegmentAt keep start times and totalDuration consistent.
 */
package app.timeline;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.view.Surface;

import app.common.AppContext;
import app.codec.SampleBuffers;
import app.codec.SurfaceDecoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class VideoTimeline extends Track {
    /*
        1000 milliseconds / 25 frames per second
        = 40 milliseconds per frame
    */
    public SurfaceDecoder decoder = null;
    /**
     * Length in seconds of the gap addClip inserts before every clip but the first, and of the
     * window over which transitionProgress ramps. Changing it does not move clips already added,
     * but removeSegmentAt subtracts its current value.
     */
    public double transitionSeconds = 2.0;
    /**
     * Transition frames emitted for the current gap; zero tells prepareVideoFrame to rebuild the
     * frame pair and reload transitionType.
     */
    public int transitionFrameCount = 0;
    /**
     * Last frame of the preceding segment, used as the source of a transition;
     * recyclePreviousFrame is true only when that segment is a video (type 0).
     */
    public Bitmap previousFrame = null;
    public Bitmap currentFrame = null;
    /**
     * These flags record which of the two frames this class must recycle itself; image bitmaps are
     * left to their segments.
     */
    public boolean recyclePreviousFrame = false;
    public boolean recycleCurrentFrame = false;
    /**
     * Bitmap of the image frame decoded last, or null when the image segment produced nothing.
     */
    public Bitmap currentPicture;
    /**
     * Runs from 0 to 1 as the play position nears the start of the incoming segment.
     */
    public float transitionProgress = 0f;
    /**
     * Defaults to 2 and is replaced from AppContext.mediaImporter.transType at the start of each
     * transition when an importer exists.
     */
    public int transitionType = 2;
    /**
     * Output target passed to every SurfaceDecoder, so it must be set before the first video frame
     * is decoded or a seek lands inside a video.
     */
    public Surface surface = null;
    /**
     * Image bitmaps currently loaded, oldest first; advance keeps at most four.
     */
    public final ArrayList<Bitmap> cachedBitmaps = new ArrayList<>();
    /**
     * Direct buffers of 6 MiB and 3 MiB, published through static SampleBuffers fields in the
     * constructor, so the latest constructed timeline's buffers are the ones shared.
     */
    public ByteBuffer inputBuffer = ByteBuffer.allocateDirect(6291456);
    public ByteBuffer outputBuffer = ByteBuffer.allocateDirect(3145728);
    public ByteBuffer tempBuffer = ByteBuffer.allocateDirect(3145728);

    public VideoTimeline(int trackType, String projectId) {
        super(trackType, projectId);
        this.frameDuration = 1000.0f / 25;
        // Share the buffers with the sample reader.
        SampleBuffers.inputBuffer = inputBuffer;
        SampleBuffers.outputBuffer = outputBuffer;
        SampleBuffers.tempBuffer = tempBuffer;
    }

    /**
     * Releases the decoder, recycles only the transition frames this class owns, unloads every
     * image bitmap and clears the cache before the base reset; it always returns 1.
     */
    @Override
    public long resetPlayback(int width, int height) {
        if (this.decoder != null) {
            this.decoder.release();
            this.decoder = null;
        }
        if (this.recyclePreviousFrame && this.previousFrame != null) {
            this.previousFrame.recycle();
        }
        if (this.recycleCurrentFrame) {
            if (this.currentFrame != null) {
                this.currentFrame.recycle();
            }
        }
        // Clearing the flags together with the references keeps a later reset or transition from
        // recycling the same bitmaps twice.
        this.recyclePreviousFrame = this.recycleCurrentFrame = false;
        this.previousFrame = null;
        this.currentFrame = null;
        this.currentPicture = null;
        this.transitionFrameCount = 0;
        this.counter = 0;
        // Every image segment drops its bitmap here, which is why the cache can simply be emptied
        // afterwards.
        for (int i = 0; i < this.segments.size(); i++) {
            Segment segTemp = this.segments.get(i);
            // type 3: image segment
            if (3 == segTemp.type) {
                ((ImageSegment) segTemp).releaseBitmap();
            }
        }
        this.cachedBitmaps.clear();
        super.resetPlayback(width, height);

        return 1L;
    }

    /**
     * Returns 1 for a transition frame, otherwise the decodeFrame result: positive when a frame
     * came out, -1 when playback ended or failed. Afterwards counter is 3 for an image, 1 or 13
     * for a surface-decoded video depending on displayType, 2 for other video decode types, 5
     * while a transition is pending, and 0 when nothing was produced.
     */
    public int advance() {

        int ret = -1;
        if (null != this.currentSegment) {

            // Image segments are loaded before decoding so their bitmap can enter the cache; a
            // failed load sets counter to 0.
            if (this.currentSegment.type == 3) {
                final Bitmap loadedBmp = ((ImageSegment) this.currentSegment).bitmap;
                Bitmap picture;
                if (null == loadedBmp) {
                    if (false == ((ImageSegment) this.currentSegment).load()) {
                        this.counter = 0;
                        picture = null;
                    } else {
                        picture = ((ImageSegment) this.currentSegment).bitmap;
                    }
                } else {
                    picture = loadedBmp;
                }

                if (null != picture) {
                    // A bitmap already in the cache needs no bookkeeping.
                    if (this.cachedBitmaps.contains(picture)) {
                    } else {
                        // Keep at most four image bitmaps loaded.
                        if (this.cachedBitmaps.size() >= 4) {
                            // Evicts the oldest entry and unloads it from the first image segment
                            // holding it. For example, with A, B, C and D cached and E arriving,
                            // A's segment releases A and the cache becomes B, C, D, E.
                            Bitmap test = this.cachedBitmaps.get(0);
                            if ((null != test) && (test != picture)) {
                                for (int i = 0; i < this.segments.size(); i++) {
                                    Segment segTemp = this.segments.get(i);
                                    if (3 == segTemp.type) {
                                        ImageSegment imgSegTemp = (ImageSegment) segTemp;
                                        if (test == imgSegTemp.bitmap) {
                                            imgSegTemp.releaseBitmap();
                                            break;
                                        }
                                    }
                                }
                            }
                            this.cachedBitmaps.remove(test);
                        }
                        this.cachedBitmaps.add(picture);
                    }
                } else {
                    this.counter = 0;
                }
            }

            // A pending transition takes priority: while counter is 5 and the clock is still
            // before the segment start, a transition frame is returned and nothing is decoded.
            if (this.prepareVideoFrame() > 0) {
                return 1;
            }

            // A result of zero or less means the current segment has no more frames or could not
            // be decoded.
            ret = this.decodeFrame();
            if (ret <= 0) {
                // Only a loaded segment's end moves playback on; an unloaded segment stops it with
                // -1.
                if (this.currentSegment.loaded) {
                    // Each segment gets a fresh decoder, so the old one is released before
                    // switching.
                    if (this.decoder != null) {
                        this.decoder.release();
                        this.decoder = null;
                    }

                    boolean isLast = true;
                    if ((null != this.currentSegment) && (this.currentSegment == this.segments.get(this.segments.size() - 1))) {
                        isLast = true;
                    } else {
                        isLast = false;
                    }
                    // Past the last segment currentSegment becomes null, which ends playback
                    // below.
                    if (isLast) {
                        this.currentSegment = null;
                    } else {
                        this.currentSegment = this.getNextSegment(this.currentSegment);
                    }

                    if (this.currentSegment != null) {
                        // The new segment's first frame is decoded at once so this call still
                        // yields a frame.
                        ret = this.decodeFrame();
                        if (ret > 0) {
                            {
                                // Transitions shorter than 0.01 s are skipped; otherwise counter 5
                                // and a zero frame count make prepareVideoFrame build a fresh
                                // frame pair for the gap before the new segment.
                                if (this.transitionSeconds > 0.01f) {
                                    this.counter = 5;
                                }
                            }
                            this.transitionFrameCount = 0;
                            if (this.prepareVideoFrame() > 0) {
                                return 1;
                            }
                        }
                    }
                } else {
                    this.counter = 0;
                    ret = -1;
                }
            }
        }

        // On failure or end of the timeline the decoder is released; otherwise the clock moves on
        // one frame and counter is chosen by segment kind.
        if (ret < 0 || this.currentSegment == null) {
            if (this.decoder != null) {
                this.decoder.release();
                this.decoder = null;
            }
            this.counter = 0;
        } else {
            this.counter = 0;
            this.elapsed += 1;
            this.playPosition += this.frameDuration;
            if (3 == this.currentSegment.type) {
                this.counter = 3;
            } else if (this.currentSegment.type == 0) {

                if (1 == this.currentSegment.decodeType) {
                    if ((this.currentSegment.displayType == 0) || (this.currentSegment.displayType == 2)) {
                        this.counter = 1;
                    } else {
                        this.counter = 13;
                    }
                } else {
                    this.counter = 2;
                }
            }
        }
        return ret;
    }

    /**
     * Expects a non-null currentSegment. For images it returns 1 with the bitmap in
     * currentPicture. For surface-decoded video it returns the last output size, or 1 when the
     * decoder is already ahead. It returns -1 when no frame is available.
     */
    public final int decodeFrame() {

        if (3 == this.currentSegment.type) {
            final Segment timelineSegment = this.currentSegment;

            final ImageSegment imageSegment = (ImageSegment) timelineSegment;
            Bitmap picture = null;
            // An image segment yields one frame per call while its offset in milliseconds is below
            // its length. With a length of 3000 and a frameDuration of 40, offsets 0 to 2960 give
            // 75 frames and offset 3000 stops.
            if (imageSegment.loaded) {
                if (null == imageSegment.bitmap) {
                    if (false == imageSegment.load()) {
                        // On load failure the segment is rewound and no picture is produced.
                        imageSegment.state = 0;
                        imageSegment.offset = 0.0;
                    } else {
                        // A positive decodeIndex is an offset left by seekTo; it is applied once
                        // and then cleared to -1.
                        if (imageSegment.decodeIndex > 0) {
                            imageSegment.offset = imageSegment.decodeIndex;
                            imageSegment.decodeIndex = -1;
                        }
                        // Stop once the offset reaches the segment length.
                        if ((long) imageSegment.offset < imageSegment.length) {
                            picture = imageSegment.bitmap;
                            imageSegment.state += 1;
                            imageSegment.offset += imageSegment.frameDuration;
                        }
                    }
                } else {
                    if (imageSegment.decodeIndex > 0) {
                        imageSegment.offset = imageSegment.decodeIndex;
                        imageSegment.decodeIndex = -1;
                    }
                    // Stop once the offset reaches the segment length.
                    if ((long) imageSegment.offset < imageSegment.length) {
                        picture = imageSegment.bitmap;
                        imageSegment.state += 1;
                        imageSegment.offset += imageSegment.frameDuration;
                    }
                }
            }
            // Set even when null so a stale bitmap is never shown as the current frame.
            this.currentPicture = picture;
            if (null != picture) {
                return 1;
            }
        } else if (this.currentSegment.type == 0) {
            ByteBuffer buffer = null;
            int ret = 0;
            // Decode type 0 returns the segment's own readSample result without a decoder.
            if (0 == this.currentSegment.decodeType) {
                ret = this.currentSegment.readSample(buffer, (long) this.playPosition);
                return ret;
            } else if (1 == this.currentSegment.decodeType) {
                // The decoder is created lazily, configured with the segment's trackFormat and
                // started, and its clock is zeroed; a configuration failure returns -1.
                if (null == this.decoder) {
                    this.decoder = new SurfaceDecoder(this.surface);
                    if (this.decoder.configure(((VideoSegment) this.currentSegment).trackFormat) == false) {
                        return -1;
                    }
                    MediaCodec codec = this.decoder.codec;
                    if (codec != null) {
                        try {
                            codec.start();
                        } catch (IllegalStateException e) {
                        }
                    }
                    this.decoder.elapsed = 0.0;
                }

                SurfaceDecoder surfaceDecoder = this.decoder;
                VideoSegment videoSegment = (VideoSegment) this.currentSegment;
                long position = (long) this.playPosition;
                if (surfaceDecoder.codec != null && videoSegment != null) {
                    // Target time within the segment, clamped at zero. With a position of 12000
                    // and a startTime of 10000 the target is 2000; if the decoder clock already
                    // passed it, no work is done.
                    long target = position - videoSegment.startTime;
                    if (target < 0L) {
                        target = 0L;
                    }
                    if ((long) surfaceDecoder.elapsed > target) {
                        return 1;
                    }
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    boolean outputHandled = false;
                    int result = 0;
                    boolean inputEnded = false;
                    // Feed samples and drain frames until the decoder reaches the target time.
                    while (true) {
                        // The loop ends only after an output buffer was handled and the decoder
                        // clock has reached the target, returning that buffer's result.
                        if (outputHandled && (long) surfaceDecoder.elapsed >= target) {
                            return result;
                        }
                        try {
                            if (!inputEnded) {
                                // Timeouts are 100 microseconds. Once end of stream has been
                                // queued, no more input is requested and the loop only drains
                                // output.
                                int inputIndex = surfaceDecoder.codec.dequeueInputBuffer(100L);
                                if (inputIndex >= 0) {
                                    ByteBuffer sampleBuffer = surfaceDecoder.codec.getInputBuffer(inputIndex);
                                    long sampleTime;
                                    if (videoSegment.extractor != null) {
                                        sampleTime = videoSegment.timestamp;
                                    } else {
                                        sampleTime = 0L;
                                    }
                                    int size = videoSegment.readSample(sampleBuffer, position);
                                    // An empty read queues an end-of-stream buffer so the decoder
                                    // flushes its remaining frames.
                                    if (size <= 0) {
                                        surfaceDecoder.codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        inputEnded = true;
                                    } else {
                                        surfaceDecoder.codec.queueInputBuffer(inputIndex, 0, size, sampleTime, 0);
                                        inputEnded = false;
                                    }
                                } else {
                                    inputEnded = false;
                                }
                            }
                            int outputIndex = surfaceDecoder.codec.dequeueOutputBuffer(info, 100L);
                            // "Try again later" and "buffers changed" fall through to clear
                            // outputHandled, so the loop keeps feeding input; a format change
                            // counts as handled.
                            if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER && outputIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    surfaceDecoder.codec.getOutputFormat();
                                } else {
                                    if (outputIndex >= 0) {
                                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                            // At end of stream the clock is pushed past the target
                                            // so the loop stops, and the result is -1.
                                            if (surfaceDecoder.elapsed < target) {
                                                surfaceDecoder.elapsed = 1L + target;
                                            }
                                            result = -1;
                                        } else {
                                            result = info.size;
                                            // The decoder clock advances by the segment's
                                            // scaleRatio per decoded frame, not by presentation
                                            // time.
                                            surfaceDecoder.elapsed += videoSegment.scaleRatio;
                                        }
                                        // Only non-empty frames at or past the target are rendered
                                        // to the surface; earlier ones are released unseen, which
                                        // is how decoding catches up to the play position.
                                        boolean render = info.size != 0 && (long) surfaceDecoder.elapsed >= target;
                                        surfaceDecoder.codec.releaseOutputBuffer(outputIndex, render);
                                    }
                                    outputHandled = true;
                                    continue;
                                }
                            }
                            outputHandled = false;
                        } catch (IllegalStateException e) {
                            break;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Seconds become milliseconds. With clips at 0–5000 and 7000–10000, a seek to 6 or 5 lands in
     * the gap: the second clip becomes current with counter 5, so its transition plays. A seek to
     * 8 falls inside it with decodeIndex 1000.
     */
    public int seekTo(int seconds, int width, int height) {
        long position = seconds * 1000L;
        if (position == (long) this.playPosition) {
            return 1;
        }
        // Seeking to the current position does nothing and returns 1, while positions at or beyond
        // totalDuration return -1.
        if (position >= this.totalDuration) {
            return -1;
        }
        if (this.decoder != null) {
            this.decoder.release();
            this.decoder = null;
        }
        for (int i = 0; i < this.segments.size(); i++) {
            Segment segment = this.segments.get(i);
            long end = segment.endTime;
            // A position equal to a segment's end is skipped, so a boundary belongs to the
            // following gap or clip.
            if (position != end) {
                long start = segment.startTime;
                if (position <= start) {
                    this.currentSegment = segment;
                    this.playPosition = position;
                    this.counter = 5;
                    this.transitionFrameCount = 0;
                    // Output size is applied to the chosen segment and every later one.
                    segment.setOutputSize(width, height);
                    Segment next = this.currentSegment;
                    while (true) {
                        next = this.getNextSegment(next);
                        if (next == null) {
                            return 1;
                        }
                        next.setOutputSize(width, height);
                    }
                }
                if (position < end && position > start) {
                    this.currentSegment = segment;
                    segment.setOutputSize(width, height);
                    this.currentSegment.decodeIndex = (int) (position - segment.startTime);
                    this.playPosition = position;
                    // For video, a decoder is created here with its clock set to the offset within
                    // the segment, so decodeFrame compares against the seek point; exceptions are
                    // printed.
                    if (this.decoder == null && this.currentSegment.type == 0) {
                        try {
                            this.decoder = new SurfaceDecoder(this.surface);
                            this.decoder.configure(((VideoSegment) this.currentSegment).trackFormat);
                            MediaCodec codec = this.decoder.codec;
                            if (codec != null) {
                                try {
                                    codec.start();
                                } catch (IllegalStateException e) {
                                }
                            }
                            this.decoder.elapsed = 0.0;
                            this.decoder.elapsed = position - this.currentSegment.startTime;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Segment next = this.currentSegment;
                    while (true) {
                        next = this.getNextSegment(next);
                        if (next == null) {
                            return 1;
                        }
                        next.setOutputSize(width, height);
                    }
                }
            }
        }
        // No segment starts at or after the position or contains it, so there is no current
        // segment and the next advance stops.
        this.playPosition = position;
        this.currentSegment = null;
        return 1;
    }

    /**
     * Returns the nearest later segment of type 0. It returns null if the argument is null or not
     * in the list, if a null entry is met, or if no video follows.
     */
    public Segment findNextVideoClip(Segment currSegment) {

        if (currSegment == null) {
            return null;
        }

        if (this.segments.contains(currSegment) == false) {
            return null;
        }

        // Skip segments that are not video.
        int index = this.segments.indexOf(currSegment);
        Segment sg = null;
        while (true) {
            index++;
            if (index >= this.segments.size()) {
                break;
            }
            sg = this.segments.get(index);
            if (sg == null) {
                return null;
            }

            if (sg.type == 0) {
                return sg;
            }
        }

        return null;
    }

    /**
     * Mirror of findNextVideoClip, searching backwards for the nearest earlier video segment.
     */
    public Segment findPreviousVideoClip(Segment currSegment) {

        if (currSegment == null) {
            return null;
        }

        if (this.segments.contains(currSegment) == false) {
            return null;
        }

        // Skip segments that are not video.
        int index = this.segments.indexOf(currSegment);
        while (true) {
            index--;
            if (index < 0) {
                break;
            }
            Segment sg = this.segments.get(index);
            if (sg == null) {
                return null;
            }

            if (sg.type == 0) {
                return sg;
            }
        }

        return null;
    }

    /**
     * Acts only when counter is 5 and the current segment is not the first, which has nothing
     * before it. It returns 1 after emitting one transition frame, or -1 once the clock reaches
     * the segment start or a frame is missing, then clearing counter.
     */
    public int prepareVideoFrame() {
        if (this.counter == 5) {
            boolean isTitle = true;
            if ((null == this.currentSegment) || (this.currentSegment != this.segments.get(0))) {
                isTitle = false;
            }

            if (isTitle == false) {
                // On the first frame of a transition, owned frames left from the previous one are
                // recycled and the transition type is reloaded.
                if (this.transitionFrameCount < 1) {

                    if (this.recyclePreviousFrame && (null != this.previousFrame)) {
                        this.previousFrame.recycle();
                    }
                    if (this.recycleCurrentFrame) {
                        if (this.currentFrame != null) {
                            this.currentFrame.recycle();
                        }
                    }
                    this.recyclePreviousFrame = false;
                    this.recycleCurrentFrame = false;
                    this.previousFrame = null;
                    this.currentFrame = null;
                    this.transitionType = AppContext.mediaImporter == null ? 2 : AppContext.mediaImporter.transType;
                }
                if (this.currentFrame == null) {
                    this.currentFrame = this.currentSegment.getBitmap();
                    if (0 == this.currentSegment.type) {
                        this.recycleCurrentFrame = true;
                    } else {
                        this.recycleCurrentFrame = false;
                    }
                }
                if (this.previousFrame == null) {
                    final Segment sg = this.getPreviousSegment(this.currentSegment);
                    if (sg == null) {
                        this.previousFrame = null;
                        this.recyclePreviousFrame = false;
                    } else {
                        this.previousFrame = sg.getFrame();
                        if (0 == sg.type) {
                            this.recyclePreviousFrame = true;
                        } else {
                            this.recyclePreviousFrame = false;
                        }
                    }
                }
                // Each transition frame advances the clock by one frame. With transitionSeconds 2,
                // a startTime of 10000 and the clock at 8000, the step to 8040 gives
                // (10000−8040)/2000 = 0.98, so progress is 0.02; at 10000 progress is 1.
                if (this.playPosition < (double) this.currentSegment.startTime && this.currentFrame != null && this.previousFrame != null) {
                    this.transitionFrameCount++;
                    this.elapsed += 1;

                    this.playPosition += this.frameDuration;
                    if ((long) this.playPosition != this.currentSegment.startTime) {
                        this.transitionProgress = (float) ((double) this.currentSegment.startTime - this.playPosition) / ((float) this.transitionSeconds * 1000.0f);
                        // Clamping matters when the gap is longer than the window: with a 4000 ms
                        // gap and a 2 s window, 6040 gives 1.98, clamped to 1, so progress stays 0
                        // until the last two seconds.
                        if (transitionProgress > 1f) {
                            transitionProgress = 1f;
                        } else if (transitionProgress < 0f) {
                            transitionProgress = 0f;
                        }
                    } else {
                        this.transitionProgress = 0f;
                    }
                    this.transitionProgress = 1f - this.transitionProgress;
                    return 1;
                } else {
                    this.transitionFrameCount = 0;
                    this.counter = 0;
                }
            }
        }

        return -1;
    }

    /**
     * Rotation of the current video segment; images or no segment give 0.
     */
    public int getRotation() {
        if (null != this.currentSegment) {
            if (this.currentSegment.type == 0) {
                return ((VideoSegment) this.currentSegment).rotation;
            }
        }
        return 0;
    }

    /**
     * Sets transitionSeconds, so it affects clips added afterwards, later removals and the
     * progress window.
     */
    public void setSpeed(double speed) {
        this.transitionSeconds = speed;
    }

    /**
     * Out-of-range indices return true without changes. If the removed clip is current, playback
     * moves to its successor.
     */
    @Override
    public boolean removeSegmentAt(int index) {

        if ((index < 0) || (index >= this.segments.size())) {
            return true;
        }

        Segment sg = this.segments.get(index);
        if (this.currentSegment == sg) {
            this.currentSegment = this.getNextSegment(this.currentSegment);
        }

        // With A at 0–5000, B at 7000–10000, C at 12000–15000 and a 2 s gap, removing B gives a
        // total of 10000 and shifts C by 5000 to 7000. Removing A instead shifts B to 0 and C to
        // 5000.
        long oldDuration = this.totalDuration;
        if (this.segments.size() > 1) {
            this.totalDuration -= sg.getLength();

            this.totalDuration -= this.transitionSeconds * 1000;
        } else {
            this.totalDuration -= sg.getLength();
        }
        this.segments.remove(sg);
        // Remaining segments are renumbered from 1 in list order.
        for (int i = 0; i < this.segments.size(); i++) this.segments.get(i).index = i + 1;
        // the clips after the removed one move up by what it took
        for (int i = index; i < this.segments.size(); i++) this.segments.get(i).setStartTime(this.segments.get(i).startTime - (oldDuration - this.totalDuration), false);
        return true;
    }

    /**
     * Appends a clip after a gap of transitionSeconds, except for the first clip, which also
     * becomes current. With a 2 s gap, A of 5000 starts at 0, then B of 3000 starts at 7000,
     * making the total 10000; it always returns true.
     */
    public boolean addClip(Segment sg) {
        this.segments.add(sg);

        if (this.segments.size() == 1) {
            this.currentSegment = sg;
        }

        if (this.segments.size() > 1) {
            this.totalDuration += this.transitionSeconds * 1000;
        }

        sg.setStartTime(this.totalDuration, false);
        this.totalDuration += sg.getLength();
        return true;

    }

    /**
     * Unloads every image bitmap, empties the cache and segment list, and drops this object's
     * references to the shared buffers.
     */
    @Override
    public void finalize() {
        for (int i = 0; i < this.segments.size(); i++) {
            Segment segTemp = this.segments.get(i);
            if (3 == segTemp.type) {
                ((ImageSegment) segTemp).releaseBitmap();
            }
        }
        this.cachedBitmaps.clear();
        this.inputBuffer = null;
        this.outputBuffer = null;
        this.tempBuffer = null;
        this.segments.clear();
    }
}

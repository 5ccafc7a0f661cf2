/*
 * Models a video clip on the timeline. open() reads the clip's frame rate, rotation, display size
 * and duration through a MediaExtractor, or sets defaults when the native reader is used, and then
 * fixes the decode window. readSample() walks compressed samples from startDecodeTime until the
 * segment length is used up. getBitmap() and getFrame() draw the frames at the window's start and
 * end into a view-sized bitmap, using JPEGs saved by saveFrameToFile() or saveFramePair() and read
 * back by loadCachedBitmap() when they exist. open() must run first, because it sets loaded,
 * length and scaleRatio, and the readers and frame getters return failure while loaded is false.
 */
package app.timeline;

import android.content.ContentValues;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;


import app.codec.SampleBuffers;
import app.log.ErrorReporter;

import com.nortedex.chenyang.videopad.MainActivity;

import app.common.AppContext;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Segment subclass for type 0 clips; decodeType picks the sample source: 0 uses the SampleBuffers
 * reader, 1 uses the platform MediaExtractor.
 */
public class VideoSegment extends Segment {

    // native reader
    public SampleBuffers nativeReader;

    // system codec
    public MediaExtractor extractor ;
    /**
     * Format of the first video track, kept after open(); getFrame() refuses to draw while it is
     * null, so it always returns null for decodeType 0.
     */
    public MediaFormat trackFormat;
    /**
     * Rotation as read from the track, before open() writes the adjusted value back into
     * trackFormat.
     */
    public int rotation;
    /**
     * Frames per second; stays 25 unless the track reports KEY_FRAME_RATE, and drives scaleRatio
     * and the frame counter in readSample().
     */
    public int frameRate;
    /**
     * Display width, already swapped with the height for 90 and 270 degree rotations.
     */
    public int videoWidth;
    public int videoHeight;

    public void setAvId(int avId){
    	this.avId = avId;
    }

    /**
     * Starts with no reader or extractor, 25 fps and zero size; open() fills in the real values.
     */
    public VideoSegment(int birthType, int decodeType, int id, int trackId, String projectId, int index) {
        super(birthType, id, trackId, projectId, index);
        this.type = 0;
        this.decodeType = decodeType;
        nativeReader = null;
        extractor = null;
        trackFormat = null;
        rotation = 0;
        frameRate = 25;
        videoWidth = 0;
        videoHeight = 0;
        timestamp = 0;
    }

    /**
     * Loads the clip and fixes the decode window; returns false and leaves loaded false if the
     * base open, the descriptor, the extractor or the track lookup fails.
     */
    @Override
    public boolean open(String originUri, String path) {
    	// The base class resolves the uri first; without it nothing below can reach the file.
    	if(!super.open(originUri, path)){
    		loaded = false;
    		AppContext.logDatabase.log("videoSegment from database : load error!");
    		return false;
    	}

        loaded = true;

        if (decodeType == 0) {
            nativeReader = new SampleBuffers();
            String inputFile = uri.getPath();
            // the native reader reports no stream info: unknown duration, 25 fps
            nativeReader.duration = -1.0;
            // Casting -25.0 gives -25, and dividing by -1.0 gives 25.0, so the reader and the
            // segment both get 25 fps.
            frameRate = nativeReader.frameRate = (int) ((int) -25.0 / -1.0);
            videoWidth = nativeReader.width;
            videoHeight = nativeReader.height;
            // Casts to -1, so a native-decoded segment starts with a negative length.
            length = (long)-1.0;
            extractor = null;
        } else if (1 == decodeType) {
            nativeReader = null;
            try {
                // The descriptor is closed right after the extractor takes it, so the extractor
                // must hold its own reference from setDataSource.
                UriDescriptor fileDescriptor = UriDescriptor.open(uri);
                if (null == fileDescriptor) {
                    return false;
                }
                extractor = new MediaExtractor();
                extractor.setDataSource(fileDescriptor.descriptor);
                fileDescriptor.close();
                int index = findVideoTrack(extractor);
                if (index < 0) {
                    // Thrown inside the try so the RuntimeException catch below releases the
                    // extractor and marks the segment unloaded.
                    RuntimeException e = new RuntimeException("No video track found in " + fileDescriptor.descriptor);
                    throw e;
                } else {
                    trackFormat = extractor.getTrackFormat(index);
                }

                if (trackFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    frameRate = trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                }

                if (trackFormat.containsKey("rotation-degrees")) {
                    rotation = trackFormat.getInteger("rotation-degrees");
                } else {
                    rotation = 0;
                }
                // add 180 degrees to the track's rotation
                trackFormat.setInteger("rotation-degrees",(180+rotation)%360);

                if (trackFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                    // Rotations of 90 or 270 swap the axes, e.g. a 1920x1080 track at 90 degrees
                    // gives videoWidth 1080 and videoHeight 1920; any other angle keeps the stored
                    // width.
                    if (0 == rotation || 180 == rotation) {
                        videoWidth = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
                    } else if( 90 == rotation || 270 == rotation) {
                    	videoWidth = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    } else {
                        videoWidth = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
                    }
                }

                if (trackFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                    if (0 == rotation || 180 == rotation) {
                        videoHeight = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    } else if ( 90 == rotation || 270 == rotation) {
                        videoHeight = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
                    } else {
                        videoHeight = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                }

                if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    // The format gives microseconds; dividing by 1000 gives milliseconds, e.g.
                    // 5,000,000 us becomes 5000 ms.
                    length = trackFormat.getLong(MediaFormat.KEY_DURATION) / 1000L;
                }
            } catch (RuntimeException e) {
            	AppContext.logDatabase.log(e.getLocalizedMessage());
                e.printStackTrace();
                if (null != extractor) {
                    extractor.release();
                    extractor = null;
                }
                loaded = false;
                return false;
            }catch (IOException e) {
            	AppContext.logDatabase.log(e.getLocalizedMessage());
                e.printStackTrace();
                if (null != extractor) {
                    extractor.release();
                    extractor = null;
                }
                loaded = false;
                return false;
            }

            // Every successful extractor open ends here, so no file handle stays open between
            // open() and the first readSample().
            if (null != extractor) {
                    extractor.release();
                    extractor = null;
            }
        }
        // A negative start is clamped to the beginning of the clip.
        if(startDecodeTime<0){
        	startDecodeTime = 0;
        }
        // With no valid end, the window runs to the whole clip plus one, e.g. start 0 and length
        // 5000 give end 5001; otherwise length shrinks to the window, e.g. start 1000 and end 4000
        // give length 3000.
        if(endDecodeTime<=startDecodeTime){
        	endDecodeTime = (int)length+startDecodeTime+1;
        } else {
        	length = endDecodeTime - startDecodeTime;
        }
        // Milliseconds per frame, e.g. 25 fps gives 40.0; the native branch of readSample()
        // advances offset by this step.
        scaleRatio = 1000.0f/frameRate;
    	return true;
    }

    @Override
    public boolean setOutputSize(int width, int height) {
    	super.setOutputSize(width, height);
    	return true;
    }

    /**
     * Frees the extractor for decodeType 1 and leaves the native reader alone; readSample() calls
     * it before preparing and whenever decoding ends.
     */
    public boolean release() {
        if ( 1 == decodeType) {
            if (null != extractor){
                    extractor.release();
                    extractor = null;
            }
        }
        return true;
    }

    /**
     * Rendering a video segment shows its first frame.
     */
    @Override
    public Bitmap render() {
        return getBitmap();
    }

    // frame at the start of the segment, drawn into a bitmap of the view's size
    @Override
    public Bitmap getBitmap() {
        // Display types 0 and 2 letterbox the whole frame into the view; every other type crops
        // the frame to fill the view.
        if (displayType == 0 || displayType == 2) {
            // whole frame fitted into the view
            if (!loaded || uri==null) {
                return null;
            }

            Bitmap viewMap = null;
            Bitmap frameMap = null;

            // Side 0 is the cached start-of-segment JPEG; only when it is missing is the video
            // itself opened.
            frameMap = loadCachedBitmap(projectId, trackId, segmentId, 0, viewWidth, viewHeight);
            if (frameMap == null) {
                UriDescriptor fileDescriptor = UriDescriptor.open(uri);

                if (null == fileDescriptor) {
                    return null;
                }
                MediaMetadataRetriever retriever = null;
                retriever = new MediaMetadataRetriever();

                retriever.setDataSource(fileDescriptor.descriptor);
                fileDescriptor.close();

                // startDecodeTime is in milliseconds while getFrameAtTime takes microseconds,
                // hence the factor 1000; the nearest sync frame is returned, which may not be
                // exact.
                frameMap = retriever.getFrameAtTime(startDecodeTime * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(frameMap == null){
                return null;
            }

            RectF frameSize;
            Rect frameRect;
            RectF viewSize;
            frameRect = new Rect();
            viewSize = new RectF();

            // Only right and bottom of the result are used, as the fraction of the view's width
            // and height the frame covers.
            frameSize = MainActivity.getFitRect(frameMap.getWidth(),frameMap.getHeight(), viewWidth, viewHeight);
            frameRect.left = 0;
            frameRect.right = frameMap.getWidth();
            frameRect.top = 0;
            frameRect.bottom = frameMap.getHeight();

            int scaleRatio = 1;

            // Views of 960 or more on either axis are drawn at half size unless codecMode is 1,
            // e.g. 1280x720 becomes 640x360.
            if ( 1 == AppContext.codecMode || (viewWidth < 960 && viewHeight < 960)) {
                scaleRatio = 1;
            } else {
                // to save viewMap createBitmap() out of memory
                scaleRatio = 2;
            }

            int viewMapWidth = viewWidth / scaleRatio;
            int viewMapHeight = viewHeight / scaleRatio;

            // Centres the fitted frame, e.g. viewMapWidth 800 with a fraction of 0.75 gives
            // fitWidth 600, left 100 and right 700.
            float fitWidth = frameSize.right * viewMapWidth;
            viewSize.left = (viewMapWidth - fitWidth) / 2.0f;
            viewSize.right = fitWidth + viewSize.left;
            float fitHeight = frameSize.bottom * viewMapHeight;
            viewSize.top = (viewMapHeight - fitHeight) / 2.0f;
            viewSize.bottom = fitHeight + viewSize.top;

            viewMap = Bitmap.createBitmap(viewMapWidth, viewMapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(viewMap);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(frameMap, frameRect, viewSize, mPaint);
            // The source frame is not needed once drawn; only viewMap is returned.
            frameMap.recycle();

            return viewMap;
        }
        // Crop mode starts here, reached for any display type other than 0 and 2.
        if (!loaded || uri==null) {
            return null;
        }

        Bitmap viewMap = null;
        Bitmap frameMap = null;

        frameMap = loadCachedBitmap(projectId, trackId, segmentId, 0, viewWidth, viewHeight);
        if (frameMap == null) {
            UriDescriptor fileDescriptor = UriDescriptor.open(uri);

            if (null == fileDescriptor) {
                return null;
            }
            MediaMetadataRetriever retriever = null;
            retriever = new MediaMetadataRetriever();

            retriever.setDataSource(fileDescriptor.descriptor);
            fileDescriptor.close();

            frameMap = retriever.getFrameAtTime(startDecodeTime * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(frameMap == null){
            return null;
        }

        RectF frameSize;
        Rect frameRect;
        RectF viewSize;
        frameRect = new Rect();
        viewSize = new RectF();

        // Here right and bottom are used as the fraction of the frame to keep, so the view is
        // filled with no borders.
        frameSize = MainActivity.getCropRect(frameMap.getWidth(),frameMap.getHeight(), viewWidth, viewHeight);
        // Takes a centred slice of the frame, e.g. width 1920 with a fraction of 0.5 keeps 960
        // pixels, left becomes 480 and right 1440; the height is handled the same way.
        frameRect.right = (int)(frameMap.getWidth()*frameSize.right);
        frameRect.left = (int)((frameMap.getWidth()-frameRect.right)*0.5f);
        frameRect.right += frameRect.left;
        frameRect.bottom = (int)(frameMap.getHeight()*frameSize.bottom);
        frameRect.top = (int)((frameMap.getHeight()-frameRect.bottom)*0.5f);
        frameRect.bottom += frameRect.top;

        int scaleRatio = 1;

        if ( 1 == AppContext.codecMode || (viewWidth < 960 && viewHeight < 960)) {
            scaleRatio = 1;
        } else {
            // to save viewMap createBitmap() out of memory
            scaleRatio = 2;
        }

        int viewMapWidth = viewWidth / scaleRatio;
        int viewMapHeight = viewHeight / scaleRatio;

        // The cropped slice is stretched over the whole bitmap, so no background shows.
        viewSize.left = 0;
        viewSize.right = viewMapWidth;
        viewSize.top = 0;
        viewSize.bottom = viewMapHeight;

        viewMap = Bitmap.createBitmap(viewMapWidth, viewMapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewMap);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(frameMap, frameRect, viewSize, mPaint);
        frameMap.recycle();

        return viewMap;
    }

    // frame at the end of the segment, drawn into a bitmap of the view's size
    @Override
    public Bitmap getFrame() {
        if (displayType == 0 || displayType == 2) {
            // whole frame fitted into the view
            if (!loaded || uri==null || null == trackFormat) {
                return null;
            }

            Bitmap viewMap = null;
            Bitmap frameMap = null;

            // Side 1 is the cached end-of-segment JPEG.
            frameMap = loadCachedBitmap(projectId, trackId, segmentId, 1, viewWidth, viewHeight);
            if (frameMap == null) {
                UriDescriptor fileDescriptor = UriDescriptor.open(uri);
                if (null == fileDescriptor) {
                    return null;
                }
                MediaMetadataRetriever retriever = null;
                retriever = new MediaMetadataRetriever();

                retriever.setDataSource(fileDescriptor.descriptor);
                fileDescriptor.close();

                // Seeks to the window's end, in microseconds; near the clip's end the closest sync
                // frame may lie earlier.
                frameMap = retriever.getFrameAtTime(endDecodeTime * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (frameMap == null) {
                    return null;
                }
            }

            RectF frameSize;
            Rect frameRect;
            RectF viewSize;
            frameRect = new Rect();
            viewSize = new RectF();

            frameSize = MainActivity.getFitRect(frameMap.getWidth(),frameMap.getHeight(), viewWidth, viewHeight);
            frameRect.left = 0;
            frameRect.right = frameMap.getWidth();
            frameRect.top = 0;
            frameRect.bottom = frameMap.getHeight();

            int scaleRatio = 1;

            if ( 1 == AppContext.codecMode || (viewWidth < 960 && viewHeight < 960)) {
                scaleRatio = 1;
            } else {
                // to save viewMap createBitmap() out of memory
                scaleRatio = 2;
            }

            int viewMapWidth = viewWidth / scaleRatio;
            int viewMapHeight = viewHeight / scaleRatio;

            float fitWidth = frameSize.right * viewMapWidth;
            viewSize.left = (viewMapWidth - fitWidth) / 2.0f;
            viewSize.right = fitWidth + viewSize.left;
            float fitHeight = frameSize.bottom * viewMapHeight;
            viewSize.top = (viewMapHeight - fitHeight) / 2.0f;
            viewSize.bottom = fitHeight + viewSize.top;

            viewMap = Bitmap.createBitmap(viewMapWidth, viewMapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(viewMap);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(frameMap, frameRect, viewSize, mPaint);
            frameMap.recycle();

            return viewMap;
        }
        if (!loaded || uri==null || null == trackFormat) {
            return null;
        }

        Bitmap viewMap = null;
        Bitmap frameMap = null;

        frameMap = loadCachedBitmap(projectId, trackId, segmentId, 1, viewWidth, viewHeight);
        if (frameMap == null) {
            UriDescriptor fileDescriptor = UriDescriptor.open(uri);
            if (null == fileDescriptor) {
                return null;
            }
            MediaMetadataRetriever retriever = null;
            retriever = new MediaMetadataRetriever();

            retriever.setDataSource(fileDescriptor.descriptor);
            fileDescriptor.close();

            frameMap = retriever.getFrameAtTime(endDecodeTime * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (frameMap == null) {
                return null;
            }
        }

        RectF frameSize;
        Rect frameRect;
        RectF viewSize;
        frameRect = new Rect();
        viewSize = new RectF();

        // Same centred crop as in getBitmap(), applied to the end frame.
        frameSize = MainActivity.getCropRect(frameMap.getWidth(),frameMap.getHeight(), viewWidth, viewHeight);
        frameRect.right = (int)(frameMap.getWidth()*frameSize.right);
        frameRect.left = (int)((frameMap.getWidth()-frameRect.right)*0.5f);
        frameRect.right += frameRect.left;
        frameRect.bottom = (int)(frameMap.getHeight()*frameSize.bottom);
        frameRect.top = (int)((frameMap.getHeight()-frameRect.bottom)*0.5f);
        frameRect.bottom += frameRect.top;

        int scaleRatio = 1;

        if ( 1 == AppContext.codecMode || (viewWidth < 960 && viewHeight < 960)) {
            scaleRatio = 1;
        } else {
            // to save viewMap createBitmap() out of memory
            scaleRatio = 2;
        }

        int viewMapWidth = viewWidth / scaleRatio;
        int viewMapHeight = viewHeight / scaleRatio;

        viewSize.left = 0;
        viewSize.right = viewMapWidth;
        viewSize.top = 0;
        viewSize.bottom = viewMapHeight;

        viewMap = Bitmap.createBitmap(viewMapWidth, viewMapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewMap);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(frameMap, frameRect, viewSize, mPaint);
        frameMap.recycle();

        return viewMap;
    }

    @Override
    public long getLength() {
    	return length;
    }

    @Override
    public int readSample(ByteBuffer buffer, long pts) {
        if(!loaded)  return -1;
        int ret = -1;
        if(state<1){//prepare
            // Drops any previous extractor so every preparation starts from a fresh one.
            release();
            boolean isReady = true;
            if (decodeType == 0) {
                if (null != nativeReader) {
                    nativeReader.width = -1;
                    nativeReader.height = -1;
                }
                isReady = true;
            } else if ( 1 == decodeType) {
                if (null == extractor) {
                    UriDescriptor fileDescriptor = null;
                    try {
                        fileDescriptor = UriDescriptor.open(uri);
                        if (null == fileDescriptor) {
                            isReady = false;
                        } else {
                            extractor = new MediaExtractor();
                            extractor.setDataSource(fileDescriptor.descriptor);
                            fileDescriptor.close();
                            int index = findVideoTrack(extractor);
                            if (index < 0) {
                                // Caught just below, where the extractor is released and isReady
                                // becomes false.
                                throw new RuntimeException("No video track found in " + fileDescriptor.descriptor);
                            }
                            extractor.selectTrack(index);
                            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            isReady = true;
                        }
                    } catch (RuntimeException e) {
                        AppContext.logDatabase.log(e.getLocalizedMessage());
                        if (null != extractor) {
                            extractor.release();
                            extractor = null;
                        }
                        e.printStackTrace();
                        isReady = false;
                    } catch (IOException e) {
                        AppContext.logDatabase.log(e.getLocalizedMessage());
                        if (null != extractor) {
                            extractor.release();
                            extractor = null;
                        }
                        e.printStackTrace();
                        isReady = false;
                    }
                } else {
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    isReady = true;
                }
            }
            // A failed preparation clears loaded, so later calls return -1 at once until open()
            // runs again.
            loaded = isReady;
            if(!isReady)
                return ret;
            // Skips to the window's start in microseconds; timestamp keeps the sample time the
            // extractor actually landed on.
            if(startDecodeTime>0){
                if (null == nativeReader && null != extractor){
                    extractor.seekTo(startDecodeTime * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    timestamp = extractor.getSampleTime();
                }

            }
        }

        // A positive decodeIndex is a pending seek; offset becomes the milliseconds past
        // startDecodeTime and state the matching frame count, e.g. 2000 ms at 25 fps gives 50.
        // Resetting to -1 makes the seek run once.
        if(decodeIndex>0){
            if (null != nativeReader) {
                offset = decodeIndex*1000 - startDecodeTime;
            } else if (null != extractor){
                extractor.seekTo(startDecodeTime * 1000L + decodeIndex * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                offset = extractor.getSampleTime() / 1000.0 - startDecodeTime;
                timestamp = extractor.getSampleTime();
            }
            state = (int)(offset/1000.0*frameRate);
            decodeIndex = -1;
        }

        // Once offset passes the segment length the source is released and -1 returned, so callers
        // see the end.
        if((long) offset>length){
            release();
            return ret;
        }
        // Also ends when the caller's pts, relative to the segment's startTime, runs past its
        // length.
        if(pts-startTime>length){
            release();
            return ret;
        }

        if (null != nativeReader) {
            // rewind the shared native buffers
            if (SampleBuffers.inputBuffer != null && SampleBuffers.outputBuffer != null && SampleBuffers.tempBuffer != null) {
                ((Buffer) SampleBuffers.outputBuffer).position(0);
                ((Buffer) SampleBuffers.inputBuffer).position(0);
                ((Buffer) SampleBuffers.tempBuffer).position(0);
                nativeReader.frameLength = -1;
                ((Buffer) SampleBuffers.outputBuffer).position(0);
                ((Buffer) SampleBuffers.inputBuffer).position(0);
                ((Buffer) SampleBuffers.tempBuffer).position(0);
                nativeReader.width = -1;
                nativeReader.height = -1;
                ret = nativeReader.frameLength;
            }
            // On failure offset is pushed past length so the next call stops at the end check
            // above.
            if (ret <= 0) {
                release();
                offset = length + 1;
                AppContext.logDatabase.log("decode videoSegment=0 ret%" + ret);
            } else {
                // Advances by one frame's duration in milliseconds, the scaleRatio set in open().
                offset += scaleRatio;
                state++;
            }
        } else if (null != extractor){
            // The extractor needs a target buffer; without one nothing is read and state is left
            // unchanged.
            if (null == buffer) {
                return -1;
            }
            // A negative size means the track has no more samples.
            ret = extractor.readSampleData(buffer, 0);
            if(ret<0){
                release();
                AppContext.logDatabase.log( "decode videoSegment!=0");
                offset = length + 1;
            }else{
                // Moves to the next sample, so offset and timestamp describe the sample the next
                // call will read, not the one just returned.
                extractor.advance();

                offset = extractor.getSampleTime() / 1000.0 - startDecodeTime;
                timestamp = extractor.getSampleTime();
                state++;
            }
        }

        return ret;
    }

    /**
     * Inserts one row into segment_info holding the segment's identity, timing, image fields and
     * decode window; returns 1 on success and -1 if the insert fails or throws.
     */
    public int saveToDatabase() {
        ContentValues values = new ContentValues();

        values.put("segment_id", segmentId);
        values.put("segment_type", type);
        values.put("track_id", trackId);
        values.put("project_id", projectId);
        values.put("segment_index", index);
        values.put("segment_description", description );
        values.put("segment_length", length);
        values.put("segment_start_time", startTime);
        values.put("segment_end_time", endTime);
        values.put("decode_type", decodeType);
        values.put("brith_type", birthType);
        values.put("thumbnai_path", thumbnailPath);

        values.put("image_id", imageId);
        values.put("image_uri", imageUri );
        values.put("thumbnai_uri", thumbnailUri);
        values.put("thumbnai_id", thumbnailId);
        values.put("image_rotate", imageRotate);

        values.put("av_id", avId);
        values.put("relate_time", relateTime);
        // The decode times are stored as ints, dropping any fraction.
        values.put("start_decode_time", (int)(startDecodeTime) );
        values.put("end_decode_time", (int)(endDecodeTime) );
        values.put("dis_type", displayType);

        try {
            if (AppContext.dbHelper.getWritableDatabase().insert("segment_info", null, values) == -1) return -1;
        }catch (SQLException e) {
            AppContext.logDatabase.log(e.getLocalizedMessage());
            return -1;
        }

        return 1;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 if the file
     * has none.
     */
    public final int findVideoTrack(MediaExtractor extractor) {

        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    // load saved frame (segment type video)
    public static Bitmap loadCachedBitmap(String projectname, int trackid, int segmentid, int side, int viewWidth, int viewHeight) {
        Bitmap retBMP = null;

        File sdcardFile;
        String imgPath;
        DisplayImageOptions imgOpt;
        Uri fileUri = null;

        try {
            imgPath =  AppContext.projectsDir +  File.separator + projectname + File.separator;
            String fileName = trackid + "_" + segmentid;
            if (side == 0) {
                fileName += "_" + "left.jpg";
            } else {
                fileName += "_" + "right.jpg";
            }

            sdcardFile = new File(imgPath + fileName);

            if (!sdcardFile.exists()){
                return null;
            }
        } catch (Exception e) {
            AppContext.logDatabase.log(e.getMessage());
            return null;
        }

        DisplayImageOptions.Builder  imgOptionBuilder = new DisplayImageOptions.Builder();
        // Decoded bitmaps are kept in ImageLoader's memory cache but never written to its disk
        // cache, and RGB_565 halves the memory of ARGB_8888.
        imgOptionBuilder.cacheInMemory(true);
        imgOptionBuilder.cacheOnDisk(false);
        imgOptionBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imgOptionBuilder.displayer(new SimpleBitmapDisplayer());
        imgOpt = imgOptionBuilder.build();

        fileUri = Uri.fromFile(sdcardFile);
        if(fileUri == null){
            return null;
        }

        try {
           // ImageSize asks for a bitmap sized for the view rather than the full JPEG.
           retBMP = ImageLoader.getInstance().loadImageSync(fileUri.toString(), new ImageSize(viewWidth, viewHeight),imgOpt);
        } catch (Exception e) {
            e.getMessage();
            AppContext.logDatabase.log(e.getLocalizedMessage());
            return null;
        }

        if(retBMP == null){
            return null;
        }

        return retBMP;
    }

    /**
     * Removes both cached frame JPEGs of a segment; returns false only for a null project name or
     * a project folder that cannot be found or made, and delete errors are reported but still give
     * true.
     */
    public static boolean deleteCachedFrames(String projectname, int trackid, int segmentid) {
        File sdcardFile = null;
        String imgPath = null;

        if (projectname == null) {
            return false;
        }

        try {
            imgPath = AppContext.projectsDir + File.separator + projectname;
            sdcardFile = new File(imgPath);
            if (sdcardFile.exists()) {

            } else {
                // mkdir() creates only the last folder, so projectsDir must already exist.
                if (sdcardFile.mkdir()) {

                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, AppContext.logDatabase);
            return false;
        }

        try {
            imgPath = AppContext.projectsDir +  File.separator + projectname + File.separator;
            String fileName = trackid + "_" + segmentid;
            fileName += "_" + "left.jpg";
            sdcardFile = new File(imgPath + fileName);
            if (sdcardFile.exists()){
                sdcardFile.delete();
            }
        } catch (Exception e) {
            ErrorReporter.report(e, AppContext.logDatabase);
        }

        try {
            imgPath = AppContext.projectsDir + File.separator + projectname + File.separator;
            String fileName = trackid + "_" + segmentid;
            fileName += "_" + "right.jpg";
            sdcardFile = new File(imgPath + fileName);
            if (sdcardFile.exists()) {
                sdcardFile.delete();
            }
        } catch (Exception e) {
            ErrorReporter.report(e, AppContext.logDatabase);
        }
        return true;
    }

    // save one frame of the video to the project's frame cache
    public static boolean saveFrameToFile(Uri frameUri,String projectname, int trackid, int segmentid, long timeMs, int side){
        String imgPath = null;
        FileOutputStream b = null;
        File sdcardFile = null;
        Bitmap videoBitmap = null;
        UriDescriptor frameFileDescriptor;
        MediaMetadataRetriever retriever = null;

        if (frameUri == null) {
            return false;
        }

        if (projectname == null) {
            return false;
        }

        try {
            imgPath = AppContext.projectsDir + File.separator + projectname;
            sdcardFile = new File(imgPath);
            if (sdcardFile.exists()) {

            } else {
                if (sdcardFile.mkdir()) {

                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, AppContext.logDatabase);
            return false;
        }

        if (null != projectname) {
            try {
                imgPath = AppContext.projectsDir + File.separator + projectname;
                sdcardFile = new File(imgPath);
                // The old JPEG is deleted before the new frame is grabbed, so a failed grab leaves
                // no cached image for that side.
                if (sdcardFile.exists() || sdcardFile.mkdir()) {
                    imgPath += File.separator;

                    if (side == 0) {
                        imgPath +=  trackid + "_" + segmentid + "_" + "left.jpg";
                    } else {
                        imgPath +=  trackid + "_" + segmentid + "_" + "right.jpg";
                    }
                    sdcardFile = new File(imgPath);
                    if (sdcardFile.exists()) {
                        sdcardFile.delete();
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(e, AppContext.logDatabase);
            }
        }

        frameFileDescriptor = UriDescriptor.open(frameUri);
        if (null == frameFileDescriptor) {
            return false;
        }
        retriever = new MediaMetadataRetriever();

        retriever.setDataSource(frameFileDescriptor.descriptor);
        frameFileDescriptor.close();
        // timeMs is converted to microseconds for the retriever.
        videoBitmap = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(null == videoBitmap){
            return false;
        }

        // The grabbed bitmap is recycled on every path out of this method.
        if (null == AppContext.projectsDir) {
            videoBitmap.recycle();
            return false;
        }

        try {
            imgPath = AppContext.projectsDir + File.separator +  projectname + File.separator;
            if (side == 0) {
                imgPath +=  trackid + "_" + segmentid + "_" + "left.jpg";
            } else {
                imgPath +=  trackid + "_" + segmentid + "_" + "right.jpg";
            }
            b = new FileOutputStream(imgPath);
            if(!videoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b)){
                videoBitmap.recycle();
                b.close();
                return false;
            }

            videoBitmap.recycle();
            b.close();
        } catch (Exception e) {
            AppContext.logDatabase.log(e.getMessage());
            videoBitmap.recycle();
            try {
                if (b != null) b.close();
            } catch (Exception e1) {
            }
            return false;
        }

        return true;
    }

    // save the frames at the start and the end of the segment
    public static boolean saveFramePair(Uri frameUri,String projectname, int trackid, int segmentid, long start, long end){
        String imgPath = null;
        FileOutputStream b = null;
        File sdcardFile = null;
        Bitmap videoBitmap = null;
        UriDescriptor frameFileDescriptor;
        MediaMetadataRetriever retriever = null;

        if (frameUri == null) {
            return false;
        }

        if (projectname == null) {
            return false;
        }

        try {
            imgPath = AppContext.projectsDir + File.separator + projectname;
            sdcardFile = new File(imgPath);
            if (sdcardFile.exists()) {

            } else {
                if (sdcardFile.mkdir()) {

                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, AppContext.logDatabase);
           return false;
        }

        frameFileDescriptor = UriDescriptor.open(frameUri);
        if (null == frameFileDescriptor) {
            return false;
        }
        retriever = new MediaMetadataRetriever();

        retriever.setDataSource(frameFileDescriptor.descriptor);
        frameFileDescriptor.close();

        videoBitmap = retriever.getFrameAtTime(start * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (null == videoBitmap) {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        // If the end frame is missing, the start frame is recycled and no file is written.
        Bitmap videoBitmap2 = retriever.getFrameAtTime(end * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null == videoBitmap2) {
            videoBitmap.recycle();
            return false;
        }

        if (null == AppContext.projectsDir) {
            videoBitmap.recycle();
            videoBitmap2.recycle();
            return false;
        }

        // The left file is written first; if that fails the right one is never attempted.
        try {
            imgPath = AppContext.projectsDir + File.separator +  projectname + File.separator;
            imgPath +=  trackid + "_" + segmentid + "_" + "left.jpg";
            b = new FileOutputStream(imgPath);
            if(!videoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b)){
                videoBitmap.recycle();
                videoBitmap2.recycle();
                b.close();
                return  false;
            }
            videoBitmap.recycle();
            b.close();
        } catch (Exception e) {
            AppContext.logDatabase.log(e.getMessage());
            videoBitmap.recycle();
            videoBitmap2.recycle();
            try {
                if (b != null) b.close();
            } catch (Exception e1) {
            }
            return  false;
        }

        // If this second write fails, the left JPEG already written stays on disk.
        try {
            imgPath = AppContext.projectsDir + File.separator +  projectname + File.separator;
            imgPath +=  trackid + "_" + segmentid + "_" + "right.jpg";
            b = new FileOutputStream(imgPath);
            if(!videoBitmap2.compress(Bitmap.CompressFormat.JPEG, 100, b)){
                videoBitmap2.recycle();
                b.close();
                return  false;
            }
            videoBitmap2.recycle();
            b.close();
            return true;
        } catch (Exception e) {
            AppContext.logDatabase.log(e.getMessage());
            videoBitmap2.recycle();
            try {
                if (b != null) b.close();
            } catch (Exception e1) {
            }
            return false;
        }
    }
}

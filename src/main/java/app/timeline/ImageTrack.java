/*
 * Plays one track of segments frame by frame, in a mode fixed by kind. Kind 0 decodes AudioClip
 * segments through an AudioDecoder into a 100 KB direct buffer; any other kind shows TextSegment
 * bitmaps and caches up to four of them. advance() is called once per frame, and most calls move
 * playPosition (ms) on by one frameDuration, switching currentSegment through getNextSegment once
 * the position passes its endTime. seekTo() repositions playPosition and currentSegment and gives
 * the segment a decodeIndex so its next read jumps. cache and codecState hold different objects
 * depending on kind, and counter gets a fixed value for each advance outcome.
 */
package app.timeline;

import android.graphics.Bitmap;

import app.codec.AudioDecoder;
import app.codec.PcmBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** 播放轨道：kind为0时是音频轨道，实时解码音频片段；为1时是图片(文字)轨道，缓存片段生成的Bitmap */
public class ImageTrack extends Track {
    public final int kind;

    public int status;//当前状态(音频轨道为解码结果)

    public Object cache;//音频轨道为解码数据的缓存(ByteBuffer)，图片轨道为Bitmap缓存列表

    public Object codecState = null;//音频轨道为当前使用的解码器，图片轨道为当前显示的Bitmap


    /** 构造
     * @param trackType 轨道类型
     * @param kind 0为音频轨道，其它为图片轨道 */
    public ImageTrack(int trackType, String projectId, int kind) {

        super(trackType, projectId);
        this.kind = kind;

        if( 0 == kind ){
            codecState = null;
            status = 0;
            // This 100 KB (102,400-byte) direct buffer is handed to every decoder this track
            // configures.
            cache = ByteBuffer.allocateDirect(1024 * 100);
            // A track built with initialTrackType 1 also publishes its buffer through the static
            // PcmBuffer.buffer, so the last such track constructed holds that shared reference.
            if(1 == initialTrackType){
                if( null != cache )
                    PcmBuffer.buffer = (ByteBuffer)cache;
                name += "(audioTrack)";
            }
            else if(5 == initialTrackType)
                name += "(musicTrack)";
            else if(6 == initialTrackType)
                name += "(muteTrack)";
            else if(4 == initialTrackType)
                name += "(voiceTrack)";
        }
        else{
            // Image tracks step 40 ms per frame (1000 / 25).
            frameDuration = 1000 / 25;
            cache = new ArrayList<Bitmap>();
            status = 0;
        }
    }

    /** 播放轨道切换片段或实时解码播放数据 <p>
     * -1 轨道已结束或当前无可输出的数据 <p>
     * 0 当前时间点无数据，时间前进一帧 <p>
     * 1 成功读出一帧 */
    public int advance() {
        switch (kind) {
            case 0 : {//单独的音频播放轨道
                // Each call starts with status -1 and the default frame length; these are
                // overwritten only when a frame is actually decoded.
                status = -1;
                counter = 6;
                frameDuration = frameDurationMs();
                // Past the end of the track, the decoder is released and -1 is returned.
                if (playPosition >= totalDuration) {
                    if( null != codecState ){
                        ((AudioDecoder)codecState).release();
                        codecState = null;
                    }
                    return -1;
                }
                //当前时间不在片段内，迭代片段（时间到达）
                if( currentSegment != null && (playPosition < currentSegment.startTime || playPosition > currentSegment.endTime) ){
                    // Leaving a clip releases its decoder, because the decoder was configured with
                    // that clip's trackFormat; the next clip gets a new one in the recursive call.
                    // Before a clip's start, or when there is no next clip, the frame passes as
                    // silence.
                    if(playPosition > currentSegment.endTime){

                        if( null != codecState ){
                            ((AudioDecoder)codecState).release();
                            codecState = null;
                        }

                        currentSegment = getNextSegment(currentSegment);
                        if( null != currentSegment )
                            return advance();//递归播放下一片段
                    }
                    ++elapsed;
                    frameDuration = frameDurationMs();
                    playPosition += frameDuration; //a frame consumes time
                    counter = 6;
                    status = -1;
                    return 0;
                }
                //解码有效数据
                if( currentSegment != null ){

                    // Muted clips consume time without decoding.
                    if(((AudioClip) currentSegment).muteState > 0){//静音片段
                        ++elapsed;
                        frameDuration = frameDurationMs();
                        playPosition += frameDuration; //a frame consumes time
                        counter = 6;
                        status = -1;
                        return 0;
                    }

                    if( 1 == currentSegment.decodeType ){

                        // The decoder is created lazily, configured with this clip's trackFormat
                        // and the track's cache buffer, and then started; an IllegalStateException
                        // from start is ignored.
                        if( null == (AudioDecoder)codecState ){
                            codecState = new AudioDecoder();
                            if(!((AudioDecoder) codecState).configure( ((AudioClip)currentSegment).trackFormat, (ByteBuffer)cache ) ){
                                // On configure failure, the segment gets setLength(-1, false), the
                                // decoder is dropped, and advance() runs again from the top.
                                currentSegment.setLength(-1, false);//目前已无数据可用
                                ((AudioDecoder) codecState).release();
                                codecState = null;
                                return advance();//let decoder init again~
                            }
                            AudioDecoder pa = (AudioDecoder) codecState;
                            if( null != pa.codec ) {
                                try { pa.codec.start(); } catch (IllegalStateException e) {}
                            }
                            pa.frameDuration = 0.0;
                        }
                        // Example: startTime 2000, playPosition 5000 and offset 1200 give dT 3000
                        // > 1200, so decodeIndex 3000 makes the clip's next readSample seek 3000
                        // ms into its window; once offset catches up with dT, no seek is
                        // requested.
                        double dT = playPosition - currentSegment.startTime;//time(ms)
                        //若解码的seek位置和播放的时间位置发生冲突，解码的seek位置优先
                        if( (double)(dT - (int)(currentSegment.offset)) > 0.0 )
                            currentSegment.decodeIndex = (int) dT;
                        // decode() gets the play position in ms, truncated to long; a positive
                        // status means a frame was produced, and its real length is read back from
                        // the decoder.
                        status = ((AudioDecoder) codecState).decode((AudioClip)currentSegment, (long)playPosition);
                        if (status > 0){
                            frameDuration = ((AudioDecoder) codecState).frameDuration;//dynamic value
                            ++elapsed;
                            playPosition += frameDuration; //a frame consumes time
                            counter = 7;
                            return 1;
                        }
                    }
                }
                //no segment on given position or no decoded data
                ++elapsed;
                // This fallback covers no segment, a decodeType other than 1, or a decode that
                // returned no frame: one default frame passes as silence.
                frameDuration = frameDurationMs();
                playPosition += frameDuration; //a frame consumes time
                counter = 6;
                status = -1;
                return 0;
            }
            default: {

                // Image tracks stop only when strictly past totalDuration, while the audio branch
                // already stops at it.
                if( playPosition > totalDuration ){
                    codecState = null;
                    counter = 0;
                    return -1;
                }
                if( currentSegment != null ){
                    // Before the segment starts, time advances and control falls through to the
                    // no-bitmap return.
                    if( playPosition < currentSegment.startTime ){
                        playPosition += frameDuration;
                    }
                    //发现新的Bitmap需要更新(移动到新的片段)
                    else if( playPosition > currentSegment.endTime ){
                        // The finished segment's bitmap enters the cache before moving on; when
                        // there is no next segment, time still advances and -1 is returned.
                        cacheBitmap();
                        currentSegment = getNextSegment(currentSegment);
                        if( currentSegment != null ){
                            return advance();
                        }
                        playPosition += frameDuration; //a frame consumes time
                    }
                    else {
                        // The segment is read with a null buffer at the current position, and its
                        // bitmap then becomes codecState, the bitmap to display.
                        currentSegment.readSample(null, (long)playPosition);
                        TextSegment ts = (TextSegment) currentSegment;
                        codecState = ts.bitmap;
                        playPosition += frameDuration; //a bitmap consumes time
                        if (codecState != null) {
                            ++elapsed;
                            // While status is 1, only segments flagged prepared produce output; in
                            // any other status, any non-null bitmap does.
                            if( 1 != status || ts.prepared ){
                                counter = 4;
                                return 1;
                            }
                        }
                        counter = 0;
                        return -1; //no bitmap in current time
                    }
                }
                //当前片段无可用bitmap
                codecState = null;
                counter = 0;
                return -1;
            }
        }
    }

    //每个文档片段对应的Bitmap的cache缓存
    public int cacheBitmap(){

        // Caches the current segment's bitmap, rendering it first if it is absent, and returns -1
        // when none can be produced. Up to four distinct bitmaps are kept first-in, first-out:
        // with [A, B, C, D] and a new E, A is evicted and the cache becomes [B, C, D, E].
        TextSegment seg = (TextSegment)currentSegment;
        Bitmap bit = seg.bitmap;
        if( bit == null ){
            seg.renderText();
            bit = ((TextSegment)currentSegment).bitmap;
        }
        if( bit == null ){
            counter = 0;
            return -1;
        }

        if( !((ArrayList)cache).contains(bit) ) {

            if (((ArrayList) cache).size() >= 4) {

                Bitmap origin = (Bitmap) ((ArrayList) cache).get(0);
                //if origin == bit , do nothing ~
                if( null != origin && origin != bit ) {

                    // An evicted bitmap still held by a segment is released through that segment;
                    // one that no segment holds is recycled here.
                    if (releaseBitmap(origin) < 0) { //1代表成功，-1代表失败
                        origin.recycle();
                    }
                }
                ((ArrayList) cache).remove(origin);
            }
            //push to queue~
            ((ArrayList) cache).add(bit);
        }
        return 1;
    }

    /** 设置状态，为0时重置所有文字片段的准备标记 */
    public void setStatus(int newStatus) {
        status = newStatus;
        // Status 0 clears prepared on every segment, each cast to TextSegment, so a later status
        // of 1 outputs nothing until segments are prepared again.
        if( status == 0 ){
            TextSegment seg;
            for( int idx = 0; idx < segments.size(); idx++ ){
                seg = (TextSegment) segments.get(idx);
                if (seg != null) {
                    seg.prepared = false;
                }
            }
        }
    }

    public int seekTo(int position, int vIdx, int aIdx) {

        Segment segment;
        Segment sSegment;
        // target is position times 1000 and is compared directly with playPosition, segment start
        // and end times, and totalDuration; for example, position 3 gives 3000.
        long target = position * 1000L;
        switch (kind) {
            case 0: {
                // Seeking to the current position does nothing and returns 1; a target at or past
                // totalDuration returns -1 without moving.
                if( target == (long)playPosition )
                    return 1; //ignore

                if( target >= totalDuration )
                    return -1;

                // Releasing the decoder makes the next advance() configure a fresh one for
                // whichever clip becomes current.
                if( null != (AudioDecoder)codecState ){
                    ((AudioDecoder)codecState).release();
                    codecState = null;
                }

                for (int idx = 0; idx < segments.size(); idx++) {
                    segment = (Segment) segments.get(idx);
                    // A segment ending exactly at target is skipped, so the following segment is
                    // chosen instead.
                    if (target == segment.endTime)
                        continue;
                    // When target falls in a gap before this segment, the segment becomes current
                    // with no decodeIndex, and advance() idles until its startTime.
                    if ( target <= segment.startTime ) {
                        sSegment = currentSegment = segment;
                        playPosition = target;
                        // setOutputSize(vIdx, aIdx) is applied to the chosen segment and to every
                        // segment after it.
                        sSegment.setOutputSize(vIdx, aIdx);
                        while( null != (sSegment = getNextSegment(sSegment)) )//后续片段同样设置解码顺序
                            sSegment.setOutputSize(vIdx, aIdx);
                        return 1;
                    }
                    else if ( target < segment.endTime ) {

                        sSegment = currentSegment = segment;
                        sSegment.setOutputSize(vIdx, aIdx);
                        // Example: a segment from 2000 to 6000 and target 3000 give decodeIndex
                        // 1000, the offset into the clip that its next read seeks to.
                        sSegment.decodeIndex = (int) (target - sSegment.startTime); //媒体文件的原有时间
                        playPosition = target;
                        while( null != (sSegment = getNextSegment(sSegment)) )//后续片段同样设置解码顺序
                            sSegment.setOutputSize(vIdx, aIdx);
                        return 1;
                    }

                }
                // When no segment ends after target, the track keeps the new position with no
                // current segment.
                currentSegment = null;
                playPosition = target;
                return 1;
            }
            default: {

                // Uses the same search as the audio branch, without a decoder to release.
                if( target == (long)playPosition )
                    return 1; //ignore

                if( target >= totalDuration ){//当position到达无法播放的时间值时，表明解码已经完成(没有播放内容了)
                    return -1;
                }

                for (int idx = 0; idx < segments.size(); idx++) {
                    segment = (Segment) segments.get(idx);
                    if (target == segment.endTime)
                        continue;
                    if ( target <= segment.startTime ) {
                        sSegment = currentSegment = segment;
                        sSegment.setOutputSize(vIdx, aIdx);
                        playPosition = target;
                        while( null != (sSegment = getNextSegment(sSegment)) )//后续片段同样设置解码顺序
                            sSegment.setOutputSize(vIdx, aIdx);
                        return 1;
                    }
                    else if ( target < segment.endTime ) {
                        sSegment = currentSegment = segment;
                        sSegment.setOutputSize(vIdx, aIdx);
                        sSegment.decodeIndex = (int) (target - sSegment.startTime); //媒体文件的原有时间
                        playPosition = target;
                        while( null != (sSegment = getNextSegment(sSegment)) )//后续片段同样设置解码顺序
                            sSegment.setOutputSize(vIdx, aIdx);
                        return 1;
                    }
                }
                currentSegment = null;
                playPosition = target;
                return 1;
            }
        }
    }

    //释放持有该bitmap的片段资源，1表示找到，-1表示未找到
    public int releaseBitmap(Bitmap bitmap) {
        TextSegment seg;
        // Matches by reference and frees only the first segment holding the bitmap.
        for (int idx = 0; idx < segments.size(); idx++) {
            seg = (TextSegment) segments.get(idx);
            if( bitmap == seg.bitmap ){
                seg.releaseBitmap();
                return 1;
            }
        }
        return -1;
    }

    public int setTotalDuration(long duration) {
        // Overwrites the running total that addSegment accumulates; always returns 0.
        totalDuration = duration;
        return 0;
    }

    public double getCurrentTime() {
        return playPosition;//时间单位毫秒
    }

    /** 一帧1152个采样值(44100采样率)，转换成毫秒 */
    public double frameDurationMs(){
        // A fixed 1152 samples at 44100 Hz gives 1152000 / 44100 ≈ 26.12 ms, whatever a clip's own
        // sampleRate is.
        return 1152 * 1000.0/44100;
    }

    @Override
    public void finalize() {

        // Audio tracks release the decoder and drop the buffer. Other tracks first pass cached
        // bitmaps through recycleBitmaps, then release every segment's bitmap. Both kinds then
        // clear the segment list.
        switch (kind) {
            case 0: {
                if( null != codecState ){
                    ((AudioDecoder)codecState).release();
                    codecState = null;
                }
                cache = null;
                segments.clear();
            }break;
            default: {

                recycleBitmaps();
                for( int idx = 0; idx < segments.size(); idx++ ) {
                    ((TextSegment)(segments.get(idx))).releaseBitmap();
                }
                segments.clear();
            }
        }
    }

    @Override
    public long resetPlayback(int vIdx, int aIdx) {
        switch (kind) {
            case 0:
                if( null != (AudioDecoder)codecState ){
                    ((AudioDecoder)codecState).release();
                    codecState = null;
                }
                break;
            default:
                codecState = null;
                recycleBitmaps();
                for( int idx = 0; idx < segments.size(); idx++ ) {
                    ((TextSegment)(segments.get(idx))).releaseBitmap();
                }
        }
        // The base reset runs only after this track's decoder or bitmaps have been freed; the
        // method always returns 1.
        super.resetPlayback(vIdx, aIdx);
        return 1L;
    }

    public boolean addSegment(Segment segment) {
        // Null segments are not added. When the list holds exactly one entry after the call,
        // currentSegment is set to the argument, and each non-null segment's length is added to
        // totalDuration.
        if( null != segment )
            segments.add(segment);
        if( 1 == segments.size() )
            currentSegment = segment; //初始化
        if( null != segment )
            totalDuration += (long) segment.getLength();
        return true;
    }

    /** 回收缓存中不属于任何片段的Bitmap，并清空缓存 */
    public void recycleBitmaps(){

        Bitmap bitmap;
        // Bitmaps held by a segment are released through it, unheld ones are recycled here, and
        // the list is emptied afterwards.
        for( int idx = 0; idx < ((ArrayList)cache).size(); idx++ ) {

            bitmap = (Bitmap)((ArrayList)cache).get(idx);
            if( null != bitmap ){
                if( releaseBitmap(bitmap) < 0 ) {
                    bitmap.recycle();
                }
            }
        }
        ((ArrayList)cache).clear();
    }
}

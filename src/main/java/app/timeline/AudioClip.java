/*
 * Holds one audio segment of a timeline and reads its compressed samples through MediaExtractor,
 * with no encoding. open() probes the source once with a temporary extractor to fill trackFormat,
 * sampleRate and length in ms, then clamps the decode window. After that, readSample() is called
 * repeatedly: it opens its own extractor while state is still 0, applies a pending decodeIndex
 * seek, and advances offset and timeDelta in ms relative to startDecodeTime. End of data gives a
 * non-positive return and offset = length + 1, and releaseResources() then frees the extractor.
 * The remaining methods write the segment to the segment_info table and update its mute flag.
 */
package app.timeline;

import android.content.ContentValues;
import android.database.SQLException;
import android.media.MediaExtractor;
import android.media.MediaFormat;


import app.codec.PcmBuffer;
import app.common.AppContext;
import com.nortedex.chenyang.videopad.R;

import java.io.IOException;
import java.nio.ByteBuffer;

/////////////////////////////////////////
/// - 用于存放片段数据
/// - 支持解码音频源
/// - 不支持编码功能
//////////////////////////////
public class AudioClip extends Segment {
    //媒体文件的PCM数据
    public PcmBuffer frameTrack = null;
    //解码流程
    public MediaExtractor extractor = null;    //用于解码的媒体文件
    //媒体文件属性对象
    public MediaFormat trackFormat = null;   //存放音频轨道的属性
    //时间信息
    public double timeDelta = 0;   //当前帧时长(ms)
    //声音信息
    public int sampleRate = 0;       //采样率

    public String songName = null;  //音乐片段的描述

    /** 构造 */
    public AudioClip(int birthType, int decodeType, int segmentId, int trackId, String projectId, int index){
        super(birthType, segmentId, trackId, projectId, index);
        // birthType selects the segment type: 0 gives type 5, 1 gives type 4, and 2 gives type 1
        // and starts muted with muteState 1; any other value leaves type as Segment set it.
        switch (birthType){
            case 0:
                this.type = 5;
                break;
            case 1:
                this.type = 4;
                break;
            case 2:
                this.type = 1;
                this.muteState = 1;
                break;
            default: break;
        }
        //时间段初始化
        this.state = 0;
        this.startTime = this.endTime = 0;
        this.offset = 0;
        //解码相关变量初始化
        this.frameTrack = null;
        this.extractor = null;
        //媒体属性初始化
        this.trackFormat = null;
        this.timeDelta = 0;
        this.sampleRate = 0;
        //额外信息初始化
        this.frameTrack = null;
        this.extractor = null;
        // When AppContext.context is null, the placeholder "***" is used instead of the resource
        // text.
        this.songName = AppContext.context != null ? AppContext.context.getString(R.string.song_name_text) : "***";
        this.decodeType = decodeType;     //解码类型
    }

    /** 片段属性初始化 */
    @Override
    public boolean open(String originUri, String path) {
        // The base open must succeed first; loaded mirrors its result and gates every later
        // readSample call.
        if( super.open(originUri, path) )
            this.loaded = true;
        else {
            this.loaded = false;
            return false;
        }

        int result = -1;
        // This temporary extractor only reads the track format; it is released on both the normal
        // path and the exception path.
        MediaExtractor extractor0 = null;
        try {
            UriDescriptor m = UriDescriptor.open(uri);
            if( m != null ){
                extractor0 = new MediaExtractor();
                try {
                    extractor0.setDataSource( m.descriptor );
                } finally {
                    // The descriptor is closed right after setDataSource, even when that call
                    // throws.
                    m.close();
                }
                int trackIndex = findAudioTrack(extractor0);
                if( trackIndex >= 0 ){
                    MediaFormat mediaFormat = this.trackFormat = extractor0.getTrackFormat(trackIndex);
                    if( mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE) )
                        mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                    if( mediaFormat.containsKey(MediaFormat.KEY_DURATION) ){
                        // KEY_DURATION is in microseconds; for example, 12,345,678 µs becomes
                        // 12345.678 and is truncated to a length of 12345 ms.
                        this.length = (long)(mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1e3);//将extractor.duration(微秒)保存为毫秒
                        if( mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ){
                            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            if( mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ){
                                mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                // result becomes 0 only when the duration, sample rate and channel
                                // count keys are all present, so a track missing any of them makes
                                // open() fail.
                                result = 0;
                            }
                        }
                    }
                }
                extractor0.release();
            }
        }catch (RuntimeException | IOException e){
            e.printStackTrace();
            if(null != extractor0)
                extractor0.release();
        }

        // On failure, loaded stays false, so readSample returns -1 at once.
        if( result < 0 ){
            if( null != uri ){
                frameTrack = new PcmBuffer();
                frameTrack = null;
            }
            loaded = false;
            return false;
        }

        //属性解析完成后统一使用MediaExtractor解码
        this.decodeType = 1;
        this.frameTrack = null;
        //片段数据正确性处理（startDecodeTime,endDecodeTime）
        if( this.startDecodeTime < 0 )
            this.startDecodeTime = 0;
        // Window example: with startDecodeTime 2000 and endDecodeTime 0, the end becomes 2000 +
        // 12345 = 14345; with endDecodeTime 5000, length shrinks to 5000 - 2000 = 3000 ms.
        if( this.endDecodeTime <= this.startDecodeTime )
            this.endDecodeTime = this.startDecodeTime + (int)(this.length);
        else
            this.length = this.endDecodeTime - this.startDecodeTime;
        return true;
    }

    /** 片段原始媒体文件数据读取，执行前必须先调用load()解析片段自有属性
     * @return：读入的字节数(-1表示已读到文件结束或出错) */
    @Override
    public int readSample(ByteBuffer buffer, long sDuration) {
        if(!loaded)
            return -1;

        // state is only incremented after a read that returns data, so this preparation runs on
        // the first call and on every call until a read succeeds.
        if( state < 1 ){
            /* 片段解码前的一些准备性操作 */
            releaseResources();

            if( decodeType != 0 && decodeType == 1 ){
                if(null != extractor ){
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                else{
                    try {
                        // Opens a new extractor on uri, selects its first audio track and rewinds
                        // it; a null descriptor clears loaded and ends the read with -1.
                        UriDescriptor m = UriDescriptor.open(uri);
                        if( m == null ){
                            loaded = false;
                            return -1;
                        }
                        extractor = new MediaExtractor();
                        try {
                            extractor.setDataSource( m.descriptor );
                        } finally {
                            m.close();
                        }
                        int trackIndex = findAudioTrack(extractor);
                        if(trackIndex < 0)
                            throw new RuntimeException("No audio track found in " + m.descriptor);
                        extractor.selectTrack(trackIndex);
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    }catch (RuntimeException | IOException e){
                        e.printStackTrace();
                    }
                }
            }

            if( !loaded )
                return -1;

            // startDecodeTime is in ms and seekTo takes µs, so a 1500 ms start seeks to 1,500,000;
            // SEEK_TO_CLOSEST_SYNC lands on the nearest sync frame, which may not be exactly that
            // time.
            if( startDecodeTime > 0 && null == frameTrack ){
                if(null != extractor)//重定位绝对位置
                    extractor.seekTo(startDecodeTime * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
        }

        //直接进入时间偏移后的帧
        if( decodeIndex > 0 ){
            // A pending decodeIndex is a position in ms inside the window, set by
            // ImageTrack.seekTo; it is applied once and then cleared to -1.
            if(null != frameTrack){
                offset = (decodeIndex * 1000) - startDecodeTime;
            }
            else if(null != extractor){//重定位绝对位置
                // Example: startDecodeTime 1000 and decodeIndex 250 seek to 1,250,000 µs; offset
                // then becomes the actual sync-frame time in ms minus 1000, which may differ from
                // 250.
                extractor.seekTo(startDecodeTime * 1000L + decodeIndex * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                offset = (extractor.getSampleTime() / 1000.0) - startDecodeTime;
            }
            decodeIndex = -1;
        }

        // r2 is the byte count returned to the caller; a value of 0 or less ends the clip.
        int r2 = 0;
        if( null != frameTrack ){
            PcmBuffer.buffer.position(0);
            frameTrack.length = -1;
            PcmBuffer.buffer.position(0);
            if((r2 = frameTrack.length) > 0){
                timeDelta = -1;
                offset += timeDelta;
            }
            else {
                timeDelta = 0;
                offset = length + 1;
            } //解码完成
        }
        else if( null != extractor ){
            if( buffer != null ){
                // readSampleData fills buffer from position 0 and returns -1 at end of stream;
                // getSampleTime is read before advance() so that timestamp belongs to the sample
                // just copied.
                r2 = extractor.readSampleData(buffer, 0);
                this.timestamp = extractor.getSampleTime();//时间单位是微秒
                if( r2 >= 0 ) {
                    extractor.advance(); //must call this to read a new frame
                    //timestamp为当前读入帧最终呈现的时刻(微秒)，减去startDecodeTime计算变为了相对值(毫秒)
                    timeDelta = timestamp / 1000.0 - offset - startDecodeTime;//当前帧延续时间 = 当前帧时间戳 - 已解码时间
                    // Example: timestamp 1,500,000 µs, startDecodeTime 1000 and a previous offset
                    // of 460 give timeDelta 1500 - 460 - 1000 = 40 ms and a new offset of 500 ms.
                    offset = (timestamp / 1000.0 - startDecodeTime);//offset从0开始计时，相对时间(毫秒)
                }
                else{/* 已经无有效数据（文件已结束） */
                    timeDelta = 0;
                    // An offset past length tells callers the clip is exhausted.
                    offset = length + 1;
                }
            }
            else {
                // A null buffer on the extractor path frees the extractor and returns -1.
                releaseResources();
                return -1;
            }
        }
        //更新状态
        if( r2 > 0 )
            state ++;
        else {
            // Any non-positive read marks the clip complete and frees its decoding resources.
            this.offset = length + 1; //当前已经解码完成
            releaseResources();
        }
        return r2;
    }

    /** 设置输出尺寸 */
    @Override
    public boolean setOutputSize(int width, int height) {
        // Delegates to Segment and always reports success.
        super.setOutputSize(width, height);
        return true;
    }

    /**
     * Scans tracks in order and returns the index of the first whose MIME starts with "audio/". A
     * track with no MIME stops the scan with -1, and so does finding no audio track.
     */
    public final int findAudioTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if(null == mime)
                return -1;
            if (mime.startsWith("audio/"))
                return i;
        }
        return -1;
    }

    public boolean releaseResources(){
        // The resource freed depends on decodeType: 0 resets the PCM buffer, and 1 releases the
        // extractor and nulls it so the next preparation opens a new one; the method always
        // returns true.
        if( decodeType == 0 ){
            if(null != frameTrack){
                frameTrack.reset();
            }
        }else if( 1 == decodeType ){
            if(null != extractor){
                extractor.release();
                extractor = null;
            }
        }
        return true;
    }

    public int insertSegmentRow() {
        // Writes one segment_info row from this segment's fields. It returns 1 on success and -1
        // when insert reports -1 or throws SQLException. Type 5 stores songName as the
        // description, and only type 1 stores is_mute.
        ContentValues values = new ContentValues();
        values.put("segment_id", segmentId);
        values.put("segment_type", type);
        values.put("image_uri", imageUri);
        values.put("track_id", trackId);
        values.put("project_id", projectId);
        values.put("segment_index", index);
        values.put("segment_description", type == 5 ? songName : description);
        values.put("segment_length", length);
        values.put("segment_start_time", startTime);
        values.put("segment_end_time", endTime);
        values.put("decode_type", decodeType);
        values.put("brith_type", birthType);
        values.put("start_decode_time", startDecodeTime);
        values.put("end_decode_time", endDecodeTime);
        values.put("av_id", avId);
        values.put("relate_time", relateTime);
        if( 1 == type )
            values.put("is_mute", muteState);
        try {
            if (AppContext.dbHelper.getWritableDatabase().insert("segment_info", null, values) == -1) return -1;
        } catch(SQLException e) {
            return -1;
        }
        return 1;
    }

    @Override
    public long getLength() { return length; }

    public void updateMuteState(int mute){
        // muteState is assigned before the SQL runs and is not reverted when a SQLException is
        // swallowed; the row is matched on segment, track and project ids.
        muteState = mute;
        String sql = "UPDATE segment_info SET is_mute=? WHERE segment_id=? And track_id=? AND project_id=?";
        try {
            AppContext.dbHelper.getWritableDatabase().execSQL(sql, new Object[]{muteState, segmentId, trackId, projectId});
        } catch(SQLException e) {
            //更新失败时保持原有数据
        }
    }

    /**
     * Null descriptions are ignored; the value goes to songName, which insertSegmentRow stores
     * only for type 5.
     */
    public void setDescription(String description){ if(null != description) songName = description;}

}

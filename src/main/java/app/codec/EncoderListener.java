package app.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

// 编码器回调：编码器把输出格式和编码数据交给它（MediaMuxerWriter 实现，写入 MediaMuxer）。
// sampleType: 0 video, 5 audio
public interface EncoderListener {
    // writes one encoded sample of the given type; -1 if it was not written
    int writeSample(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, int sampleType);

    // adds the encoder's track (video or audio, the other null); returns 0 once the muxer can take samples, -1 if it can't
    int addTracks(MediaFormat videoFormat, MediaFormat audioFormat);

    // the encoder of the given type is done; the muxer stops once both are
    int releaseMuxer(int sampleType);
}

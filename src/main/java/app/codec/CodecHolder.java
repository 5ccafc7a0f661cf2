package app.codec;

import android.media.MediaCodec;

import app.base.BaseTrack;

// MediaCodec 持有者，管理一个 MediaCodec 实例生命周期。
// MediaCodec codec: 被管理的 MediaCodec 实例。
// double timestamp: 时间戳（用于时间追踪）。
// MediaCodec.BufferInfo bufferInfo: 输出缓冲区信息（flags/offset/size/presentationTimeUs）。
// EncoderListener callback: 编码器回调监听器。
public class CodecHolder extends BaseTrack {
    public MediaCodec codec = null;
    public double timestamp = 0.0d;
    public MediaCodec.BufferInfo bufferInfo = null;
    public EncoderListener callback = null;
    public CodecHolder() {
        super(1);
    }

    @Override
    public void finalize() {
        if (this.codec != null) {
            this.codec.release();
            this.codec = null;
        }
    }
}

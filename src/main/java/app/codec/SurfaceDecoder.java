package app.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

import app.common.AppContext;

// 解码器把解码结果输出到构造时传入的 Surface。
public class SurfaceDecoder extends AudioNode {
    public MediaCodec codec = null;
    public MediaFormat format;
    public final Surface outputSurface;

    public SurfaceDecoder(Surface surface) {
        this.outputSurface = surface;
    }

    public boolean release() {
        if (this.codec != null) {
            try {
                this.codec.stop();
                this.codec.release();
                this.codec = null;
            } catch (IllegalStateException e) {
                this.codec.release();
                this.codec = null;
            }
        }
        this.elapsed = 0.0d;
        return true;
    }

    public boolean configure(MediaFormat mediaFormat) {
        this.format = mediaFormat;
        try {
            this.codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, this.outputSurface, null, 0);
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            if (codec != null) {
                codec.release();
                codec = null;
            }
            e.printStackTrace();
            e.getLocalizedMessage();
            AppContext.logDatabase.getClass();

            return false;
        }
    }
}

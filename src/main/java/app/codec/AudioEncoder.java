package app.codec;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import app.common.AppContext;
import app.timeline.ImageTrack;

public class AudioEncoder extends CodecHolder {

    public AudioEncoder(EncoderListener encoderListener){
        this.codec = null;
        this.callback = encoderListener;
    }

    public int encode(ImageTrack imageTrack){
        int sampleIndex;
        ByteBuffer inputBuffer;
        int inputBufferIndex = this.codec.dequeueInputBuffer(-1L);
        if (inputBufferIndex >= 0 && (inputBuffer = this.codec.getInputBuffer(inputBufferIndex)) != null) {
            inputBuffer.clear();
            ShortBuffer samples = ((ByteBuffer) imageTrack.cache).order(ByteOrder.nativeOrder()).asShortBuffer();
            int sampleCount = imageTrack.status / 2;
            double frameDuration = imageTrack.frameDuration;
            sampleIndex = 0;
            while (sampleIndex < sampleCount) {
                try {
                    inputBuffer.putShort(samples.get(sampleIndex));
                    sampleIndex++;
                } catch (BufferOverflowException e) {
                    sampleCount = sampleIndex;
                    e.getLocalizedMessage();
                    AppContext.logDatabase.getClass();

                }
            }
            this.codec.queueInputBuffer(inputBufferIndex, 0, sampleCount * 2, (long) (this.timestamp * 1000.0), 0);
            this.timestamp += frameDuration;
        }
        int outputBufferIndex;
        while (true) {
            outputBufferIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, 0L);
            if (outputBufferIndex < 0) {
                break;
            }
            ByteBuffer outputBuffer = this.codec.getOutputBuffer(outputBufferIndex);
            if (MediaCodec.BUFFER_FLAG_CODEC_CONFIG != this.bufferInfo.flags) {
                if (this.bufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    int written = this.callback.writeSample(outputBuffer, this.bufferInfo, 5);
                    this.codec.releaseOutputBuffer(outputBufferIndex, false);
                    if (written < 0) {
                        return -1;
                    }
                } else {
                    this.callback.writeSample(outputBuffer, this.bufferInfo, 5);
                    this.codec.releaseOutputBuffer(outputBufferIndex, false);
                    AppContext.logDatabase.getClass();

                    return -1;
                }
            } else {
                this.codec.releaseOutputBuffer(outputBufferIndex, false);
            }
        }
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            this.callback.addTracks(null, this.codec.getOutputFormat());
        }
        return 0;
    }

    public Boolean start(){
        AppContext.logDatabase.getClass();

        if (this.codec != null) {
            this.codec.release();
            this.codec = null;
        }
        try {
            this.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (Exception e3) {
            e3.getLocalizedMessage();
            AppContext.logDatabase.getClass();

            e3.printStackTrace();
            return Boolean.FALSE;
        }
        AppContext.logDatabase.getClass();
        this.bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 2);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        try {
            this.codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e2) {
            e2.getLocalizedMessage();
            AppContext.logDatabase.getClass();

            e2.printStackTrace();
            this.codec.release();
            this.codec = null;
            return Boolean.FALSE;
        }
        AppContext.logDatabase.getClass();

        try {
            this.codec.start();
        } catch (Exception e) {
            e.getLocalizedMessage();
            AppContext.logDatabase.getClass();

            e.printStackTrace();
            this.codec.release();
            this.codec = null;
            return Boolean.FALSE;
        }
        AppContext.logDatabase.getClass();

        this.timestamp = 0.0d;
        return Boolean.TRUE;
    }

    public void finish(boolean completed){
        if (this.codec == null) {
            return;
        }
        if (completed) {
            // end the stream so the encoder gives back its last frames
            int inputBufferIndex = this.codec.dequeueInputBuffer(10000L);
            if (inputBufferIndex >= 0) {
                this.codec.queueInputBuffer(inputBufferIndex, 0, 0, (long) (this.timestamp * 1000.0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            int retries = 0;
            while (true) {
                int outputBufferIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, 10000L);
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    this.callback.addTracks(null, this.codec.getOutputFormat());
                    continue;
                }
                if (outputBufferIndex < 0) {
                    if (inputBufferIndex >= 0 && ++retries <= 100) {
                        continue;
                    }
                    break;
                }
                ByteBuffer outputBuffer = this.codec.getOutputBuffer(outputBufferIndex);
                if (MediaCodec.BUFFER_FLAG_CODEC_CONFIG != this.bufferInfo.flags) {
                    this.callback.writeSample(outputBuffer, this.bufferInfo, 5);
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        this.codec.releaseOutputBuffer(outputBufferIndex, false);
                        AppContext.logDatabase.getClass();

                        break;
                    }
                }
                this.codec.releaseOutputBuffer(outputBufferIndex, false);
            }
        }
        this.codec.stop();
        this.callback.releaseMuxer(5);
        if (this.codec != null) {
            this.codec.release();
            this.codec = null;
        }
    }
}

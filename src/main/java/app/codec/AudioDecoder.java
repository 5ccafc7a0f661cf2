package app.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.nortedex.chenyang.videopad.MainActivity;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.common.AppContext;
import app.timeline.AudioClip;

public class AudioDecoder extends AudioNode {
    public double frameDuration = 0.0;
    public MediaCodec codec = null;
    public int sampleRate = 0;
    public int channelCount = 0;
    public ByteBuffer output = null;

    // Feeds compressed audio from the clip to the decoder and copies the decoded PCM into output,
    // converting it through MainActivity.resample unless it is already 44100 Hz stereo.
    // Returns the decoded size, or -1 when nothing was decoded or on error.
    public int decode(AudioClip clip, long timeMs) {
        if (this.codec == null) {
            return -1;
        }
        if (clip == null) {
            return -1;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int decodedSize = -1;
        boolean done = false;
        boolean inputDone = false;
        int retries = 0;
        while (!done) {
            if (!inputDone) {
                if (!(clip.offset > clip.length)) {
                    try {
                        int inputBufferIndex = this.codec.dequeueInputBuffer(100L);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer inputBuffer = this.codec.getInputBuffer(inputBufferIndex);
                            long timestamp = clip.timestamp;
                            if (timestamp < 0) {
                                timestamp = 0;
                            }
                            int read = clip.readSample(inputBuffer, timeMs);
                            if (read >= 0) {
                                this.codec.queueInputBuffer(inputBufferIndex, 0, read, timestamp, 0);
                                // keep feeding input while buffers are available
                                continue;
                            }
                            this.codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    } catch (IllegalStateException e) {
                        e.getLocalizedMessage();
                        AppContext.logDatabase.getClass();
                        return -1;
                    }
                }
                inputDone = true;
            } else {
                try {
                    int outputIndex = this.codec.dequeueOutputBuffer(bufferInfo, 10000L);
                    if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        done = true;
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        done = ++retries > 200;
                        if (done) {
                            AppContext.logDatabase.getClass();
                        }
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // the real rate and channels of the decoded PCM (e.g. HE-AAC doubles the rate)
                        MediaFormat outputFormat = this.codec.getOutputFormat();
                        this.sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        this.channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        done = ++retries > 200;
                        if (done) {
                            AppContext.logDatabase.getClass();
                        }
                    } else {
                        if (outputIndex >= 0) {
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                this.output.position(0);
                            } else {
                                ByteBuffer outputBuffer = this.codec.getOutputBuffer(outputIndex);
                                this.frameDuration = (bufferInfo.size * 1000.0) / ((this.channelCount * 2) * this.sampleRate);
                                if (44100 == this.sampleRate && 2 == this.channelCount) {
                                    this.output.position(0);
                                    this.output.put(outputBuffer);
                                    this.output.position(bufferInfo.offset);
                                    decodedSize = bufferInfo.size;
                                } else {
                                    this.output.position(0);
                                    decodedSize = MainActivity.resample(outputBuffer, bufferInfo.offset, bufferInfo.size, this.sampleRate, this.output, this.output.capacity(), 44100, this.channelCount, this.frameDuration);
                                    this.output.position(0);
                                }
                            }
                            this.codec.releaseOutputBuffer(outputIndex, false);
                        }
                        done = true;
                    }
                } catch (IllegalStateException e) {
                    return -1;
                }
            }
        }
        return decodedSize;
    }

    public boolean release() {
        MediaCodec mediaCodec = this.codec;
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                // released below all the same
            }
            try {
                MediaCodec stoppedCodec = this.codec;
                if (stoppedCodec != null) {
                    stoppedCodec.release();
                    this.codec = null;
                }
            } catch (IllegalStateException e) {
                this.codec = null;
            }
        }
        this.frameDuration = 0.0d;
        return true;
    }

    public boolean configure(MediaFormat mediaFormat, ByteBuffer byteBuffer) {
        this.output = byteBuffer;
        if (mediaFormat == null) {
            return false;
        }
        try {
            this.sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            this.channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            this.codec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
            this.codec.configure(mediaFormat, null, null, 0);
        } catch (IOException | IllegalStateException e) {
            MediaCodec mediaCodec = this.codec;
            if (mediaCodec != null) {
                mediaCodec.release();
                this.codec = null;
            }
            e.printStackTrace();
            return false;
        }
        this.frameDuration = 0.0d;
        return true;
    }
}

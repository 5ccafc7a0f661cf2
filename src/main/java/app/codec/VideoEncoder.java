/*
 * Draws the timeline frame by frame onto an H.264 encoder's input surface and hands the encoded
 * output to the EncoderListener as video samples (type 0). prepare() must run first: it builds the
 * codec, its input Surface and an EglCore over that surface, and resets the timestamp. Each
 * encode() call may wait briefly for a decoded frame, draws through the EglCore's program, stamps
 * the frame with the running timestamp and drains whatever output is ready. finish() ends the
 * stream, drains its tail, tells the listener the video side is done and frees everything.
 */
package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.view.Surface;

import java.nio.ByteBuffer;

import app.timeline.Timeline;
import app.timeline.VideoTimeline;

// H.264 编码器：输入为 Surface，EglCore 在其上按视频轨道的 counter 绘制每一帧（与预览的 Renderer 相同），
// 编码数据通过 EncoderListener 写入 MediaMuxer（sampleType 0）。
public class VideoEncoder extends CodecHolder {
    public EglCore eglCore = null;
    public Surface inputSurface = null;
    public int width, height;

    public VideoEncoder(EncoderListener encoderListener) {
        this.codec = null;
        this.callback = encoderListener;
    }

    // creates the encoder and the EGL surface over its input; false if either fails
    public boolean prepare(int w, int h) {
        // Frees any earlier codec, EGL core and surface, so calling prepare again does not keep
        // the old ones.
        release();
        this.width = w;
        this.height = h;
        this.bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel per second: 1280 x 720 gives 3,686,400 bit/s.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            this.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            this.codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            this.inputSurface = this.codec.createInputSurface();
            this.eglCore = new EglCore(w, h, this.inputSurface);
            this.codec.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Drops a half-built encoder; codec is then null, so encode returns -1.
            release();
            return false;
        }
        this.timestamp = 0.0d;
        return true;
    }

    // draws the timeline's current frame onto the encoder's input and writes what the encoder has ready;
    // returns -1 on error
    public int encode(Timeline timeline) {
        if (this.codec == null || this.eglCore == null) {
            return -1;
        }
        VideoTimeline video = timeline.videoTrack;
        // Only codes 1 and 13 draw from the decoder's OES texture; the other codes draw bitmaps
        // and need no decoded frame.
        boolean videoFrame = 1 == video.counter || 13 == video.counter;
        if (videoFrame) {
            // wait (a little) for the decoder's frame to reach the SurfaceTexture
            synchronized (this.eglCore.frameLock) {
                if (!this.eglCore.frameAvailable) {
                    try {
                        // Waits at most 100 ms; if no frame arrives, drawing goes on with the
                        // image the texture already holds.
                        this.eglCore.frameLock.wait(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared so that the next video frame waits for a fresh decoder frame.
                this.eglCore.frameAvailable = false;
            }
        }
        try {
            this.eglCore.makeCurrent(1);
            if (videoFrame) {
                this.eglCore.surfaceTexture.updateTexImage();
                // The matrix belongs to the frame just latched, so it is read after
                // updateTexImage.
                this.eglCore.surfaceTexture.getTransformMatrix(this.eglCore.program.textureMatrix);
            }
            this.eglCore.program.drawTimeline(timeline, this.width, this.height);
            // EGL takes nanoseconds, so the timestamp is counted in milliseconds: 40.0 becomes
            // 40,000,000 ns.
            EGLExt.eglPresentationTimeANDROID(this.eglCore.eglDisplay, this.eglCore.windowSurface, (long) (this.timestamp * 1000000.0));
            EGL14.eglSwapBuffers(this.eglCore.eglDisplay, this.eglCore.windowSurface);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
        // Advanced after the swap, so the first frame is stamped 0.
        this.timestamp += video.frameDuration;
        // Does not wait for output; frames still inside the encoder come out on later calls or in
        // finish.
        return drain(false);
    }

    // passes the encoder's output to the listener; at the end of the stream waits for the last buffer
    private int drain(boolean endOfStream) {
        int retries = 0;
        while (true) {
            int outputBufferIndex;
            try {
                // The timeout is in microseconds: 10 ms per try at the end of the stream, none
                // otherwise.
                outputBufferIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, endOfStream ? 10000L : 0L);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return -1;
            }
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end of the stream, gives up after 100 empty tries (about a second) rather
                // than waiting forever.
                if (!endOfStream || ++retries > 100) {
                    return 0;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Comes before the first data buffer; the listener adds the video track from this
                // format.
                this.callback.addTracks(this.codec.getOutputFormat(), null);
            } else if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = this.codec.getOutputBuffer(outputBufferIndex);
                int written = 0;
                // Codec config data is carried by the output format, so those buffers and empty
                // ones are not written as samples.
                if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && this.bufferInfo.size > 0) {
                    written = this.callback.writeSample(outputBuffer, this.bufferInfo, 0);
                }
                // Returned to the codec before checking the write, so a failed write does not keep
                // the buffer.
                this.codec.releaseOutputBuffer(outputBufferIndex, false);
                if (written < 0) {
                    return -1;
                }
                if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return 1;
                }
            }
        }
    }

    // completed: the whole timeline was drawn, so end the stream and write its tail; then free the muxer's video side
    public void finish(boolean completed) {
        if (this.codec == null) {
            return;
        }
        if (completed) {
            try {
                // With surface input, the end of the stream is signalled on the codec rather than
                // by a queued buffer.
                this.codec.signalEndOfInputStream();
                drain(true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        try {
            this.codec.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Called whether or not the export completed, so the muxer can stop once the audio side is
        // also done.
        this.callback.releaseMuxer(0);
        release();
    }

    public void release() {
        if (this.codec != null) {
            this.codec.release();
            this.codec = null;
        }
        if (this.eglCore != null) {
            this.eglCore.release();
            this.eglCore = null;
        }
        if (this.inputSurface != null) {
            this.inputSurface.release();
            this.inputSurface = null;
        }
    }
}

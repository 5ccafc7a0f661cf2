/*
 * Exports a Timeline to an MPEG-4 file by running a video encoder thread and an audio encoder
 * thread side by side, both feeding one shared MediaMuxer. startRecording or startRecordingToUri
 * opens the muxer, rewinds every track of the pipeline, then starts the two threads. Each encoder
 * registers its format through addTracks. The first caller blocks on trackReady until the second
 * has added its track and started the muxer. Samples then go through writeSample, and each encoder
 * calls releaseMuxer when it is done; the muxer is stopped and released once both track indices
 * are cleared. Progress and state go to AppContext.handler as Messages.
 */
package app.listener;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import app.timeline.Timeline;
import app.timeline.ImageTrack;

import app.codec.AudioEncoder;
import app.codec.EncoderListener;
import app.codec.VideoEncoder;

import app.common.AppContext;

import app.base.BaseTrack;

public class MediaMuxerWriter extends BaseTrack implements EncoderListener {
    /**
     * Both encoders get this object as their listener, so their addTracks, writeSample and
     * releaseMuxer calls come back here from the two worker threads.
     */
    public final AudioEncoder audioWriter = new AudioEncoder(this);
    public final VideoEncoder videoWriter = new VideoEncoder(this);
    /**
     * Starts with no permits; the encoder that adds its track first blocks on it in addTracks
     * until the muxer is started or a failure releases it.
     */
    public final Semaphore trackReady = new Semaphore(0);
    /**
     * Shared by both worker threads; every method that touches it holds this object's lock, either
     * as a synchronized method or through the block in addTracks.
     */
    public MediaMuxer muxer = null;
    /**
     * Read by both worker loops on their own threads; clearing it ends both loops at their next
     * check.
     */
    public volatile boolean recording = false;
    /**
     * A value of -1 means no track for that stream. addTracks sets these and releaseMuxer clears
     * them back to -1.
     */
    public int videoTrackIndex = -1;
    public int audioTrackIndex = -1;
    public int width, height;
    public Timeline pipeline = null;
    /**
     * Both start true, so stopAndWait returns at once when no export has been started.
     */
    public volatile boolean videoDone = true;
    public volatile boolean audioDone = true;

    /**
     * Returns false without starting anything when there is no pipeline, no video segment or no
     * path. Otherwise it returns true as soon as both threads are started, and failures after that
     * point are only reported through handler messages.
     */
    public boolean startRecording(String filePath, int w, int h) {
        // These two globals are set before any check, so they hold even when the method returns
        // false.
        AppContext.selectedIndex = -1;
        AppContext.exportMode = 1;

        if (pipeline == null) {
            return false;
        }

        if (pipeline.videoTrack.getSegmentCount() < 1) {
            return false;
        }

        if (filePath == null) {
            return false;
        }

        width = w;
        height = h;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        // Clears permits left by an earlier run so that the first encoder in addTracks cannot pass
        // before this run's muxer has started.
        trackReady.drainPermits();

        // A muxer left from an earlier export is released before a new one is made for this file.
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        try {
            muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            e.getLocalizedMessage();
            Objects.requireNonNull(AppContext.logDatabase);
            return false;
        }

        // Set before the threads start, since both loops exit at once if it is false.
        recording = true;

        // Visual tracks are rewound at the output size. The four sound tracks get the video
        // track's total duration as their length and are rewound with a zero size.
        pipeline.videoTrack.resetPlayback(w, h);
        pipeline.overlayTrack.resetPlayback(w, h);
        pipeline.overlayTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.logoTrack.resetPlayback(w, h);
        pipeline.audioTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.audioTrack.resetPlayback(0, 0);
        pipeline.voiceTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.voiceTrack.resetPlayback(0, 0);
        pipeline.clipSoundTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.clipSoundTrack.resetPlayback(0, 0);
        pipeline.silenceTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.silenceTrack.resetPlayback(0, 0);

        // Cleared here, before the threads start, so a stopAndWait that arrives right away still
        // waits for them.
        videoDone = false;
        audioDone = false;

        // Video thread: prepares the encoder, then renders one frame of the pipeline per pass
        // until the video track ends, encoding fails or recording is cleared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Objects.requireNonNull(AppContext.logDatabase);

                // what: 0 started, 2 progress, 1 stopped, 6 failed; arg2: 0 video, 5 audio
                if (AppContext.handler != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg2 = 0;
                    AppContext.handler.sendMessage(msg);
                }

                // The pipeline is set to draw into the encoder's input surface, or into null when
                // the encoder has no EGL core.
                if (videoWriter.prepare(width, height)) {
                    pipeline.setSurface(videoWriter.eglCore != null ? videoWriter.eglCore.textureSurface : null);
                    boolean eof = true;
                    long progTime = 0;
                    while (recording) {
                        // Overlay and logo are advanced in step with the video, but only the video
                        // track's status decides whether the loop goes on.
                        int st0 = pipeline.videoTrack.advance();
                        pipeline.overlayTrack.advance();
                        pipeline.logoTrack.advance();
                        if (st0 >= 0) {
                            int st = videoWriter.encode(pipeline);
                            // An encoder error ends the loop with eof false, which is passed to
                            // finish.
                            if (st < 0) {
                                eof = false;
                                break;
                            }
                            long curTs = SystemClock.uptimeMillis();
                            // progTime starts at 0, so the first frame reports progress as soon as
                            // the uptime clock is past 1000 ms, and after that at most about once
                            // a second.
                            if ((curTs - progTime) > 1000) {
                                if (AppContext.handler != null) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    // Percent done in integer math: a playPosition of 12.5 with a
                                    // totalDuration of 50 gives (int) 1250 / 50 = 25.
                                    msg.arg1 = ((int) (pipeline.videoTrack.playPosition * 100)) / (int) pipeline.videoTrack.totalDuration;
                                    msg.arg2 = 0;
                                    AppContext.handler.sendMessage(msg);
                                }

                                progTime = curTs;
                            }
                        } else {
                            // A negative advance status means the video track has no more frames,
                            // which counts as a normal end.
                            eof = true;
                            break;
                        }
                    }

                    // finish is told whether the end was normal, and the stopped message is sent
                    // after it.
                    videoWriter.finish(eof);
                    if (AppContext.handler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg2 = 0;
                        AppContext.handler.sendMessage(msg);
                    }
                    Objects.requireNonNull(AppContext.logDatabase);
                } else {
                    // The encoder could not be prepared, so the audio loop is stopped as well, and
                    // the permit wakes an encoder that may be waiting in addTracks for a video
                    // track that will never be added.
                    recording = false;
                    trackReady.release();
                    if (AppContext.handler != null) {
                        Message msg = new Message();
                        msg.what = 6;
                        AppContext.handler.sendMessage(msg);
                    }
                }

                // Set last, after finish and the messages, so stopAndWait does not return while
                // this thread is still finishing.
                videoDone = true;
            }
        }).start();

        // Audio thread: each pass picks one sound track to encode and moves the others to the same
        // time, so the output has one continuous audio timeline.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Objects.requireNonNull(AppContext.logDatabase);

                if (AppContext.handler != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg2 = 5;
                    AppContext.handler.sendMessage(msg);
                }

                if (audioWriter.start()) {
                    long progTime = 0;
                    double curPTS = 0;
                    boolean eof = true;
                    while (recording) {
                        ImageTrack chain = null;
                        boolean silence = false;
                        // The voice track has first priority. When it gives data, the clip sound
                        // track is advanced until it reaches the same time, and the music track is
                        // moved forward, never back.
                        if (pipeline.voiceTrack.advance() > 0) {
                            curPTS = pipeline.voiceTrack.getCurrentTime();
                            // The inner loop also stops when the clip sound track ends, so an
                            // ended track cannot hold the loop here.
                            while (curPTS > pipeline.clipSoundTrack.getCurrentTime()) {
                                if (pipeline.clipSoundTrack.advance() < 0) {
                                    break;
                                }
                            }

                            if (curPTS > pipeline.audioTrack.getCurrentTime()) {
                                pipeline.audioTrack.playPosition = curPTS;
                            }

                            chain = pipeline.voiceTrack;
                        } else if (pipeline.clipSoundTrack.advance() > 0) {
                            curPTS = pipeline.clipSoundTrack.getCurrentTime();
                            pipeline.voiceTrack.playPosition = curPTS;
                            if (curPTS > pipeline.audioTrack.getCurrentTime()) {
                                pipeline.audioTrack.playPosition = curPTS;
                            }
                            chain = pipeline.clipSoundTrack;
                        } else if (pipeline.audioTrack.advance() > 0) {
                            curPTS = pipeline.audioTrack.getCurrentTime();
                            pipeline.clipSoundTrack.playPosition = curPTS;
                            pipeline.voiceTrack.playPosition = curPTS;
                            chain = pipeline.audioTrack;
                        } else if (pipeline.silenceTrack.advance() > 0) {
                            curPTS = pipeline.silenceTrack.getCurrentTime();
                            pipeline.voiceTrack.playPosition = curPTS;
                            pipeline.clipSoundTrack.playPosition = curPTS;
                            pipeline.audioTrack.playPosition = curPTS;
                            chain = pipeline.silenceTrack;
                        } else {
                            // Every track is exhausted, so the loop ends below with eof still
                            // true.
                            silence = true;
                        }

                        // The silence track always follows the chosen time, which makes it the
                        // single clock read for progress below.
                        pipeline.silenceTrack.playPosition = curPTS;
                        if (!silence) {
                            if (chain != null) {
                                int st = audioWriter.encode(chain);
                                if (st < 0) {
                                    eof = false;
                                    break;
                                }
                            } else {
                                eof = false;
                                break;
                            }

                            long curTs = SystemClock.uptimeMillis();
                            // The time is cut to a whole number for the next pass: 12.7 becomes
                            // 12.0.
                            curPTS = (long) (pipeline.silenceTrack.getCurrentTime());
                            if ((curTs - progTime) > 1000) {
                                Message msg = new Message();
                                msg.what = 2;
                                // Same percent math as the video thread, based on the silence
                                // track's time and length.
                                msg.arg1 = ((int) (pipeline.silenceTrack.getCurrentTime() * 100)) / (int) pipeline.silenceTrack.totalDuration;
                                msg.arg2 = 5;
                                if (AppContext.handler != null) {
                                    AppContext.handler.sendMessage(msg);
                                }
                                progTime = curTs;
                            }
                        } else {
                            // Reached only when no track has data, so finish below gets eof true.
                            break;
                        }
                    }

                    audioWriter.finish(eof);
                    if (AppContext.handler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg2 = 5;
                        AppContext.handler.sendMessage(msg);
                    }
                    Objects.requireNonNull(AppContext.logDatabase);
                } else {
                    // Same failure path as the video thread: both loops stop and a waiting encoder
                    // is woken.
                    recording = false;
                    trackReady.release();
                    if (AppContext.handler != null) {
                        Message msg = new Message();
                        msg.what = 6;
                        AppContext.handler.sendMessage(msg);
                    }
                }

                audioDone = true;
            }
        }).start();
        return true;
    }

    /**
     * Same checks and threads as startRecording, but the muxer writes to a content Uri opened for
     * writing through the app's ContentResolver.
     */
    public boolean startRecordingToUri(Uri fileUri, int w, int h) {
        AppContext.selectedIndex = -1;
        AppContext.exportMode = 1;

        if (pipeline == null) {
            return false;
        }

        if (pipeline.videoTrack.getSegmentCount() < 1) {
            return false;
        }

        if (fileUri == null) {
            return false;
        }

        width = w;
        height = h;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        trackReady.drainPermits();

        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        try {
            // A null descriptor, a null FileDescriptor or an IOException each make the method
            // return false before recording is set.
            ParcelFileDescriptor pfd = AppContext.context.getContentResolver().
                    openFileDescriptor(fileUri, "w");
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                if (fd == null) {
                    pfd.close();
                    return false;
                }
                try {
                    muxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } finally {
                    pfd.close();
                }
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            e.getLocalizedMessage();
            Objects.requireNonNull(AppContext.logDatabase);
            return false;
        }

        recording = true;

        pipeline.videoTrack.resetPlayback(w, h);
        pipeline.overlayTrack.resetPlayback(w, h);
        pipeline.overlayTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.logoTrack.resetPlayback(w, h);
        pipeline.audioTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.audioTrack.resetPlayback(0, 0);
        pipeline.voiceTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.voiceTrack.resetPlayback(0, 0);
        pipeline.clipSoundTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.clipSoundTrack.resetPlayback(0, 0);
        pipeline.silenceTrack.setTotalDuration(pipeline.videoTrack.totalDuration);
        pipeline.silenceTrack.resetPlayback(0, 0);

        videoDone = false;
        audioDone = false;

        // Video thread: prepares the encoder, then renders and encodes the pipeline frame by frame
        // until the video track ends, encoding fails or recording is cleared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Objects.requireNonNull(AppContext.logDatabase);

                // what: 0 started, 2 progress, 1 stopped, 6 failed; arg2: 0 video, 5 audio
                if (AppContext.handler != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg2 = 0;
                    AppContext.handler.sendMessage(msg);
                }

                if (videoWriter.prepare(width, height)) {
                    pipeline.setSurface(videoWriter.eglCore != null ? videoWriter.eglCore.textureSurface : null);
                    boolean eof = true;
                    long progTime = 0;
                    while (recording) {
                        int st0 = pipeline.videoTrack.advance();
                        pipeline.overlayTrack.advance();
                        pipeline.logoTrack.advance();
                        if (st0 >= 0) {
                            int st = videoWriter.encode(pipeline);
                            if (st < 0) {
                                eof = false;
                                break;
                            }
                            long curTs = SystemClock.uptimeMillis();
                            if ((curTs - progTime) > 1000) {
                                if (AppContext.handler != null) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.arg1 = ((int) (pipeline.videoTrack.playPosition * 100)) / (int) pipeline.videoTrack.totalDuration;
                                    msg.arg2 = 0;
                                    AppContext.handler.sendMessage(msg);
                                }

                                progTime = curTs;
                            }
                        } else {
                            eof = true;
                            break;
                        }
                    }

                    videoWriter.finish(eof);
                    if (AppContext.handler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg2 = 0;
                        AppContext.handler.sendMessage(msg);
                    }
                    Objects.requireNonNull(AppContext.logDatabase);
                } else {
                    recording = false;
                    trackReady.release();
                    if (AppContext.handler != null) {
                        Message msg = new Message();
                        msg.what = 6;
                        AppContext.handler.sendMessage(msg);
                    }
                }

                videoDone = true;
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Objects.requireNonNull(AppContext.logDatabase);

                if (AppContext.handler != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg2 = 5;
                    AppContext.handler.sendMessage(msg);
                }

                if (audioWriter.start()) {
                    long progTime = 0;
                    double curPTS = 0;
                    boolean eof = true;
                    while (recording) {
                        ImageTrack chain = null;
                        boolean silence = false;
                        // Voice comes first, and when it has data no other sound track is moved in
                        // this pass.
                        if (pipeline.voiceTrack.advance() > 0) {
                            curPTS = pipeline.voiceTrack.getCurrentTime();
                            chain = pipeline.voiceTrack;
                        } else {
                            // Before the clip sound track is tried, it is moved forward to the
                            // last chosen time, so it never plays from behind the output.
                            if (curPTS > pipeline.clipSoundTrack.getCurrentTime()) {
                                pipeline.clipSoundTrack.playPosition = curPTS;
                            }
                            if (pipeline.clipSoundTrack.advance() > 0) {
                                curPTS = pipeline.clipSoundTrack.getCurrentTime();
                                pipeline.voiceTrack.playPosition = curPTS;
                                chain = pipeline.clipSoundTrack;
                            } else {
                                // The music track is likewise moved forward to the last chosen
                                // time before it is tried.
                                if (curPTS > pipeline.audioTrack.getCurrentTime()) {
                                    pipeline.audioTrack.playPosition = curPTS;
                                }
                                if (pipeline.audioTrack.advance() > 0) {
                                    curPTS = pipeline.audioTrack.getCurrentTime();
                                    pipeline.clipSoundTrack.playPosition = curPTS;
                                    pipeline.voiceTrack.playPosition = curPTS;
                                    chain = pipeline.audioTrack;
                                } else {
                                    // Silence comes last; if it also has nothing, the loop ends
                                    // with eof true.
                                    if (pipeline.silenceTrack.advance() > 0) {
                                        curPTS = pipeline.silenceTrack.getCurrentTime();
                                        pipeline.voiceTrack.playPosition = curPTS;
                                        pipeline.clipSoundTrack.playPosition = curPTS;
                                        pipeline.audioTrack.playPosition = curPTS;
                                        chain = pipeline.silenceTrack;
                                    } else {
                                        silence = true;
                                    }
                                }
                            }
                        }

                        pipeline.silenceTrack.playPosition = curPTS;
                        if (!silence) {
                            if (chain != null) {
                                int st = audioWriter.encode(chain);
                                if (st < 0) {
                                    eof = false;
                                    break;
                                }
                            } else {
                                eof = false;
                                break;
                            }

                            long curTs = SystemClock.uptimeMillis();
                            // Cuts the silence track's time to a whole number and keeps it as the
                            // time that the next pass uses to move the other tracks forward.
                            curPTS = (long) (pipeline.silenceTrack.getCurrentTime());
                            if ((curTs - progTime) > 1000) {
                                Message msg = new Message();
                                msg.what = 2;
                                msg.arg1 = ((int) (pipeline.silenceTrack.getCurrentTime() * 100)) / (int) pipeline.silenceTrack.totalDuration;
                                msg.arg2 = 5;
                                if (AppContext.handler != null) {
                                    AppContext.handler.sendMessage(msg);
                                }
                                progTime = curTs;
                            }
                        } else {
                            break;
                        }
                    }

                    audioWriter.finish(eof);
                    if (AppContext.handler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg2 = 5;
                        AppContext.handler.sendMessage(msg);
                    }
                    Objects.requireNonNull(AppContext.logDatabase);
                } else {
                    recording = false;
                    trackReady.release();
                    if (AppContext.handler != null) {
                        Message msg = new Message();
                        msg.what = 6;
                        AppContext.handler.sendMessage(msg);
                    }
                }

                audioDone = true;
            }
        }).start();
        return true;
    }

    public MediaMuxerWriter() {
        super(1);
    }

    /**
     * Clears recording and waits for both threads to set their done flags, polling every 10 ms.
     */
    public void stopAndWait() {
        int timeout = 0;
        recording = false;

        // An interrupted sleep throws before the counter is raised, so it is not counted.
        while (!audioDone || !videoDone) {
            try {
                Thread.sleep(10);
                timeout++;
                // Gives up after about 300 sleeps of 10 ms, roughly three seconds, and returns
                // even if a thread is still running.
                if (timeout > 300) {
                    break;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Must be called before either start method, which returns false while the pipeline is null.
     */
    public void setPipeline(Timeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * Each encoder calls this with only its own format. The first caller adds its track and then
     * waits outside the lock for the permit. The second caller adds its track, starts the muxer
     * and releases the permit, then returns 0 without waiting. Returns -1 when there is no muxer
     * or an add or start fails.
     */
    public int addTracks(MediaFormat videoFormat, MediaFormat audioFormat) {
        boolean ready;
        // one encoder at a time: the muxer starts once, when the second track is added
        synchronized (this) {
        // The muxer is null before a start and after releaseMuxer has released it.
        if (muxer == null) {
            return -1;
        }

        if (videoFormat != null) {
            try {
                videoTrackIndex = muxer.addTrack(videoFormat);
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                e.printStackTrace();
                // no track, no muxer start: stop both encoders and wake the one waiting
                recording = false;
                trackReady.release();
                return -1;
            }
        }

        if (audioFormat != null) {
            try {
                audioTrackIndex = muxer.addTrack(audioFormat);
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                e.printStackTrace();
                // no track, no muxer start: stop both encoders and wake the one waiting
                recording = false;
                trackReady.release();
                return -1;
            }
        }

        // True only for the second caller, once both indices are set.
        ready = videoTrackIndex >= 0 && audioTrackIndex >= 0;
        if (ready) {
            // Both tracks are added: start the muxer and wake the waiting encoder.
            try {
                muxer.start();
            } catch (IllegalStateException e) {
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                e.printStackTrace();
                // nothing can be written: stop both encoders and wake the one waiting
                recording = false;
                trackReady.release();
                return -1;
            }

            try {
                // This single permit wakes the first caller, which is blocked in acquire.
                trackReady.release();
            } catch (Exception e) {
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                e.printStackTrace();
            }
        }
        }
        // The wait happens outside the synchronized block; holding the lock here would keep the
        // second encoder out of addTracks.
        if (!ready) {
            if (trackReady == null) {
                return -1;
            }

            // Wait until the other encoder has added its track.
            try {
                trackReady.acquire();
            } catch (Exception e) {
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                e.printStackTrace();
            }
        }
        // A caller woken by a failure's release also gets 0 here, but recording is then false.
        return 0;
    }

    // sampleType: 0 video, 5 audio
    synchronized public int releaseMuxer(int sampleType) {
        if (muxer == null) {
            return -1;
        }

        if (sampleType == 0) {
            videoTrackIndex = -1;
        }
        if (5 == sampleType) {
            audioTrackIndex = -1;
        }

        // Stop the muxer once both tracks are finished.
        if (videoTrackIndex < 0 && audioTrackIndex < 0) {
            try {
                muxer.stop();
                Objects.requireNonNull(AppContext.logDatabase);
            } catch (Exception e) {
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                e.printStackTrace();
            }
            // released even when stop fails (an encoder failed before the muxer started)
            muxer.release();
            // Once it is null, later writeSample and releaseMuxer calls return -1.
            muxer = null;
        }

        return 0;
    }

    // sampleType: 0 video, 5 audio
    synchronized public int writeSample(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, int sampleType) {
        if (muxer == null) {
            return -1;
        }

        if (sampleType == 0) {
            try {
                // The buffer window is set to exactly the encoded bytes: offset 16 with size 4000
                // gives position 16 and limit 4016.
                byteBuf.position(bufferInfo.offset);
                byteBuf.limit(bufferInfo.offset + bufferInfo.size);

                muxer.writeSampleData(videoTrackIndex, byteBuf, bufferInfo);
            } catch (Exception e) {
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                e.printStackTrace();
                return -1;
            }
        } else if (5 == sampleType) {
            try {
                // The audio buffer is passed with its position and limit left as they are.
                muxer.writeSampleData(audioTrackIndex, byteBuf, bufferInfo);
            } catch (Exception e) {
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                e.printStackTrace();
                return -1;
            }
        }

        return 0;
    }
}

/*
 * Plays a timeline as a preview on two worker threads. One thread advances the video, overlay and
 * logo tracks, paces frames against the wall clock and asks the GLSurfaceView to redraw. The other
 * writes the voice, clip sound, audio and silence tracks into a streaming AudioTrack. startThreads
 * runs after the tracks are reset, and the threads wait for each other through the ready flags and
 * keep running while playState is above zero. Seeks reach the threads through the two seek fields,
 * and stopAndWait sets playState to zero and waits for both done flags before the tracks are
 * reused.
 */
package app.listener;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import app.timeline.Timeline;

import app.base.BaseTrack;

import render.Renderer;

import app.common.AppContext;

public class PlaybackController extends BaseTrack {

    /**
     * Created, started, stopped and released by the audio thread on each play, so it is null
     * before the first play and after the audio loop ends.
     */
    public AudioTrack audioTrack;

    public GLSurfaceView surfaceView = null;

    /**
     * Sized from the output dimensions in AppContext at construction; the video thread takes its
     * lock and clears frameReady around every advance or seek of the picture tracks.
     */
    public final Renderer renderer = new Renderer(AppContext.outputWidth, AppContext.outputHeight);
    // 0 = stop, 1 = play, 2 = pause
    public volatile int playState = 0;

    /**
     * The timeline being played; seekTo and getPosition read the importer's timeline in AppContext
     * instead of this field.
     */
    public Timeline tracks = null;

    /**
     * Both start true so stopAndWait returns at once before any play; each thread sets its own
     * flag as its last step.
     */
    public volatile boolean videoDone  = true;
    public volatile boolean audioDone = true;
    /**
     * Each thread sets its own ready flag on its first active pass, then polls every 50 ms for the
     * other's, so neither starts its clock until both run.
     */
    public volatile boolean videoReady = false;
    public volatile boolean audioReady = false;

    /**
     * -1 means no seek pending; each thread resets its own value to -1 after seeking its tracks.
     */
    public volatile int audioSeek = -1;
    public volatile int videoSeek = -1;

    /**
     * Refuses with -1 while either thread has not taken the previous seek, otherwise stores the
     * target for both and returns 1. With a duration of 90500 ms, a request for 120 s becomes
     * 90500/1000 - 1 = 89 s; a duration under one second gives -1, which the next check lifts to
     * 0. With no threads running, the values stay pending until the next start consumes them.
     */
    public int seekTo(int seconds) {

        if( videoSeek >= 0 || audioSeek >= 0 )return -1;

        long totalDuration = AppContext.mediaImporter.timeline.videoTrack.totalDuration;
        long millis = ((long) seconds)*1000;
        if( millis > totalDuration )seconds = (int) (totalDuration/1000 - 1);

        if( seconds < 0 )seconds = 0;

        audioSeek = seconds;
        videoSeek = seconds;

        return 1;

    }

    public PlaybackController(){
        super(1);
    }

    public void setTracks(Timeline timeline) {
        this.tracks = timeline;
        renderer.timeline = timeline;
    }

    /**
     * Milliseconds from the video track when it has a duration, otherwise the overlay track's
     * current time.
     */
    public long getPosition() {

        Timeline tl = AppContext.mediaImporter.timeline;

        if( tl.videoTrack.totalDuration > 0L  )return (long) tl.videoTrack.playPosition;

        return (long) tl.overlayTrack.getCurrentTime();

    }

    /**
     * From stop, it resets every track, gives the overlay and all four audio sources the video
     * duration, binds the renderer surface and starts both threads. States 1, 3 and 4 pause, and
     * any other nonzero state resumes. The returned playState is 1 after a start and stays 0 if
     * tracks is null or the video has no segments.
     */
    public int toggleState() {
        switch(playState) {
            case 0:
                if( 1 == playState )break;
                if( tracks != null) {
                    // the threads of the last play must be gone before new ones start on the same tracks
                    stopAndWait();
                    tracks.videoTrack.resetPlayback(AppContext.outputWidth, AppContext.outputHeight);
                    tracks.overlayTrack.resetPlayback(AppContext.outputWidth, AppContext.outputHeight);
                    tracks.overlayTrack.setTotalDuration(tracks.videoTrack.totalDuration);
                    tracks.logoTrack.resetPlayback(AppContext.outputWidth, AppContext.outputHeight);
                    tracks.audioTrack.setTotalDuration(tracks.videoTrack.totalDuration);
                    tracks.audioTrack.resetPlayback(0, 0);
                    tracks.voiceTrack.setTotalDuration(tracks.videoTrack.totalDuration);
                    tracks.voiceTrack.resetPlayback(0, 0);
                    tracks.clipSoundTrack.setTotalDuration(tracks.videoTrack.totalDuration);
                    tracks.clipSoundTrack.resetPlayback(0, 0);
                    tracks.silenceTrack.setTotalDuration(tracks.videoTrack.totalDuration);
                    tracks.silenceTrack.resetPlayback(0, 0);
                    tracks.setSurface(renderer.surface);
                    // Done flags go false before the threads exist so a stopAndWait right after
                    // this call waits for them instead of returning at once.
                    videoDone = false;
                    audioDone  = false;
                    videoReady = false;
                    audioReady = false;
                    startThreads();
                }
                break;
            case 1:
            case 3:
            case 4:
                playState = 2;
                break;
            default:
                playState = 1;
        }
        return playState;
    }

    /**
     * Returns -1 while playing or with no tracks, otherwise the startThreads result: -2 when the
     * video has no segments and 0 once both threads are started. Unlike toggleState, it gives the
     * audio and clip sound tracks a total duration of 0, while voice and silence get the video
     * duration.
     */
    public int restart() {

        if( 1 == playState)return -1;

        if(tracks == null)return -1;

        // the threads of the last play (paused, or still ending) must be gone before new ones start on the same tracks
        stopAndWait();

        tracks.videoTrack.resetPlayback(AppContext.outputWidth, AppContext.outputHeight);
        tracks.overlayTrack.resetPlayback(AppContext.outputWidth, AppContext.outputHeight);
        tracks.overlayTrack.setTotalDuration(tracks.videoTrack.totalDuration);
        tracks.logoTrack.resetPlayback(AppContext.outputWidth, AppContext.outputHeight);
        tracks.audioTrack.setTotalDuration(0);
        tracks.audioTrack.resetPlayback(0, 0);
        tracks.voiceTrack.setTotalDuration(tracks.videoTrack.totalDuration);
        tracks.voiceTrack.resetPlayback(0, 0);
        tracks.clipSoundTrack.setTotalDuration(0);
        tracks.clipSoundTrack.resetPlayback(0, 0);
        tracks.silenceTrack.setTotalDuration(tracks.videoTrack.totalDuration);
        tracks.silenceTrack.resetPlayback(0, 0);
        tracks.setSurface(renderer.surface);
        videoDone = false;
        audioDone  = false;
        videoReady = false;
        audioReady = false;
        return startThreads();
    }

    /**
     * Same toggling as toggleState, but a start goes through restart and its error code is
     * dropped; the caller sees only playState.
     */
    public int togglePlayback() {

        switch(playState) {
            case 0:
                restart();
                break;
            case 1:
            case 3:
            case 4:
                playState = 2;
                break;
            default:
                playState = 1;
        }
        return playState;
    }

    /**
     * Expects tracks set and reset. With no video segments it marks both threads done and returns
     * -2 without touching playState. playState is set to 1 before the threads start, since each
     * loop exits as soon as it sees zero.
     */
    private int startThreads() {

        AppContext.selectedIndex = -1;

        AppContext.exportMode = 0;

        if (tracks.videoTrack.getSegmentCount() < 1) {

            videoDone = true;
            audioDone = true;
            return -2;
        }

        playState = 1;


        new Thread(new Runnable() {
            @Override
            public void run() {

                // startTime is the uptime matching position zero; -1 means the clock has not
                // started.
                long startTime = -1;
                long millis = 0;
                long lastUpdate = 0;

                if (AppContext.handler != null) {

                    Message startMessage = new Message();
                    startMessage.what = 3;

                    AppContext.handler.sendMessage(startMessage);
                }

                while (playState > 0) {

                    if (2 == playState) {

                        try {

                            Thread.sleep(100);

                            // Shifting the start by each pause step keeps paused time out of the
                            // elapsed time, so frames do not rush to catch up after resuming.
                            if( startTime > 0L )startTime += 100;

                        } catch (Exception exception) {


                        }

                        continue;
                    }

                    if( videoSeek >= 0 ) {
                        synchronized (renderer.lock) {
                            renderer.frameReady = false;
                            tracks.videoTrack.seekTo(videoSeek, AppContext.outputWidth, AppContext.outputHeight);
                            tracks.overlayTrack.seekTo(videoSeek, AppContext.outputWidth, AppContext.outputHeight);
                            renderer.frameReady = true;
                        }
                        // Backdating the clock by the target makes elapsed time equal the new
                        // position: a seek to 30 s sets startTime 30000 ms before now. lastUpdate
                        // is backdated a second so the next pass sends progress at once.
                        startTime = SystemClock.uptimeMillis() - 1000L * videoSeek;
                        lastUpdate = SystemClock.uptimeMillis() - 1000;
                        videoSeek = -1;
                    };

                    if( !videoReady ){

                        videoReady = true;

                    }

                    // Goes on only once audio is ready; if either side has already finished it
                    // exits, otherwise it polls again after 50 ms.
                    if( audioReady ) {}
                    else if( audioDone || videoDone ){
                        break;
                    }
                    else {
                        try {

                            Thread.sleep(50);

                            continue;

                        } catch (Exception e) {

                        }
                    }

                    // The clock starts on the first frame after the handshake, not when the thread
                    // starts.
                    if( startTime <= 0L ) {

                        startTime = SystemClock.uptimeMillis();
                    }
                    int dataSize = 0;
                    // The three picture tracks advance together under the renderer lock; only the
                    // video track's data size decides whether playback goes on.
                    synchronized (renderer.lock) {

                        renderer.frameReady = false;

                        dataSize = tracks.videoTrack.advance();

                        tracks.overlayTrack.advance();

                        tracks.logoTrack.advance();

                        renderer.frameReady = true;

                    }

                    if (0 < dataSize) {

                        // The view renders only when dirty, so each new frame needs a
                        // requestRender, posted through the view.
                        surfaceView.post(new Runnable() {
                            @Override
                            public void run() {

                                surfaceView.requestRender();
                            }
                        });
                    }
                    else {
                        break;
                    }

                    long elapsedTime = SystemClock.uptimeMillis();

                    // Frame time comes from the video track once it has counted frames, else from
                    // the overlay; if neither has, millis keeps its last value.
                    if( tracks.videoTrack.counter != 0 )millis = (long) tracks.videoTrack.playPosition;
                    else if( tracks.overlayTrack.counter != 0 )millis = (long) tracks.overlayTrack.getCurrentTime();

                    // Wait until the wall clock catches up with the current frame time
                    long waitMs = millis - (elapsedTime - startTime);

                    // Sleeps in 20 ms steps until the frame is due, rounding up: a frame due in 45
                    // ms sleeps 60 ms. A late frame gets no delay, and a stop ends the wait early.
                    while (waitMs > 0 && 0 != playState) {
                        int timeStep = 20;
                        try {

                            Thread.sleep(timeStep);

                            waitMs -= timeStep;

                        } catch (Exception exception) {
                            break;
                        }
                    }

                    // About once a second sends message 5 with the position in ms, using the
                    // overlay time when the video position is not above zero.
                    if( elapsedTime - lastUpdate >= 1000F ) {
                        if( AppContext.handler != null ) {
                            Message updateUi = new Message();
                            updateUi.what = 5;
                            double positionMs = tracks.videoTrack.playPosition;
                            if( !(positionMs > 0d) )positionMs = tracks.overlayTrack.getCurrentTime();
                            updateUi.arg1 = (int) positionMs;

                            AppContext.handler.sendMessage(updateUi);
                        }

                        lastUpdate = elapsedTime;
                    }

                }

                // Whatever ended the loop, playState goes to 0 so the audio loop ends too, and
                // message 4 carries the final position. videoDone is set last, so stopAndWait
                // returns only after that message is sent.
                renderer.frameReady = false;

                playState = 0;

                if( AppContext.handler != null ) {

                    Message stopMessage = new Message();
                    stopMessage.what = 4;
                    stopMessage.arg1 = (int) getPosition();

                    AppContext.handler.sendMessage(stopMessage);
                }

                videoDone = true;

            }

        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // 44.1 kHz stereo 16-bit PCM in stream mode with the minimum buffer; the blocking
                // writes below set this loop's pace.
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(
                                new AudioFormat.Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .setSampleRate(44100)
                                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                        .build()
                        )
                        .setBufferSizeInBytes( AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT ) )
                        .setTransferMode( AudioTrack.MODE_STREAM )
                        .build()
                ;



                audioTrack.play();

                double position = 0;

                long startTime = -1;

                boolean done = false;

                while (playState > 0) {

                    if( 2 == playState ){

                        try {

                            Thread.sleep(100);

                        } catch (Exception exception) {


                        }

                        continue;
                    }

                    // Seeks all four audio sources to the same second and sets position to match,
                    // so 12 s gives 12000.0.
                    if(audioSeek >= 0){
                        tracks.voiceTrack.seekTo(audioSeek, AppContext.outputWidth, AppContext.outputHeight);
                        tracks.clipSoundTrack.seekTo(audioSeek, AppContext.outputWidth, AppContext.outputHeight);
                        tracks.audioTrack.seekTo(audioSeek, AppContext.outputWidth, AppContext.outputHeight);
                        tracks.silenceTrack.seekTo(audioSeek, AppContext.outputWidth, AppContext.outputHeight);
                        startTime = SystemClock.uptimeMillis() - 1000L * audioSeek;
                        position = audioSeek * 1000.0;
                        audioSeek = -1;
                    }

                    if( !audioReady ){
                        audioReady = true;
                    }

                    if( videoReady ) {}
                    else if( audioDone || videoDone )break;
                    else{
                            try {

                                Thread.sleep(50);

                                continue;

                            } catch (Exception e) {

                            }

                    }

                    if( startTime <= 0L ) {

                        startTime = SystemClock.uptimeMillis();
                    }

                    // Each pass writes one chunk from the first source with data, in the order
                    // voice, clip sound, audio, silence, passing the source's status field as the
                    // byte count. A lower source behind position is moved up first, and higher
                    // sources are set to the time it reached so they resume from there.
                    int audioDataSize = tracks.voiceTrack.advance();
                    if (0 < audioDataSize) {

                        audioTrack.write((ByteBuffer) tracks.voiceTrack.cache, tracks.voiceTrack.status, AudioTrack.WRITE_BLOCKING);

                        position = tracks.voiceTrack.getCurrentTime();

                    } else {

                        if( position > tracks.clipSoundTrack.getCurrentTime() ){
                            tracks.clipSoundTrack.playPosition = position;
                        }

                        audioDataSize = tracks.clipSoundTrack.advance();

                        if (0 < audioDataSize) {

                            audioTrack.write((ByteBuffer) tracks.clipSoundTrack.cache, tracks.clipSoundTrack.status, AudioTrack.WRITE_BLOCKING);

                            position = tracks.clipSoundTrack.getCurrentTime();

                            tracks.voiceTrack.playPosition = position;

                        } else {

                            if( position > tracks.audioTrack.getCurrentTime() ){
                                tracks.audioTrack.playPosition = position;
                            }

                            audioDataSize = tracks.audioTrack.advance();
                            if (0 < audioDataSize) {

                                audioTrack.write((ByteBuffer) tracks.audioTrack.cache, tracks.audioTrack.status, AudioTrack.WRITE_BLOCKING);

                                position = tracks.audioTrack.getCurrentTime();

                                tracks.clipSoundTrack.playPosition = position;

                                tracks.voiceTrack.playPosition = position;

                            } else {

                                audioDataSize = tracks.silenceTrack.advance();
                                if (0 < audioDataSize) {
                                    audioTrack.write((ByteBuffer) tracks.silenceTrack.cache, tracks.silenceTrack.status, AudioTrack.WRITE_BLOCKING);
                                    position = tracks.silenceTrack.getCurrentTime();
                                    tracks.voiceTrack.playPosition = position;
                                    tracks.clipSoundTrack.playPosition = position;
                                    tracks.audioTrack.playPosition = position;
                                } else {

                                    // All four sources are empty: the loop ends, but playState is
                                    // left alone, so the video thread keeps running.
                                    done = true;
                                }


                            }

                        }

                    }

                    // Silence always follows the position, whichever source played.
                    tracks.silenceTrack.playPosition = position;

                    if( done )break;

                }

                // An IllegalStateException from stop is ignored so release still runs; audioDone
                // is set only after release and the field is cleared.
                try {

                    audioTrack.stop();

                } catch (IllegalStateException exception) {

                }

                audioTrack.release();

                audioTrack = null;

                audioDone = true;

            }

        }).start();

        return 0;
    }


    /**
     * The video thread posts redraws to this view, so it must be set before playback. The GLES 2
     * context version is set before setRenderer, as GLSurfaceView requires.
     */
    public int setSurfaceView(GLSurfaceView surface) {
        if (renderer == null)
            return -1;

        surfaceView = surface;
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(renderer);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        return 0;
    }

    /**
     * Polls every 10 ms for both done flags and gives up after about 300 polls, roughly three
     * seconds, returning either way, so callers cannot assume both threads have ended.
     */
    public void stopAndWait() {

        playState = 0;

        int timeOut = 0;

        while ( ! videoDone || ! audioDone ) {

            try {

                Thread.sleep(10);

                timeOut++;

            } catch (Exception exception) {


            }

            if( timeOut > 300 )break;
        }
    }
}

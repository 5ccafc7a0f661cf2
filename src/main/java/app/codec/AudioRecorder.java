package app.codec;

import android.media.MediaRecorder;

import java.io.IOException;

import app.base.BaseTrack;
import app.common.AppContext;

public class AudioRecorder extends BaseTrack {
    public MediaRecorder recorder = null;
    public String outputPath = null;
    public int state = 0;
    public AudioRecorder() {
        super(1);
    }
    public boolean start(String str) {
        if (1 == this.state) {
            return true;
        }
        if (this.recorder != null && !stop()) {
            return false;
        }
        this.outputPath = str;
        try {
            this.recorder = new MediaRecorder();
            this.recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
            this.recorder.setAudioChannels(2);
            this.recorder.setAudioSamplingRate(44100);
            this.recorder.setOutputFile(this.outputPath);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.recorder.prepare();
            this.recorder.start();
            this.state = 1;
            return true;
        } catch (RuntimeException e) {
            this.recorder.release();
            this.recorder = null;
            throw new RuntimeException(e);
        } catch (IOException e2) {
            e2.getLocalizedMessage();
            AppContext.logDatabase.getClass();
            this.recorder.release();
            this.recorder = null;
            return false;
        }
    }

    public boolean stop() {
        if (this.recorder == null) {
            return false;
        }
        try {
            this.recorder.stop();
            this.recorder.release();
            this.recorder = null;
            this.state = 0;
            return true;
        } catch (RuntimeException e) {
            // e.g. stopped before any audio was recorded
            e.getLocalizedMessage();
            AppContext.logDatabase.getClass();
            this.recorder.release();
            this.recorder = null;
            this.state = 0;
            return false;
        }
    }
}

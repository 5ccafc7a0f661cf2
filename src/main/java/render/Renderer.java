package render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.common.AppContext;
import app.gl.TextureProgram;
import app.timeline.Timeline;

/**
 * The preview renderer of PlaybackController's GLSurfaceView. The video decoder draws into `surface` (a SurfaceTexture
 * over the program's OES texture); each frame is drawn by the video track's counter code, the caption and the logo
 * over it (TextureProgram.drawTimeline, the same drawing as the export). The playback thread advances the tracks
 * under `lock`; `frameReady` is true while the tracks hold a frame to show.
 */
public class Renderer implements GLSurfaceView.Renderer {
    public Timeline timeline = null;
    public Surface surface = null;
    public final Object lock = new Object();
    public boolean frameReady = false;
    public int width, height;
    public TextureProgram program = null;
    public SurfaceTexture surfaceTexture = null;

    public Renderer(int w, int h) {
        this.width = w;
        this.height = h;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = new TextureProgram();
        program.init();
        if (surface != null) {
            surface.release();
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(program.textureId);
        surface = new Surface(surfaceTexture);
        // the preview's next clip decoder draws here (not while exporting: the export's decoder draws for the encoder)
        synchronized (lock) {
            if (timeline != null && 0 == AppContext.exportMode) {
                timeline.setSurface(surface);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        this.width = w;
        this.height = h;
        GLES20.glViewport(0, 0, w, h);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (lock) {
            if (program == null) {
                return;
            }
            if (frameReady && timeline != null
                    && (1 == timeline.videoTrack.counter || 13 == timeline.videoTrack.counter)) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(program.textureMatrix);
            }
            program.drawTimeline(frameReady ? timeline : null, width, height);
        }
    }
}

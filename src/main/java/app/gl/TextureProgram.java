package app.gl;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.nortedex.chenyang.videopad.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.timeline.Timeline;
import app.timeline.VideoSegment;
import app.timeline.VideoTimeline;

/**
 * GLES20 drawing shared by the preview (render.Renderer) and the export (app.codec.VideoEncoder):
 * an OES external texture that the video decoder draws into through a SurfaceTexture, a 2D texture for bitmaps,
 * and a textured-quad program for each. drawTimeline() draws one frame by the video track's counter code.
 */
public class TextureProgram {
    public int textureId = -1;          // OES texture behind the decoder's SurfaceTexture
    public int bitmapTextureId = -1;    // 2D texture for pictures, transition frames, captions and the logo
    public final float[] textureMatrix = new float[16];    // the SurfaceTexture's transform
    // bitmaps are stored top row first: flip t
    private final float[] bitmapMatrix = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    private final int[] program = new int[2];   // 0 external (video), 1 bitmap
    private final int[] positionLoc = new int[2], texCoordLoc = new int[2], matrixLoc = new int[2], alphaLoc = new int[2];
    private final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float uAlpha;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord) * uAlpha;\n" +
            "}\n";
    private static final String FRAGMENT_BITMAP =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform float uAlpha;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord) * uAlpha;\n" +
            "}\n";

    public TextureProgram() {
        Matrix.setIdentityM(textureMatrix, 0);
    }

    // creates the two textures and the two programs on the current GL context
    public void init() {
        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        textureId = textures[0];
        bitmapTextureId = textures[1];
        setupTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        setupTexture(GLES20.GL_TEXTURE_2D, bitmapTextureId);
        program[0] = createProgram(FRAGMENT_EXTERNAL);
        program[1] = createProgram(FRAGMENT_BITMAP);
        for (int i = 0; i < 2; i++) {
            positionLoc[i] = GLES20.glGetAttribLocation(program[i], "aPosition");
            texCoordLoc[i] = GLES20.glGetAttribLocation(program[i], "aTextureCoord");
            matrixLoc[i] = GLES20.glGetUniformLocation(program[i], "uTexMatrix");
            alphaLoc[i] = GLES20.glGetUniformLocation(program[i], "uAlpha");
        }
    }

    private void setupTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    private int createProgram(String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("could not link program: " + log);
        }
        return program;
    }

    /**
     * Draws the timeline's current frame into a width x height viewport by the video track's counter:
     * 1 video fitted, 13 video cropped (OES texture, textureMatrix set from the SurfaceTexture), 3 picture
     * (currentPicture), 5 transition (previousFrame to currentFrame by transitionProgress); then the caption
     * (overlay track, code 4) and the logo over it.
     */
    public void drawTimeline(Timeline timeline, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (timeline == null) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        VideoTimeline video = timeline.videoTrack;
        switch (video.counter) {
            case 1:
            case 13: {
                VideoSegment segment = (VideoSegment) video.currentSegment;
                if (segment == null || segment.videoWidth <= 0 || segment.videoHeight <= 0) {
                    draw(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, textureMatrix, -1, -1, 1, 1, 0, 0, 1, 1, 1f);
                } else if (1 == video.counter) {
                    // the whole frame, centred: right/bottom are the fractions of the view it fills
                    RectF fit = MainActivity.getFitRect(segment.videoWidth, segment.videoHeight, width, height);
                    draw(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, textureMatrix,
                            -fit.right, -fit.bottom, fit.right, fit.bottom, 0, 0, 1, 1, 1f);
                } else {
                    // the centre of the frame filling the view: right/bottom are the fractions of the frame shown
                    RectF crop = MainActivity.getCropRect(segment.videoWidth, segment.videoHeight, width, height);
                    draw(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, textureMatrix, -1, -1, 1, 1,
                            (1 - crop.right) / 2, (1 - crop.bottom) / 2, (1 + crop.right) / 2, (1 + crop.bottom) / 2, 1f);
                }
                break;
            }
            case 3:
                drawBitmap(video.currentPicture, -1, -1, 1, 1, 1f);
                break;
            case 5:
                drawTransition(video.transitionType, video.previousFrame, video.currentFrame, video.transitionProgress);
                break;
            default:
                break;
        }
        if (4 == timeline.overlayTrack.counter) {
            drawBitmap((Bitmap) timeline.overlayTrack.codecState, -1, -1, 1, 1, 1f);
        }
        if (4 == timeline.logoTrack.counter) {
            drawBitmap((Bitmap) timeline.logoTrack.codecState, -1, -1, 1, 1, 1f);
        }
    }

    // transition types (Project.transType): 0 cross-fade, 1-4 push to the left/right/top/bottom,
    // 5-6 cover from the right/bottom, 7 zoom in, 8 zoom out; progress goes from 0 (previous) to 1 (current)
    private void drawTransition(int type, Bitmap previous, Bitmap current, float progress) {
        float p = progress, q = 1f - progress;
        switch (type) {
            case 0:
                drawBitmap(previous, -1, -1, 1, 1, 1f);
                drawBitmap(current, -1, -1, 1, 1, p);
                break;
            case 1:
                drawBitmap(previous, -1 - 2 * p, -1, 1 - 2 * p, 1, 1f);
                drawBitmap(current, -1 + 2 * q, -1, 1 + 2 * q, 1, 1f);
                break;
            case 2:
                drawBitmap(previous, -1 + 2 * p, -1, 1 + 2 * p, 1, 1f);
                drawBitmap(current, -1 - 2 * q, -1, 1 - 2 * q, 1, 1f);
                break;
            case 3:
                drawBitmap(previous, -1, -1 + 2 * p, 1, 1 + 2 * p, 1f);
                drawBitmap(current, -1, -1 - 2 * q, 1, 1 - 2 * q, 1f);
                break;
            case 4:
                drawBitmap(previous, -1, -1 - 2 * p, 1, 1 - 2 * p, 1f);
                drawBitmap(current, -1, -1 + 2 * q, 1, 1 + 2 * q, 1f);
                break;
            case 5:
                drawBitmap(previous, -1, -1, 1, 1, 1f);
                drawBitmap(current, -1 + 2 * q, -1, 1 + 2 * q, 1, 1f);
                break;
            case 6:
                drawBitmap(previous, -1, -1, 1, 1, 1f);
                drawBitmap(current, -1, -1 - 2 * q, 1, 1 - 2 * q, 1f);
                break;
            case 7:
                drawBitmap(previous, -1, -1, 1, 1, 1f);
                drawBitmap(current, -p, -p, p, p, 1f);
                break;
            default:
                drawBitmap(current, -1, -1, 1, 1, 1f);
                drawBitmap(previous, -q, -q, q, q, 1f);
                break;
        }
    }

    // draws a bitmap into the rectangle (left, bottom, right, top) of the view, in GL coordinates (-1..1)
    public void drawBitmap(Bitmap bitmap, float left, float bottom, float right, float top, float alpha) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTextureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        draw(1, GLES20.GL_TEXTURE_2D, bitmapTextureId, bitmapMatrix, left, bottom, right, top, 0, 0, 1, 1, alpha);
    }

    // one textured quad: the rectangle (l, b, r, t) of the view shows the texture's part (s0, t0)-(s1, t1)
    private void draw(int kind, int target, int texture, float[] matrix, float l, float b, float r, float t,
                      float s0, float t0, float s1, float t1, float alpha) {
        GLES20.glUseProgram(program[kind]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        quad.position(0);
        quad.put(new float[]{l, b, s0, t0, r, b, s1, t0, l, t, s0, t1, r, t, s1, t1});
        quad.position(0);
        GLES20.glVertexAttribPointer(positionLoc[kind], 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionLoc[kind]);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordLoc[kind], 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordLoc[kind]);
        GLES20.glUniformMatrix4fv(matrixLoc[kind], 1, false, matrix, 0);
        GLES20.glUniform1f(alphaLoc[kind], alpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc[kind]);
        GLES20.glDisableVertexAttribArray(texCoordLoc[kind]);
    }
}

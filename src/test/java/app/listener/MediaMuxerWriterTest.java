/*
 * Robolectric tests of MediaMuxerWriter through the shared AppContext singletons. The setup wires
 * a database, a playback controller, the writer and a project holding one scanned photo, then
 * installs a main-looper handler that records each message the export posts as "what/arg2". One
 * test calls addTracks from threads to check that the muxer starts only after both tracks are
 * added, including 300 rounds where both calls race. The others run startRecording end to end with
 * shadow AAC encoders, wait for both done flags, and check the messages posted and that the muxer
 * is released.
 */
package app.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.MyApplication;
import com.nortedex.chenyang.videopad.UILevel.MediaLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.common.AppContext;
import app.log.LogDatabase;
import app.log.LogHelper;
import app.log.Project;

/** The export engine's rules: the two encoders' handshake on the muxer, the samples it writes, a failed encoder. */
@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWriterTest {
    /**
     * The MIME type under which the shadow AAC encoders are registered.
     */
    static final String AAC = "audio/mp4a-latm";
    MediaMuxerWriter writer;
    /**
     * Messages are kept in arrival order; sorted() removes progress messages and orders the rest
     * before they are compared.
     */
    final List<String> messages = new ArrayList<>();   // "what/arg2" as the screen's handler gets them

    /** A project holding one photo (as the media scan lists it), its writer, and a handler taking its messages. */
    @Before
    public void projectWithAPhoto() throws Exception {
        AppContext.dbHelper = new LogHelper(RuntimeEnvironment.getApplication());
        AppContext.logDatabase = new LogDatabase(RuntimeEnvironment.getApplication());
        AppContext.playbackController = new PlaybackController();
        AppContext.muxerWriter = writer = new MediaMuxerWriter();
        FakeMediaStore.install();
        FakeMediaStore.addPhoto("Camera", 1700000000L, 0, 0);
        MediaLibrary library = new MediaLibrary();
        library.app = MyApplication.instance;
        library.scanMedia();
        AppContext.mediaImporter = new Project();
        // open(null) creates a new project, as AddProjectActivity does for an empty key.
        assertTrue(AppContext.mediaImporter.open(null, RuntimeEnvironment.getApplication()));
        AppContext.mediaImporter.addImage(library.imagesByBucket.get("Camera").get(0));
        // This handler is on the main looper, so its messages are delivered only when the looper
        // is idled, which exportEnded does.
        AppContext.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + "/" + msg.arg2);
            }
        };
    }

    static MediaFormat video() {
        return MediaFormat.createVideoFormat("video/avc", 64, 48);
    }

    static MediaFormat audio() {
        return MediaFormat.createAudioFormat(AAC, 44100, 2);
    }

    static int state(MediaMuxer muxer) {
        // Reads the muxer's private mState field by reflection, because MediaMuxer has no public
        // getter for its state.
        return ReflectionHelpers.getField(muxer, "mState");   // 0 initialized, 1 started
    }

    /**
     * Polls both done flags every 20 ms until the deadline. It then idles the main looper so that
     * the export's posted messages reach the list before the assertions, and returns false on a
     * timeout.
     */
    boolean exportEnded(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!(writer.videoDone && writer.audioDone) && System.currentTimeMillis() < end) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        return writer.videoDone && writer.audioDone;
    }

    @Test
    public void theMuxerStartsOnceBothEncodersAddedTheirTrack() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tracks.mp4");

        // the first encoder waits for the second one, whichever comes first
        writer.muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The first caller adds only audio. After 300 ms it must still be blocked, and the muxer
        // must not have started.
        Thread first = new Thread(() -> writer.addTracks(null, audio()));
        first.start();
        first.join(300);
        assertTrue(first.isAlive());
        assertEquals(0, state(writer.muxer));
        // The second caller returns 0 instead of blocking, and this call releases the first one.
        assertEquals(0, writer.addTracks(video(), null));
        first.join(2000);
        assertFalse(first.isAlive());
        assertEquals(1, state(writer.muxer));
        // No permit is left over, so a later handshake cannot pass before both tracks are added.
        assertEquals(0, writer.trackReady.availablePermits());
        writer.muxer.release();

        // both at once: neither may wait forever, and both tracks get in before the start
        for (int round = 0; round < 300; round++) {
            writer.muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The writer is reused between rounds, so both track indices are reset before each new
            // muxer.
            writer.videoTrackIndex = writer.audioTrackIndex = -1;
            // The latch releases both threads together, so their addTracks calls race.
            CountDownLatch go = new CountDownLatch(1);
            Thread videoEncoder = new Thread(() -> { await(go); writer.addTracks(video(), null); });
            Thread audioEncoder = new Thread(() -> { await(go); writer.addTracks(null, audio()); });
            videoEncoder.start();
            audioEncoder.start();
            go.countDown();
            videoEncoder.join(2000);
            audioEncoder.join(2000);
            // The round number in the message shows which attempt hung.
            assertFalse("round " + round, videoEncoder.isAlive() || audioEncoder.isAlive());
            assertTrue(writer.videoTrackIndex >= 0 && writer.audioTrackIndex >= 0);
            assertNotEquals(writer.videoTrackIndex, writer.audioTrackIndex);
            assertEquals(1, state(writer.muxer));
            assertEquals(0, writer.trackReady.availablePermits());
            writer.muxer.release();
        }
    }

    static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void exportToAFileWritesEveryAudioFrameIntoTheMuxer() throws Exception {
        addPacketEncoder();
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.mp4");
        assertTrue(writer.startRecording(out.getPath(), 64, 48));
        assertTrue(exportEnded(20000));

        // The exact set of messages other than progress, whatever order the two encoders posted
        // them in.
        assertEquals("[0/0, 0/5, 1/0, 1/5]", sorted(messages));
        assertNull(writer.muxer);
        // the photo's 3 s are silence: 26.12 ms stereo frames, none lost at the end (Robolectric's encoder draws no video)
        long frames = out.length() / 100;
        assertEquals(0, out.length() % 100);
        assertTrue("frames " + frames, frames >= 3000 / 26.12);
    }

    @Test
    public void anAudioEncoderThatCannotStartFailsTheExportWithoutHangingTheVideo() throws Exception {
        // This encoder throws while it is being configured, so the audio side fails before the
        // muxer can start.
        ShadowMediaCodec.addEncoder(AAC, new CodecConfig(8192, 512, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                throw new IllegalStateException("no AAC encoder");
            }
        }));
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "failed.mp4");
        assertTrue(writer.startRecording(out.getPath(), 64, 48));
        assertTrue(exportEnded(10000));

        assertTrue(messages.toString(), messages.contains("6/0"));
        // The video side must still end without its "1/5" message, which shows that it did not
        // wait for the failed audio track.
        assertFalse(messages.contains("1/5"));
        assertNull(writer.muxer);   // released although it never started
    }

    /** An AAC encoder giving a 100-byte packet per PCM frame. */
    public static void addPacketEncoder() {
        // Consumes the whole input buffer and writes exactly 100 bytes for each non-empty input.
        // Empty inputs produce nothing.
        ShadowMediaCodec.addEncoder(AAC, new CodecConfig(8192, 512, (in, out) -> {
            if (!in.hasRemaining()) return;
            in.position(in.limit());
            for (int i = 0; i < 100; i++) out.put((byte) i);
        }));
    }

    static String sorted(List<String> messages) {
        List<String> copy = new ArrayList<>(messages);
        // Progress messages are dropped because how many arrive depends on the time the export
        // takes.
        copy.removeIf(m -> m.startsWith("2/"));   // progress, about once a second
        java.util.Collections.sort(copy);
        return copy.toString();
    }

    /** A device whose GL driver does not compile the export's shaders. */
    @Implements(GLES20.class)
    public static class ShadowGLES20NoShaders extends ShadowGLES20 {
        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            // Reports a compile status of 0 for every shader, so each shader compile looks failed.
            params[offset] = 0;
        }
    }

    @Test
    @Config(shadows = ShadowGLES20NoShaders.class)
    public void aVideoEncoderWhoseShadersDoNotCompileFailsTheExport() throws Exception {
        addPacketEncoder();
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "noshaders.mp4");
        assertTrue(writer.startRecording(out.getPath(), 64, 48));
        assertTrue(exportEnded(20000));

        assertTrue(messages.toString(), messages.contains("6/0"));
        assertFalse(messages.contains("1/0"));
        assertNull(writer.muxer);
    }
}

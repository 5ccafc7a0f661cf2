package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.common.AppContext;
import app.listener.MediaMuxerWriterTest;
import app.log.Project;
import app.timeline.Timeline;

@RunWith(RobolectricTestRunner.class)
public class PreviewExportTest {
    /**
     * MIME type of AAC audio, used for the audio tracks and their decoder.
     */
    static final String AAC = "audio/mp4a-latm";

    /** The clips as Robolectric's MediaExtractor, MediaMetadataRetriever and MediaCodec serve them. The app hands the extractor a
     *  FileDescriptor, so each file is known by its size. Samples are 1 KB; the audio decoder turns one into 26 ms of
     *  44.1 kHz stereo PCM, the AAC encoder one PCM frame into a 100-byte packet; the video decoder passes through. */
    static void serveMedia(File video, File music) {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "bytes:" + new FileInputStream(fd).getChannel().size();
            } catch (IOException e) {
                return fd.toString();
            }
        });
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 320, 240);
        avc.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        avc.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // 25 KB at 1 KB per sample gives 25 frames: one second at 25 fps.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("bytes:" + video.length()), avc, new byte[25 * 1024]);
        // 38 samples × 26 ms ≈ 0.99 s, the video's sound over its 1 s.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("bytes:" + video.length()), aac(1_000_000L), new byte[38 * 1024]);
        // 383 samples × 26 ms ≈ 10 s of music, the 10,000,000 µs it declares.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("bytes:" + music.length()), aac(10_000_000L), new byte[383 * 1024]);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("bytes:" + video.length()), 0,
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));   // its first frame, for the transition
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // One input fills a 4608-byte buffer: 4608 / 4 bytes per 16-bit stereo frame = 1152
        // frames, and 1152 / 44100 Hz ≈ 26 ms. Input with nothing left, as at end of stream, gives
        // no output.
        ShadowMediaCodec.addDecoder(AAC, new CodecConfig(1024, 4608, (in, out) -> {
            if (!in.hasRemaining()) return;
            // Marks the whole input as consumed.
            in.position(in.limit());
            while (out.hasRemaining()) out.put((byte) 7);
        }));
        MediaMuxerWriterTest.addPacketEncoder();
    }

    static MediaFormat aac(long durationUs) {
        MediaFormat format = MediaFormat.createAudioFormat(AAC, 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    /** Lets time pass on the device clock as on the wall clock, running the main looper the engines post to,
     *  until `done` holds or `ms` have passed. */
    static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // Returns false on timeout instead of failing, so callers assert the result. The looper
        // moves 20 ms for every 20 ms slept, keeping the device clock near wall time.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** Taps the button labelled `label` (buttons with neither id nor string resource, e.g. "-"). */
    static void tapLabel(Activity activity, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so only exact labels are kept.
        // Exactly one must remain.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !label.contentEquals(((TextView) view).getText()));
        assertEquals(1, found.size());
        found.get(0).performClick();
        AppDriver.idle();
    }

    /** Home -> add -> the editor with a photo, a video (imported through the model's own calls), music from the
     *  picker and a caption -> its preview screen. */
    static PreviewProductActivity openPreview() throws Exception {
        FakeMediaStore.install();
        FakeMediaStore.addPhoto("Camera", 1700000000L, 0, 0);
        FakeMediaStore.Item clip = FakeMediaStore.addVideo("Camera", 1700000100L);
        File music = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.m4a");
        Files.write(music.toPath(), new byte[777]);
        serveMedia(clip.file, music);

        Activity home = AppDriver.startAndAgree();
        // Waits for the scan to end with the Camera video found, since addVideo below reads it
        // from there.
        assertTrue(waitFor(() -> !AppContext.selectionState.loading
                && AppContext.selectionState.videosByBucket.containsKey("Camera"), 10000));
        AppDriver.tap(home, R.id.home_add_btn);
        Activity editor = AppDriver.next(home);
        // Added through the importer directly, not through the import screens.
        AppContext.mediaImporter.addImage(AppContext.selectionState.imagesByBucket.get("Camera").get(0));
        AppContext.mediaImporter.addVideo(AppContext.selectionState.videosByBucket.get("Camera").get(0));
        Timeline timeline = AppContext.mediaImporter.timeline;
        assertEquals(2, timeline.videoTrack.getSegmentCount());

        // music: the picker answers with the song
        AppDriver.tapText(editor, R.string.import_music_btn);
        // The picker is never shown. Its intent is answered with the song.
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
        assertEquals(1, timeline.audioTrack.getSegmentCount());

        // a caption: caption list -> new caption -> typed and confirmed
        AppDriver.tapText(editor, R.string.add_caption_btn);
        Activity captions = AppDriver.next(editor);
        AppDriver.tapText(captions, R.string.add_text_btn);
        Activity add = AppDriver.next(captions);
        ((EditText) add.findViewById(R.id.text_description)).setText("Hello");
        AppDriver.tap(add, R.id.add_text_bar_100003);
        assertEquals(1, timeline.overlayTrack.getSegmentCount());

        AppDriver.tapText(editor, R.string.preview_product_btn);
        return AppDriver.next(editor);
    }

    @Test
    public void settingsPlayExportAndFullScreen() throws Exception {
        PreviewProductActivity preview = openPreview();
        Project project = AppContext.mediaImporter;
        TextView played = preview.findViewById(R.id.played_time);
        SeekBar seek = preview.findViewById(R.id.play_ProgressBar);

        // settings: transition 4 of 1.8 s, output 640x480, layout "full" keeping the clips' own layouts ("no": 1)
        AppDriver.tapText(preview, R.string.trans_type_btn);
        AppDriver.tapText(preview, R.string.trans_time_btn);
        // Two taps of "-" bring the length to 1.8 s.
        tapLabel(preview, "-");
        tapLabel(preview, "-");
        assertEquals("1.8S", ((TextView) preview.findViewById(R.id.text_time_set_length)).getText().toString());
        AppDriver.tapText(preview, R.string.OK_btn);
        AppDriver.tapText(preview, R.string.trans_type_btn);
        AppDriver.tap(preview, R.id.text_trans_4);
        assertEquals(1.8, project.timeline.videoTrack.transitionSeconds, 0.001);
        assertEquals(3000 + 1800 + 1000, project.timeline.videoTrack.totalDuration);   // photo, transition, video
        AppDriver.tapText(preview, R.string.output_size_btn);
        AppDriver.tap(preview, R.id.text_output_1);
        assertEquals(640, AppContext.outputWidth);
        assertEquals(480, AppContext.outputHeight);
        AppDriver.tapText(preview, R.string.layout_btn);
        AppDriver.tap(preview, R.id.layout_set_full);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();

        // play: the engine's position reaches the screen (what 3, then 5 about once a second)
        assertTrue(waitFor(() -> 1 == project.changeListener.playState, 3000));
        assertTrue(waitFor(() -> !"00:00:00".equals(played.getText().toString()), 5000));
        assertTrue(seek.getProgress() > 0);

        // export: playback stops (what 4 shows where), the export panel shows progress, an ad is asked for
        MobclickAgent.events.clear();
        AppDriver.tap(preview, R.id.preview_product_bar_100003);
        assertEquals(0, project.changeListener.playState);
        assertNotEquals("00:00:00", played.getText().toString());
        assertEquals(100, seek.getProgress());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ExportProgressArea).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.exporting_phase).getVisibility());
        assertTrue(MobclickAgent.events.contains("f_load_ad"));   // the stand-in answers: no ad
        // The export's output is the last item added to the store. IS_PENDING 1 keeps it out of
        // the gallery until writing ends.
        FakeMediaStore.Item out = FakeMediaStore.items.get(FakeMediaStore.items.size() - 1);
        assertEquals("Movies/VideoPad", out.values.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals(Integer.valueOf(1), out.values.getAsInteger(MediaStore.Video.Media.IS_PENDING));

        TextView videoText = preview.findViewById(R.id.ExportProgressText);
        TextView audioText = preview.findViewById(R.id.ExportProgressText2);
        // An array, since the lambda can only capture effectively final locals. It records whether
        // any poll saw a value from 1% to 99%.
        boolean[] midway = {false};
        assertTrue(waitFor(() -> {
            midway[0] |= videoText.getText().toString().matches(".*:[1-9][0-9]?%");
            return preview.videoDone && preview.audioDone;
        }, 40000));
        assertTrue(midway[0]);
        // every frame of the timeline went through the encoder's drawing (Robolectric has no GPU to show it)
        assertEquals(5800.0, project.timeline.videoTrack.playPosition, 0);
        assertEquals(preview.getString(R.string.video_text) + ":100%", videoText.getText().toString());
        assertEquals(preview.getString(R.string.audio_text) + ":100%", audioText.getText().toString());
        // done: the video is in the gallery, the panel shows the (empty) ad slot and "remove ads"
        assertEquals(Integer.valueOf(0), out.values.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.exported_phase).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.remove_ad_btn).getVisibility());
        assertEquals(0, ((ViewGroup) preview.findViewById(R.id.fl_adplaceholder)).getChildCount());
        AppDriver.tapText(preview, R.string.i_know_btn);

        // the settings survive reopening the project
        Project reopened = new Project();
        // Read from the database into a fresh Project, not the one held in memory.
        assertTrue(reopened.open(project.projectId, preview));
        assertEquals(3, reopened.transType);
        assertEquals(1.8, reopened.fontRatio, 0.001);
        assertEquals(1.8, reopened.timeline.videoTrack.transitionSeconds, 0.001);
        assertEquals(0, reopened.outputSize);
        assertEquals(1, reopened.layoutType);

        // full screen plays too, and goes back to the preview
        AppDriver.tapText(preview, R.string.full_screen_btn);
        Activity full = AppDriver.next(preview);
        TextView fullPlayed = full.findViewById(R.id.played_time);
        assertTrue(waitFor(() -> !"00:00:00".equals(fullPlayed.getText().toString()), 8000));
        AppDriver.tapText(full, R.string.back_btn);
        assertTrue(full.isFinishing());
        // Back from full screen starts the preview again, rather than only finishing.
        assertEquals(PreviewProductActivity.class.getName(),
                shadowOf(full).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullScreenShowsItsControlsWhenTheDeviceAlreadyLiesItsWay() throws Exception {
        PreviewProductActivity preview = openPreview();
        // output 480x640: full screen wants the device upright, as it already is, so nothing turns and rebuilds it
        AppDriver.tapText(preview, R.string.output_size_btn);
        AppDriver.tap(preview, R.id.text_output_2);
        assertTrue(AppContext.outputWidth < AppContext.outputHeight);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, preview.getResources().getConfiguration().orientation);
        AppDriver.tapText(preview, R.string.full_screen_btn);
        // Built from the intent the preview started, as the system would build it.
        Activity full = Robolectric.buildActivity(PreviewProductFullActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        TextView fullPlayed = full.findViewById(R.id.played_time);
        assertNotNull(fullPlayed);
        assertTrue(waitFor(() -> !"00:00:00".equals(fullPlayed.getText().toString()), 8000));
    }

    @Test
    public void previewScreensBroughtBackWithoutTheirProjectDoNotCrash() throws Exception {
        // the process died while a preview showed: the system builds the screen again, with none of the app's state
        if (AppContext.playbackController != null) AppContext.playbackController.stopAndWait();
        AppContext.playbackController = null;
        AppContext.mediaImporter = null;
        AppContext.handler = null;

        ActivityController<PreviewProductActivity> preview = Robolectric.buildActivity(PreviewProductActivity.class);
        preview.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   // its manifest entry
        preview.setup();
        AppDriver.idle();
        preview.pause().stop().destroy();

        ActivityController<PreviewProductFullActivity> full = Robolectric.buildActivity(PreviewProductFullActivity.class);
        // Requests the orientation the full screen asks for from the output size.
        full.get().setRequestedOrientation(AppContext.outputWidth < AppContext.outputHeight
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);   // as it turned
        full.setup();
        AppDriver.idle();
        assertNotNull(full.get().findViewById(R.id.play_button));
        full.pause().stop().destroy();
    }
}

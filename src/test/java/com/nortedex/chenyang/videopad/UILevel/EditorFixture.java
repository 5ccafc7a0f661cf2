package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.common.AppContext;

/**
 * The editor on a project made the way the app makes it: the device holds media, the app starts, Home opens a new
 * project and the scanned items are added through the open Project, then the editor is shown again.
 *
 * Robolectric's MediaExtractor knows a file only by the key its data source maps to; the app opens every file
 * through a fresh descriptor, so descriptors are keyed by the size of the file they read ("size:N"), and each test
 * file gets its own size.
 */
public class EditorFixture {
    public static final long VIDEO_MS = 10000;   // the length the extractor reports for the device videos
    public static final long MUSIC_MS = 60000;   // and for a music file

    public static void installMediaShadows() {
        // The app opens every file through a fresh descriptor. This maps each one to "size:N" so
        // that it resolves to the key from key(file). On IOException the descriptor's own string
        // is used, and the file is then not found under any size key.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "size:" + new FileInputStream(fd).getChannel().size();
            } catch (IOException e) {
                return fd.toString();
            }
        });
    }

    /**
     * This must produce exactly the string the transform builds, or the registered tracks and
     * frames are never found.
     */
    public static DataSource key(File file) {
        return DataSource.toDataSource("size:" + file.length());
    }

    /** The device videos: an H.264 track and an AAC track, each VIDEO_MS long, and a frame at every whole second. */
    public static void registerVideo(File file) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        // KEY_DURATION is in microseconds: 10000 ms gives 10,000,000.
        video.setLong(MediaFormat.KEY_DURATION, VIDEO_MS * 1000);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        ShadowMediaExtractor.addTrack(key(file), video, new byte[16]);
        ShadowMediaExtractor.addTrack(key(file), audioFormat(VIDEO_MS), new byte[16]);
        // Frames are stored at every whole second from 0 to 10 inclusive (11 frames), keyed in
        // microseconds.
        for (long s = 0; s <= VIDEO_MS / 1000; s++) {
            ShadowMediaMetadataRetriever.addFrame(key(file), s * 1000000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        }
    }

    /** An audio file of the given length (a WAV of silence whose size is unique by `tag`), known to the extractor. */
    public static File makeAudio(String name, int tag, long ms) throws IOException {
        File file = new File(AppContext.context.getCacheDir(), name);
        writeAudio(file, tag, ms);
        return file;
    }

    public static void writeAudio(File file, int tag, long ms) throws IOException {
        // The data size gives each tag a distinct file size and so a distinct extractor key. For
        // example, tag 1 gives 4004 data bytes and a 4048-byte file with the 44-byte header. Steps
        // of 4 keep the data a whole number of 4-byte stereo frames.
        int dataBytes = 4000 + tag * 4;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncating first means rewriting a file with a smaller tag leaves no old trailing
            // bytes that would change its size.
            out.setLength(0);
            out.writeBytes("RIFF");
            // WAV fields are little-endian, but RandomAccessFile writes big-endian, hence
            // reverseBytes. The RIFF size is the file length minus its first 8 bytes.
            out.writeInt(Integer.reverseBytes(36 + dataBytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // PCM (format 1), 2 channels, 44100 Hz, byte rate 44100 * 4 = 176400, block align 4,
            // 16 bits per sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeInt(Integer.reverseBytes(44100));
            out.writeInt(Integer.reverseBytes(44100 * 4));
            out.writeShort(Short.reverseBytes((short) 4));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataBytes));
            out.write(new byte[dataBytes]);
        }
        // Registration must come after writing, because the key is read from the file's final
        // length.
        ShadowMediaExtractor.addTrack(key(file), audioFormat(ms), new byte[16]);
    }

    static MediaFormat audioFormat(long ms) {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // The reported duration comes from `ms`, not from the bytes written. The file itself holds
        // only a fraction of a second of silence.
        audio.setLong(MediaFormat.KEY_DURATION, ms * 1000);
        return audio;
    }

    /** Starts the app on a device holding `items`, opens a new project from Home and adds the items to it as the
     *  import screens do (oldest first); returns the editor, shown again. */
    public static AddProjectActivity openEditorWith(FakeMediaStore.Item... items) throws Exception {
        AppContext.selectionState = null;   // a new start of the app scans the device again
        Activity home = AppDriver.startAndAgree();
        // Waits up to 10 s for the scan. On timeout the loop just ends, and an unlisted item then
        // fails in find().
        long end = System.currentTimeMillis() + 10000;
        while ((AppContext.selectionState.totalCount < 0 || AppContext.selectionState.scanning) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        AppDriver.tap(home, R.id.home_add_btn);
        AddProjectActivity editor = AppDriver.next(home);
        // Items are added in the order given, so that order becomes the clip order.
        for (FakeMediaStore.Item item : items) {
            MediaLibrary.MediaItem media = find(item);
            if (item.video) AppContext.mediaImporter.addVideo(media);
            else AppContext.mediaImporter.addImage(media);
        }
        // Resuming makes the editor show the clips added behind its back.
        AppDriver.resume(editor);
        return editor;
    }

    /**
     * This looks only at the scanned lists of the item's own kind and matches on mediaId.
     */
    static MediaLibrary.MediaItem find(FakeMediaStore.Item item) {
        List<MediaLibrary.MediaItem> all = new ArrayList<>();
        for (List<MediaLibrary.MediaItem> list : AppContext.selectionState.videosByBucket.values()) if (item.video) all.addAll(list);
        for (List<MediaLibrary.MediaItem> list : AppContext.selectionState.imagesByBucket.values()) if (!item.video) all.addAll(list);
        for (MediaLibrary.MediaItem media : all) if (media.mediaId == item.id) return media;
        throw new AssertionError("the scan did not list " + item.file);
    }

    /** The first view under `root` whose tag is `tag`. */
    public static View withTag(View root, Object tag) {
        // Pre-order, depth first; `tag` must not be null.
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withTag(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view of `activity` tagged `tag` with the given id (e.g. a clip's thumbnail in the grid). */
    public static void tapTagged(Activity activity, int id, Object tag) {
        // All matching views are gathered in tree order, and the first one is clicked.
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, tag, found);
        assertTrue("no view tagged " + tag, found.size() > 0);
        found.get(0).performClick();
        AppDriver.idle();
    }

    static void collect(View root, int id, Object tag, List<View> found) {
        if (root.getId() == id && tag.equals(root.getTag())) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), id, tag, found);
        }
    }

    /** Goes back from the editor to Home and opens the project again from the project list. */
    public static AddProjectActivity reopen(AddProjectActivity editor) throws Exception {
        // The id is read before leaving, so the reopened project can be checked against it.
        String projectId = AppContext.mediaImporter.projectId;
        Activity home = AppDriver.pressBack(editor);
        AppDriver.tap(home, R.id.home_view_btn);
        Activity list = AppDriver.next(home);
        // the list loads on a worker thread and posts its rows back
        View item = withTag(list.getWindow().getDecorView(), projectId);
        // Polls for up to 10 s, running the looper each round so posted rows get attached.
        for (long end = System.currentTimeMillis() + 10000; item == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            AppDriver.idle();
            item = withTag(list.getWindow().getDecorView(), projectId);
        }
        assertTrue("the project list does not show " + projectId, item != null);
        item.performClick();
        AppDriver.idle();
        AddProjectActivity again = AppDriver.next(list);
        assertEquals(projectId, AppContext.mediaImporter.projectId);
        return again;
    }

    /** One column of the project's segment_info rows of a track, by segment id ("" when there is no row). */
    public static String row(int trackId, int segmentId, String column) {
        try (Cursor c = AppContext.dbHelper.getReadableDatabase().rawQuery("SELECT " + column
                + " FROM segment_info WHERE project_id=? AND track_id=? AND segment_id=?", new String[]{
                AppContext.mediaImporter.projectId, String.valueOf(trackId), String.valueOf(segmentId)})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /** How many segment_info rows the open project has on a track. */
    public static int rowCount(int trackId) {
        try (Cursor c = AppContext.dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM segment_info"
                + " WHERE project_id=? AND track_id=?", new String[]{AppContext.mediaImporter.projectId, String.valueOf(trackId)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** The device turns: `screen` is destroyed and built again; its `timer` must be cancelled. Leaves the rebuilt one. */
    public static void turnAndCheckTimerStops(Activity screen, Timer timer) {
        // recreate() destroys this instance and starts a new one. The checks apply to the old
        // instance.
        screen.recreate();
        AppDriver.idle();
        assertTrue(screen.isDestroyed());
        try {
            // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer.
            // The AssertionError from fail() is not caught below.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the destroyed screen's timer still ticks");
        } catch (IllegalStateException cancelled) {
            // the timer was cancelled
        }
        // Leaves the rebuilt screen. This requires a resumed activity to exist.
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next().onBackPressed();
    }
}

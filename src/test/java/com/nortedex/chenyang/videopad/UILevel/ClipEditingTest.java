/*
 * Robolectric UI tests that edit clips of a project made from two videos and a photo. Each test
 * acts through the screens and then checks two things: the timeline held by
 * AppContext.mediaImporter and the project's segment_info rows. setUp fills the fake media store
 * before each test, and openProject goes through Home to the editor. The helpers clip, prepared
 * and confirm read a segment by index, fire the player's prepared callback, and press the positive
 * button of the latest dialog. The timeline is static state, so it is read again after each screen
 * change or reopen.
 */
package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.GridView;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Timer;

import app.common.AppContext;
import app.timeline.Segment;
import app.timeline.Timeline;

/** Clip editing from the editor, on a project with two videos and a photo (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class ClipEditingTest {
    /**
     * Rebuilt by setUp before every test, so no test sees another's items.
     */
    FakeMediaStore.Item video1, video2, photo;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore.install();
        video1 = FakeMediaStore.addVideo("Camera", 1000);
        video2 = FakeMediaStore.addVideo("Camera", 2000);
        photo = FakeMediaStore.addPhoto("Camera", 3000, 0, 0);
        EditorFixture.installMediaShadows();
        // The extractor shadows key files by their size, so this one registration also covers
        // video2, whose bytes and size match.
        EditorFixture.registerVideo(video1.file);   // both videos hold the same bytes
    }

    /**
     * The count of three fixes the order the tests rely on: index 0 is video1, 1 is video2 and 2
     * is the photo.
     */
    AddProjectActivity openProject() throws Exception {
        AddProjectActivity editor = EditorFixture.openEditorWith(video1, video2, photo);
        assertEquals(3, ((GridView) editor.findViewById(R.id.clip_grid)).getAdapter().getCount());
        return editor;
    }

    /**
     * Reads the importer's current timeline on each call, so a call after a reopen sees the
     * reloaded segments rather than stale ones.
     */
    static Segment clip(int index) {
        return AppContext.mediaImporter.timeline.videoTrack.getSegmentAt(index);
    }

    // the player has the clip ready, as VideoView reports it
    static void prepared(CutVideoActivity cut) {
        // The duration is set before the callback fires, so the screen reads VIDEO_MS (10000 ms)
        // once it is prepared.
        ShadowVideoView player = shadowOf(cut.videoView);
        player.setDuration((int) EditorFixture.VIDEO_MS);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        AppDriver.idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    @Test
    public void cutVideoTrimsToWholeSecondsMutesAndDeletes() throws Exception {
        AddProjectActivity editor = openProject();
        Segment first = clip(0);
        // avId links a video segment to its own sound segment, which lives on the clip sound
        // track.
        int firstId = first.segmentId, soundId = first.avId;
        assertEquals(EditorFixture.VIDEO_MS, first.getLength());

        EditorFixture.tapTagged(editor, R.id.list_note_item_thumnail, firstId);
        CutVideoActivity cut = AppDriver.next(editor);
        prepared(cut);
        // The start is rounded down to whole seconds: 2400 becomes 2000.
        cut.videoView.seekTo(2400);
        AppDriver.tap(cut, R.id.selectStartTime);
        assertEquals(2000, cut.startTime);
        // an end that rounds down onto the start is refused
        cut.videoView.seekTo(2700);
        AppDriver.tap(cut, R.id.selectEndTime);
        assertEquals(cut.getString(R.string.interval_too_short_text), ShadowToast.getTextOfLatestToast());
        assertEquals(first.endDecodeTime, cut.endTime);
        // 6800 rounds down to 6000, giving a 4000 ms clip.
        cut.videoView.seekTo(6800);
        AppDriver.tap(cut, R.id.selectEndTime);
        assertEquals(6000, cut.endTime);
        // the clip's own sound comes muted: the box turns it on, then off again, and back on
        CheckBox mute = cut.findViewById(R.id.remove_audio_button);
        // A checked box means muted. The three taps go 1→0→1→0, so the sound ends unmuted, which
        // the check after the reopen confirms. Track 1 holds the clip sound rows.
        assertTrue(mute.isChecked());
        AppDriver.tap(cut, R.id.remove_audio_button);
        assertEquals("0", EditorFixture.row(1, soundId, "is_mute"));
        AppDriver.tap(cut, R.id.remove_audio_button);
        assertEquals("1", EditorFixture.row(1, soundId, "is_mute"));
        AppDriver.tap(cut, R.id.remove_audio_button);

        editor = (AddProjectActivity) AppDriver.pressBack(cut);
        File projectDir = new File(AppContext.projectsDir, AppContext.mediaImporter.projectId);
        File left = new File(projectDir, "0_" + firstId + "_left.jpg"), right = new File(projectDir, "0_" + firstId + "_right.jpg");
        // The left and right edge frames are written off the main thread, so the test polls every
        // 20 ms for up to 5 s instead of checking once.
        for (long end = System.currentTimeMillis() + 5000; !(left.exists() && right.exists()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue("the edge frames are saved", left.exists() && right.exists());

        // Reopening loads the project from storage, so the trims below prove they were saved, not
        // just held in memory.
        editor = EditorFixture.reopen(editor);
        Timeline timeline = AppContext.mediaImporter.timeline;
        first = clip(0);
        assertEquals(2000, first.startDecodeTime);
        assertEquals(6000, first.endDecodeTime);
        assertEquals(4000, first.getLength());
        assertEquals(0, timeline.clipSoundTrack.findSegmentById(soundId).muteState);
        // The sound segment follows the video trim and also starts at 2000.
        assertEquals(2000, timeline.clipSoundTrack.findSegmentById(soundId).startDecodeTime);

        // delete the second video: the screen moves to the first one
        int secondId = clip(1).segmentId, secondSoundId = clip(1).avId;
        EditorFixture.tapTagged(editor, R.id.list_note_item_thumnail, secondId);
        cut = AppDriver.next(editor);
        prepared(cut);
        AppDriver.tap(cut, R.id.right_button);
        confirm();
        // After the delete, the screen switches to the remaining video and takes over its segment
        // id.
        assertEquals(firstId, cut.segmentId);
        editor = (AddProjectActivity) AppDriver.pressBack(cut);
        assertNull(timeline.videoTrack.findSegmentById(secondId));
        assertNull(timeline.clipSoundTrack.findSegmentById(secondSoundId));
        // row gives "" once no row matches. Track 0 holds the video segments and track 1 their
        // sound.
        assertEquals("", EditorFixture.row(0, secondId, "segment_id"));
        assertEquals("", EditorFixture.row(1, secondSoundId, "segment_id"));
        assertEquals(2, ((GridView) editor.findViewById(R.id.clip_grid)).getAdapter().getCount());
    }

    @Test
    public void previewVideoDeleteIsCarriedOutByTheEditor() throws Exception {
        AddProjectActivity editor = openProject();
        Segment second = clip(1);
        EditorFixture.tapTagged(editor, R.id.list_note_play_btn, second.segmentId);
        PreviewVideoActivity preview = AppDriver.next(editor);
        AppDriver.tap(preview, R.id.right_button);
        confirm();
        // The preview screen does not delete anything itself. It hands back "Del" in its result,
        // and the editor removes the clip after the screen closes.
        assertEquals("Del", shadowOf(preview).getResultIntent().getStringExtra("operation"));
        AppDriver.back(preview);

        Timeline timeline = AppContext.mediaImporter.timeline;
        assertNull(timeline.videoTrack.findSegmentById(second.segmentId));
        assertNull(timeline.clipSoundTrack.findSegmentById(second.avId));
        assertEquals("", EditorFixture.row(0, second.segmentId, "segment_id"));
        assertEquals("", EditorFixture.row(1, second.avId, "segment_id"));
        assertEquals(2, ((GridView) editor.findViewById(R.id.clip_grid)).getAdapter().getCount());
    }

    @Test
    public void previewPhotoRotationAndDurationAreSaved() throws Exception {
        AddProjectActivity editor = openProject();
        Segment image = clip(2);
        long length = image.getLength();
        EditorFixture.tapTagged(editor, R.id.list_note_item_thumnail, image.segmentId);
        PreviewPhotoActivity preview = AppDriver.next(editor);
        // Each tap on this button lengthens the photo by 1000 ms.
        AppDriver.tap(preview, R.id.preview_photo_activity_100009);   // +1 s
        AppDriver.tapText(preview, R.string.rotate_btn);
        editor = (AddProjectActivity) AppDriver.pressBack(preview);
        // Three clips have two transitions between them. The total is the sum of the clip lengths,
        // which includes the photo's extra 1000 ms, plus two spacings converted from seconds to
        // milliseconds.
        assertEquals(clip(0).getLength() + clip(1).getLength() + length + 1000
                + 2 * (long) (AppContext.mediaImporter.timeline.videoTrack.transitionSeconds * 1000),
                AppContext.mediaImporter.timeline.videoTrack.totalDuration);

        EditorFixture.reopen(editor);
        image = clip(2);
        // One tap of rotate turns the photo by 90 degrees.
        assertEquals(90, image.imageRotate);
        assertEquals(length + 1000, image.getLength());
    }

    @Test
    public void layoutSettingSavesFitOrFill() throws Exception {
        AddProjectActivity editor = openProject();
        Segment first = clip(0);
        EditorFixture.tapTagged(editor, R.id.list_note_item_thumnail, first.segmentId);
        CutVideoActivity cut = AppDriver.next(editor);
        AppDriver.tapText(cut, R.string.layout_btn);
        LayoutSettingActivity layout = AppDriver.next(cut);
        // Each tap writes the choice at once: "full" stores 3 and "adp" stores 2.
        AppDriver.tap(layout, R.id.layout_set_full);
        assertEquals("3", EditorFixture.row(0, first.segmentId, "dis_type"));
        AppDriver.tap(layout, R.id.layout_set_adp);
        assertEquals("2", EditorFixture.row(0, first.segmentId, "dis_type"));
        AppDriver.pressBack(layout);
        AppDriver.pressBack(cut);
        // The editor's in-memory Segment carries the last choice too.
        assertEquals(2, first.displayType);
    }

    @Test
    public void turningCutVideoStopsTheTimerOfTheScreenItLeaves() throws Exception {
        AddProjectActivity editor = openProject();
        EditorFixture.tapTagged(editor, R.id.list_note_item_thumnail, clip(0).segmentId);
        CutVideoActivity cut = AppDriver.next(editor);
        prepared(cut);
        // The reference is kept now, because recreating the screen builds a new instance with its
        // own timer.
        Timer ticks = cut.timer;

        // the device turns: the screen is destroyed and built again, its timer must stop
        EditorFixture.turnAndCheckTimerStops(cut, ticks);
    }

    @Test
    public void removingAClipThatIsNotLastMovesTheLaterClipsUp() throws Exception {
        openProject();
        Timeline timeline = AppContext.mediaImporter.timeline;
        // The gap between clips in milliseconds. For example, 1.5 s gives 1500.
        long spacing = (long) (timeline.videoTrack.transitionSeconds * 1000);
        Segment first = clip(0);
        // The clip is removed on the track directly, with no screen involved.
        timeline.videoTrack.removeSegmentById(first.segmentId);
        assertEquals(0, clip(0).startTime);
        // The former second clip now starts at 0, and the photo follows after it plus one gap.
        // With a 10000 ms clip and a 1 s gap, the photo starts at 11000.
        assertEquals(clip(0).getLength() + spacing, clip(1).startTime);
        assertEquals(clip(1).endTime, timeline.videoTrack.totalDuration);
    }

    @Test
    public void deletingTheOnlyClipLeavesAnEmptyTimelineThatTheNextClipStartsAtZero() throws Exception {
        // A project holding only the photo, so deleting it empties the timeline.
        AddProjectActivity editor = EditorFixture.openEditorWith(photo);
        EditorFixture.tapTagged(editor, R.id.list_note_item_thumnail, clip(0).segmentId);
        PreviewPhotoActivity preview = AppDriver.next(editor);
        AppDriver.tap(preview, R.id.right_button);
        confirm();
        AppDriver.back(preview);
        Timeline timeline = AppContext.mediaImporter.timeline;
        assertEquals(0, timeline.videoTrack.getSegmentCount());
        assertEquals(0, timeline.videoTrack.totalDuration);
        // Both the video and audio totals go back to 0 when the last clip goes.
        assertEquals(0, timeline.audioTrack.totalDuration);

        // The photo is added again through the importer, using the entry from the device scan.
        AppContext.mediaImporter.addImage(EditorFixture.find(photo));
        // The new clip starts at 0 with no leading gap, so the total equals its own length.
        assertEquals(0, clip(0).startTime);
        assertEquals(clip(0).getLength(), timeline.videoTrack.totalDuration);
    }
}

/*
 * Exercises the editor's music and voice-over features under Robolectric. Music picked through a
 * content chooser is appended as clips on the music track; the cut screen trims, mutes or deletes
 * a clip; the voice screen records takes onto the voice track at the current timeline position.
 * setUp seeds one fake video and installs EditorFixture's media shadows, and each test opens the
 * editor with that video. Checks read both the in-memory tracks and rows fetched with
 * EditorFixture.row by segment type (5 music, 4 voice), segment id and column, and often the list
 * rows or a reopened project. Two tests cover a recorder whose stop throws and a voice screen
 * rebuilt with no project open.
 */
package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Timer;

import app.common.AppContext;
import app.timeline.AudioClip;
import app.timeline.MusicTrack;
import app.timeline.Segment;

/** Music and voice-over from the editor (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class MusicVoiceTest {
    /**
     * The seeded video; setUp makes a new one for each test.
     */
    FakeMediaStore.Item video;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore.install();
        video = FakeMediaStore.addVideo("Camera", 1000);
        EditorFixture.installMediaShadows();
        EditorFixture.registerVideo(video.file);
    }

    // the user picks an audio file in the picker the editor opens
    static void importMusic(AddProjectActivity editor, File song) {
        AppDriver.tapText(editor, R.string.import_music_btn);
        // AppDriver.answer feeds the result, here the song's file URI, to the intent the editor
        // started, and returns that intent so its action and type can be checked.
        Intent pick = AppDriver.answer(editor, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
    }

    static MusicTrack music() {
        return AppContext.mediaImporter.timeline.audioTrack;
    }

    /**
     * Reads the child at the index in the music list as text, so the rows must already be built.
     */
    static String listRow(AddProjectActivity editor, int index) {
        return ((TextView) ((ViewGroup) editor.findViewById(R.id.list_music)).getChildAt(index)).getText().toString();
    }

    // the list's voice row opens the voice-over screen
    static AddVoiceActivity openVoice(AddProjectActivity editor) throws Exception {
        // The voice-over row carries the tag -1, while music rows carry their segment id, which
        // openCutAudio uses.
        EditorFixture.withTag(editor.findViewById(R.id.list_music), -1).performClick();
        AppDriver.idle();
        return AppDriver.next(editor);
    }

    static CutAudioActivity openCutAudio(AddProjectActivity editor, int segmentId) throws Exception {
        EditorFixture.withTag(editor.findViewById(R.id.list_music), segmentId).performClick();
        AppDriver.idle();
        CutAudioActivity cut = AppDriver.next(editor);
        ShadowVideoView player = shadowOf(cut.videoView);
        // The shadow VideoView plays nothing, so the duration is set to MUSIC_MS and the prepared
        // callback is fired by hand. After that the cut screen's end time is the full 60000.
        player.setDuration((int) EditorFixture.MUSIC_MS);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        AppDriver.idle();
        return cut;
    }

    @Test
    public void importedMusicShowsInTheListAndASecondPacksAfterTheFirst() throws Exception {
        AddProjectActivity editor = EditorFixture.openEditorWith(video);
        importMusic(editor, EditorFixture.makeAudio("song1.wav", 1, EditorFixture.MUSIC_MS));
        importMusic(editor, EditorFixture.makeAudio("song2.wav", 2, 30000));

        assertEquals(2, music().getSegmentCount());
        Segment first = music().getSegmentAt(0), second = music().getSegmentAt(1);
        // Type 5 is the music clips' segment type, also the first argument given to row.
        assertEquals(5, first.type);
        assertEquals("0", EditorFixture.row(5, first.segmentId, "segment_start_time"));
        assertEquals("60000", EditorFixture.row(5, first.segmentId, "segment_length"));
        // The second clip starts where the first ends: 0 + 60000.
        assertEquals("60000", EditorFixture.row(5, second.segmentId, "segment_start_time"));
        assertEquals("30000", EditorFixture.row(5, second.segmentId, "segment_length"));
        // row 0 is "record a voice-over"; then the music clips with their place on the timeline
        assertEquals(3, ((ViewGroup) editor.findViewById(R.id.list_music)).getChildCount());
        // Each row ends with start--end in mm:ss, here 0 to 60 s and 60 to 90 s.
        assertTrue(listRow(editor, 1), listRow(editor, 1).endsWith("00:00--01:00"));
        assertTrue(listRow(editor, 2), listRow(editor, 2).endsWith("01:00--01:30"));

        // and the project opens again with them
        EditorFixture.reopen(editor);
        assertEquals(2, music().getSegmentCount());
        assertEquals(60000, music().getSegmentAt(1).startTime);
    }

    @Test
    public void cutAudioTrimAndMuteAreSavedAndTheNextClipMovesUp() throws Exception {
        AddProjectActivity editor = EditorFixture.openEditorWith(video);
        importMusic(editor, EditorFixture.makeAudio("song1.wav", 1, EditorFixture.MUSIC_MS));
        importMusic(editor, EditorFixture.makeAudio("song2.wav", 2, 30000));
        AudioClip first = (AudioClip) music().getSegmentAt(0);
        Segment second = music().getSegmentAt(1);

        CutAudioActivity cut = openCutAudio(editor, first.segmentId);
        cut.videoView.seekTo(5000);
        AppDriver.tap(cut, R.id.selectStartTime);
        // The start takes the player's current position.
        assertEquals(5000, cut.selectStartTime);
        // the selection must be over 10 s
        cut.videoView.seekTo(15000);
        AppDriver.tap(cut, R.id.selectEndTime);
        assertEquals(cut.getString(R.string.interval_too_short_text) + cut.getString(R.string.time_unit_10_second_text),
                ShadowToast.getTextOfLatestToast());
        assertEquals(60000, cut.selectEndTime);
        // 35000 - 5000 = 30000 is long enough and is accepted.
        cut.videoView.seekTo(35000);
        AppDriver.tap(cut, R.id.selectEndTime);
        assertEquals(35000, cut.selectEndTime);
        // Mute reaches the row at once, before the screen is left.
        AppDriver.tap(cut, R.id.remove_audio_button);
        assertEquals("1", EditorFixture.row(5, first.segmentId, "is_mute"));
        editor = (AddProjectActivity) AppDriver.pressBack(cut);

        // The trim is saved on back and the first clip's length becomes 30000, so the second clip
        // moves from 60000 to 30000.
        assertEquals("5000", EditorFixture.row(5, first.segmentId, "start_decode_time"));
        assertEquals("35000", EditorFixture.row(5, first.segmentId, "end_decode_time"));
        assertEquals("30000", EditorFixture.row(5, second.segmentId, "segment_start_time"));
        // 00:30--01:00: a start of 30000 plus the second clip's 30000.
        assertTrue(listRow(editor, 2), listRow(editor, 2).endsWith("00:30--01:00"));

        EditorFixture.reopen(editor);
        first = (AudioClip) music().getSegmentAt(0);
        assertEquals(30000, first.getLength());
        assertEquals(1, first.muteState);
        assertEquals(30000, music().getSegmentAt(1).startTime);
    }

    @Test
    public void cutAudioDeleteRemovesTheClip() throws Exception {
        AddProjectActivity editor = EditorFixture.openEditorWith(video);
        importMusic(editor, EditorFixture.makeAudio("song1.wav", 1, EditorFixture.MUSIC_MS));
        importMusic(editor, EditorFixture.makeAudio("song2.wav", 2, 30000));
        int firstId = music().getSegmentAt(0).segmentId, secondId = music().getSegmentAt(1).segmentId;

        CutAudioActivity cut = openCutAudio(editor, firstId);
        // On this screen right_button deletes the clip, after a confirmation dialog.
        AppDriver.tap(cut, R.id.right_button);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        editor = (AddProjectActivity) AppDriver.back(cut);

        assertNull(music().findSegmentById(firstId));
        // row gives an empty string once the row is gone.
        assertEquals("", EditorFixture.row(5, firstId, "segment_id"));
        // With the first clip gone, the second starts at 0, and the list holds the voice row plus
        // one clip.
        assertEquals("0", EditorFixture.row(5, secondId, "segment_start_time"));
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.list_music)).getChildCount());
        assertTrue(listRow(editor, 1), listRow(editor, 1).endsWith("00:00--00:30"));
    }

    @Test
    public void aVoiceTakeBecomesAClipAtTheTimelinePosition() throws Exception {
        AddProjectActivity editor = EditorFixture.openEditorWith(video);
        AddVoiceActivity voice = openVoice(editor);
        // The position is read before recording, and the take is placed there.
        long position = AppContext.mediaImporter.changeListener.getPosition();

        // The same button starts and stops a take; the checks show state 1 while recording and 0
        // after.
        AppDriver.tap(voice, R.id.add_voice_activity_100011);
        assertEquals(1, voice.recorder.state);
        // what the microphone recorded: Robolectric's recorder writes nothing, so the take's file is made here
        File take = new File(shadowOf(voice.recorder.recorder).getOutputPath());
        // 4000 ms of audio, which becomes the segment_length.
        EditorFixture.writeAudio(take, 3, 4000);
        AppDriver.tap(voice, R.id.add_voice_activity_100011);

        AudioClip clip = (AudioClip) AppContext.mediaImporter.timeline.voiceTrack.getSegmentAt(0);
        // Type 4 is the voice clip's segment type.
        assertEquals(4, clip.type);
        assertEquals(position, clip.startTime);
        assertEquals("4", EditorFixture.row(4, clip.segmentId, "segment_type"));
        assertEquals(String.valueOf(position), EditorFixture.row(4, clip.segmentId, "segment_start_time"));
        assertEquals("4000", EditorFixture.row(4, clip.segmentId, "segment_length"));
        assertEquals(Uri.fromFile(take).toString(), EditorFixture.row(4, clip.segmentId, "image_uri"));
        // it belongs to the clip playing at that time
        assertEquals(String.valueOf(AppContext.mediaImporter.timeline.videoTrack.getSegmentAt(0).segmentId),
                EditorFixture.row(4, clip.segmentId, "av_id"));
        ViewGroup takes = voice.findViewById(R.id.list_audio);
        assertEquals(1, takes.getChildCount());

        // its row deletes it, with its file
        takes.getChildAt(0).findViewById(R.id.audio_list_item_del_button).performClick();
        AppDriver.idle();
        assertEquals(0, AppContext.mediaImporter.timeline.voiceTrack.getSegmentCount());
        assertEquals("", EditorFixture.row(4, clip.segmentId, "segment_id"));
        assertFalse(take.exists());
        assertEquals(0, takes.getChildCount());
    }

    /** A device's recorder: stopped before any audio reached it, its stop throws. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderStoppedAtOnce extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Every stop throws, so each take here ends on the failure path.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = ShadowRecorderStoppedAtOnce.class)
    public void aTakeStoppedAtOnceIsDroppedAndTheNextTapRecordsAgain() throws Exception {
        AddProjectActivity editor = EditorFixture.openEditorWith(video);
        AddVoiceActivity voice = openVoice(editor);

        AppDriver.tap(voice, R.id.add_voice_activity_100011);
        // Kept so the test can show that the failed take's recorder is released and the next take
        // gets a new one.
        MediaRecorder first = voice.recorder.recorder;
        AppDriver.tap(voice, R.id.add_voice_activity_100011);
        // After the failing stop the state is back to 0, and nothing is added to the voice track.
        assertEquals(0, voice.recorder.state);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertEquals(0, AppContext.mediaImporter.timeline.voiceTrack.getSegmentCount());

        AppDriver.tap(voice, R.id.add_voice_activity_100011);
        assertEquals(1, voice.recorder.state);
        assertNotSame(first, voice.recorder.recorder);
    }

    @Test
    public void turningCutAudioStopsTheTimerOfTheScreenItLeaves() throws Exception {
        AddProjectActivity editor = EditorFixture.openEditorWith(video);
        importMusic(editor, EditorFixture.makeAudio("song1.wav", 1, EditorFixture.MUSIC_MS));
        CutAudioActivity cut = openCutAudio(editor, music().getSegmentAt(0).segmentId);
        // Taken before the turn, because the rebuilt screen has a timer of its own.
        Timer ticks = cut.timer;

        // the device turns: the screen is destroyed and built again, its timer must stop
        EditorFixture.turnAndCheckTimerStops(cut, ticks);
    }

    @Test
    public void aVoiceTakeStillRecordingWhenTheUserLeavesIsKept() throws Exception {
        AddProjectActivity editor = EditorFixture.openEditorWith(video);
        AddVoiceActivity voice = openVoice(editor);
        AppDriver.tap(voice, R.id.add_voice_activity_100011);
        File take = new File(shadowOf(voice.recorder.recorder).getOutputPath());
        EditorFixture.writeAudio(take, 3, 4000);

        // back while recording: the take ends and is added as the record button adds it
        AppDriver.pressBack(voice);
        // Leaving stops the recorder and adds the take with its file URI, as a second tap would.
        assertEquals(0, voice.recorder.state);
        assertEquals(1, AppContext.mediaImporter.timeline.voiceTrack.getSegmentCount());
        AudioClip clip = (AudioClip) AppContext.mediaImporter.timeline.voiceTrack.getSegmentAt(0);
        assertEquals(Uri.fromFile(take).toString(), EditorFixture.row(4, clip.segmentId, "image_uri"));
    }

    @Test
    public void theVoiceScreenClosesWhenNoProjectIsOpen() throws Exception {
        AddProjectActivity editor = EditorFixture.openEditorWith(video);
        EditorFixture.withTag(editor.findViewById(R.id.list_music), -1).performClick();
        AppDriver.idle();
        // the app's process was killed behind the voice screen, which the system builds again: no project is open
        AppContext.mediaImporter = null;
        AddVoiceActivity voice = AppDriver.next(editor);
        assertTrue(voice.isFinishing());
    }
}

/*
 * Drives two extra buttons on the home screen through the shared AppDriver helpers under
 * Robolectric. One is the user guide, whose tutorial clip the app first copies into the cache dir.
 * The other is the log export, which writes the log_info rows to a file named with a timestamp and
 * then empties the table. Each test starts the app and accepts the opening agreement. It then
 * waits on background work with a local waitFor that idles the main looper between checks.
 */
package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.common.AppContext;
import app.log.ErrorReporter;

@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {
    /**
     * Polls every 20 ms for up to 10 s, running AppDriver.idle between checks so that work posted
     * to the main looper can finish. The deadline is checked before each idle, so a condition that
     * never holds fails with "timed out" instead of hanging. One more idle after success lets
     * callbacks queued by the last step run before the test asserts.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            AppDriver.idle();
        }
        AppDriver.idle();
    }

    @Test
    public void userGuideShowsTextThenPlaysTheTutorialVideo() throws Exception {
        Activity home = AppDriver.startAndAgree();
        // The app copies the bundled tutorial asset into the cache on start. Waiting until the
        // lengths match keeps the byte comparison from reading a copy that is only half written.
        final File cached = new File(home.getCacheDir(), "ue.mp4");
        final byte[] asset = Files.readAllBytes(new File("src/main/assets/media/ue.mp4").toPath());
        waitFor(() -> cached.length() == asset.length);
        assertArrayEquals(asset, Files.readAllBytes(cached.toPath()));

        AppDriver.tap(home, R.id.home_user_guide_btn);
        UserGuideActivity guide = AppDriver.next(home);
        // The guide opens with winType 1, where the text panel shows and the video panel is gone.
        assertEquals(1, guide.winType);
        assertEquals(View.VISIBLE, guide.textPanel.getVisibility());
        assertEquals(View.GONE, guide.videoPanel.getVisibility());
        assertEquals(guide.getString(R.string.user_guide_title_text), guide.titleView.getText().toString());
        assertEquals(guide.getString(R.string.user_guide_text), guide.contentView.getText().toString());

        AppDriver.tap(guide, R.id.user_guide_watch_video);
        assertEquals(View.GONE, guide.textPanel.getVisibility());
        assertEquals(View.VISIBLE, guide.videoPanel.getVisibility());
        ShadowVideoView video = shadowOf(guide.videoView);
        // The tutorial plays from the cached copy, as a file URI.
        assertEquals(Uri.fromFile(cached).toString(), video.getVideoURIString());
        assertTrue(guide.videoView.isPlaying());

        // back stops the video and shows the text again; a second back leaves
        guide.onBackPressed();
        assertFalse(guide.videoView.isPlaying());
        assertEquals(View.VISIBLE, guide.textPanel.getVisibility());
        assertFalse(guide.isFinishing());
        // pressBack returns the activity that comes back into view, so getting HomeActivity shows
        // that the second back finished the guide.
        assertEquals(HomeActivity.class, AppDriver.pressBack(guide).getClass());
    }

    @Test
    public void exportLogWritesTheLoggedRowsThenClearsTheTable() throws Exception {
        Activity home = AppDriver.startAndAgree();
        // Exports go into a videoPadLog folder under the app's external pictures dir. The file
        // placed there first checks that an export removes earlier logs.
        File dir = new File(home.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "videoPadLog");
        dir.mkdirs();
        File older = new File(dir, "20000101010101.log");
        Files.write(older.toPath(), "old".getBytes());

        // rows written by the app's own log calls
        AppContext.logDatabase.logError("video read error", "no file");
        AppContext.logDatabase.LOGD("BuyProductActivity", "Save order");
        ErrorReporter.report(new IllegalStateException("broken"), AppContext.logDatabase);

        AppDriver.tap(home, R.id.home_export_log_btn);
        // The emptied log_info table is taken as the sign that the export ran; the file is read
        // only after it.
        waitFor(() -> DatabaseUtils.queryNumEntries(AppContext.logDatabase.getReadableDatabase(), "log_info") == 0);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertFalse(older.exists());
        // Fourteen digits, the same naming as the older file.
        assertTrue(files[0].getName().matches("\\d{14}\\.log"));
        // rows of one second may come in any order
        List<String> lines = Arrays.asList(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).split("\n"));
        assertEquals(3, lines.size());
        // Each line holds a level, a date-time to the second in parentheses, a tag in brackets,
        // then the message. For the reported exception the tag is this test's class and method,
        // and the message is the exception's toString.
        String stamp = "\\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\)";
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("Error:" + stamp + "\\[video read error\\]no file")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("Info:" + stamp + "\\[BuyProductActivity\\]Save order")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("Error:" + stamp + "\\[" + HomeExtrasTest.class.getName()
                + "\\.exportLogWritesTheLoggedRowsThenClearsTheTable\\]java.lang.IllegalStateException: broken")));

        // nothing logged since: the old file goes, no new one is written, and the toast says so
        AppDriver.tap(home, R.id.home_export_log_btn);
        waitFor(() -> "There is not any log data !".equals(ShadowToast.getTextOfLatestToast()));
        // The second export also deletes the old file, so the folder ends up empty.
        assertEquals(0, dir.listFiles().length);
    }
}

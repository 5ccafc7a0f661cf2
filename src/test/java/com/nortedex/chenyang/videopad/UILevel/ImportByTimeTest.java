package com.nortedex.chenyang.videopad.UILevel;

import static com.nortedex.chenyang.videopad.UILevel.ImportByAlbumTest.openEditor;
import static com.nortedex.chenyang.videopad.UILevel.ImportByAlbumTest.tapText;
import static com.nortedex.chenyang.videopad.UILevel.ImportByAlbumTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.common.AppContext;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the grid decodes thumbnails (ContentResolver.loadThumbnail)
public class ImportByTimeTest {

    /** Editor -> By time, from a day back: the items up to now, oldest first; an end before the start lists nothing;
     *  the selection is added to the project in that order. */
    @Test
    public void itemsOfTheRangeAreListedOldestFirstAndImported() throws Exception {
        // Seconds, not milliseconds: the items' dates are given in seconds, so now - 3 * 86400 is
        // three days back.
        long now = System.currentTimeMillis() / 1000;
        FakeMediaStore.install();
        // MediaStore ids follow insertion order, 1 to 4. The video's uri below ends in 3.
        FakeMediaStore.addPhoto("Camera", now - 3 * 86400, 0, 0);          // 1: before the range
        FakeMediaStore.addPhoto("Camera", now - 3 * 3600, 0, 0);           // 2
        FakeMediaStore.addVideo("Camera", now - 20 * 3600);                // 3
        FakeMediaStore.addPhoto("Trips", now - 10 * 3600, 0, 0);           // 4
        FakeMediaStore.registerVideoData();

        ImportByTimeActivity screen = openFromADayAgo();
        // Oldest first: 3 is 20 h back, 4 is 10 h back, 2 is 3 h back. Item 1 lies three days
        // back, before the start.
        assertEquals("3 4 2", ids(screen));

        // an end before the start: nothing lies in between
        Calendar end = Calendar.getInstance();
        // Two days back is a day before the start, so the range is empty rather than swapped.
        end.add(Calendar.DAY_OF_MONTH, -2);
        pick(screen, R.id.dialog_tv_end_date, end);
        assertEquals("", ids(screen));

        // Setting the end back to now restores the same three items, so the empty list came from
        // the range alone.
        pick(screen, R.id.dialog_tv_end_date, Calendar.getInstance());
        assertEquals("3 4 2", ids(screen));
        tapText(screen, R.string.select_all_btn);
        // The label counts the selection: all three listed items.
        assertEquals("OK(3)", ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.right_button)).getText());
        AppDriver.tap(screen, R.id.right_button);
        waitFor(screen::isFinishing);
        AppDriver.back(screen);

        List<String> rows = new ArrayList<>();
        try (Cursor c = AppContext.dbHelper.getReadableDatabase().rawQuery("SELECT segment_type, image_uri FROM segment_info"
                + " WHERE project_id=? AND track_id=? ORDER BY segment_index", new String[]{AppContext.projectKey,
                String.valueOf(AppContext.mediaImporter.timeline.videoTrack.trackType)})) {
            while (c.moveToNext()) rows.add(c.getInt(0) + " " + c.getString(1));
        }
        // The photos and the video all land on the video track, in the listed order 3, 4, 2.
        assertEquals("[0 content://media/external/video/media/3, 3 content://media/external/images/media/4, "
                + "3 content://media/external/images/media/2]", rows.toString());
        assertEquals(3, AppContext.mediaImporter.timeline.videoTrack.segments.size());
    }

    /** The listed items by their MediaStore id. */
    static String ids(ImportByTimeActivity screen) {
        StringBuilder ids = new StringBuilder();
        // Space-separated in list order. An empty list gives "".
        for (MediaLibrary.MediaItem item : screen.mediaItems) ids.append(ids.length() > 0 ? " " : "").append(item.mediaId);
        return ids.toString();
    }

    /** Taps a date field and sets the date, then the time, in the dialogs it opens; waits for the new search. */
    static void pick(ImportByTimeActivity screen, int field, Calendar time) throws InterruptedException {
        // Each dialog is fetched as the latest one. The date must be confirmed, and idled, before
        // the time dialog exists.
        AppDriver.tap(screen, field);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Confirming the time starts a new search, so the list is read only after that search
        // ends.
        waitFor(() -> !screen.isSearching);
    }

    /** A new range is gathered in a list of its own: the list the grid showed is not emptied and refilled by the
     *  search thread while the grid still reads it. */
    @Test
    public void aNewSearchLeavesTheShownListAlone() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        AppContext.selectionState = null;   // a new process: the start scans again
        FakeMediaStore.install();
        FakeMediaStore.addPhoto("Camera", now - 3 * 3600, 0, 0);
        FakeMediaStore.addPhoto("Camera", now - 2 * 3600, 0, 0);

        try {
            ImportByTimeActivity screen = openFromADayAgo();
            assertEquals("1 2", ids(screen));
            // Holds the grid's adapter as it was before the new search.
            ImportByTimeActivity.PhotoGridAdapter shown = screen.gridAdapter;

            Calendar end = Calendar.getInstance();
            end.add(Calendar.DAY_OF_MONTH, -2);
            pick(screen, R.id.dialog_tv_end_date, end);
            assertEquals("", ids(screen));
            // The old adapter still reports two items, although the screen now lists none.
            assertEquals(2, shown.getCount());
        } finally {
            // Reset again so that later tests scan afresh too.
            AppContext.selectionState = null;
        }
    }

    /** Opens the time import from the editor and picks a start one day back. */
    static ImportByTimeActivity openFromADayAgo() throws Exception {
        Activity editor = openEditor();
        ImportByTimeActivity screen = AppDriver.next(tapText(editor, R.string.import_by_time_btn));
        // The first search must end before the start is picked. Otherwise pick's wait could see
        // that search instead of the new one.
        waitFor(() -> screen.gridAdapter != null && !screen.isSearching);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        pick(screen, R.id.dialog_tv_date, start);
        return screen;
    }
}

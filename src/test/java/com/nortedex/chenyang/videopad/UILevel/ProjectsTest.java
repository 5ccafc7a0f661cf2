/*
 * Robolectric tests that drive the app from Home through the project list and the editor, checking
 * the project rows saved in the database, the list's newest-first order and empty note, and how
 * opening a project copes with a deleted photo or an unreadable clip table. The helpers navigate
 * from Home and hand back the screen or the new project's id, while `waitFor` polls a condition as
 * the app's queued work runs. The tests read the state the screens share through `AppContext`
 * (`mediaImporter`, `dbHelper`, `selectionState`), so each check must come after the screen that
 * sets that state has opened.
 */
package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.common.AppContext;
import app.log.Project;
import app.timeline.Segment;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    /**
     * Checks the condition, then sleeps 20 ms and idles the app, for up to 10 s; a timeout fails
     * the test with an AssertionError rather than returning false.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            AppDriver.idle();
        }
        // One more idle after the condition holds, so the work still queued by the step that made
        // it true runs before the caller's asserts.
        AppDriver.idle();
    }

    /** Opens the project list from Home and waits for its loader. */
    private static ListProjectActivity openList(Activity home) throws Exception {
        AppDriver.tap(home, R.id.home_view_btn);
        final ListProjectActivity list = AppDriver.next(home);
        // The loader has finished once either the empty note shows or at least one project is
        // listed; a hidden note over an empty list means it is still loading.
        waitFor(() -> list.emptyView.getVisibility() == View.VISIBLE || !list.projects.isEmpty());
        return list;
    }

    /** A new project from Home's "add", closed again; returns its id. */
    private static String addProject(Activity home) throws Exception {
        AppDriver.tap(home, R.id.home_add_btn);
        AddProjectActivity editor = AppDriver.next(home);
        // The id is read from the shared model while the editor is still open, before back closes
        // it.
        String id = AppContext.mediaImporter.projectId;
        AppDriver.pressBack(editor);
        return id;
    }

    private static void tap(View view) {
        view.performClick();
        AppDriver.idle();
    }

    private static TextView titleOfRow(ListProjectActivity list, int row) {
        // `getChildAt` counts the row views the grid has laid out, so a row number matches a
        // project's position only while every row is on screen, as with the one or two projects
        // here.
        return (TextView) list.projectList.getChildAt(row).findViewById(R.id.item_title);
    }

    @Test
    public void addSavesAProjectThatTheListReopensWithItsClips() throws Exception {
        FakeMediaStore.install();
        // Media-store times are in seconds, so this dates the photo 60 s before now.
        FakeMediaStore.Item photo = FakeMediaStore.addPhoto("Camera", System.currentTimeMillis() / 1000 - 60, 0, 0);
        Activity home = AppDriver.startAndAgree();
        // Waits for Home's media scan to end, so the photo is in `imagesByBucket` before the
        // import below reads it.
        waitFor(() -> AppContext.selectionState.totalCount >= 0 && !AppContext.selectionState.scanning);

        // no project yet: the note shows
        ListProjectActivity list = openList(home);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.INVISIBLE, list.projectList.getVisibility());
        home = AppDriver.pressBack(list);

        // "add": an empty editor and a saved row
        AppDriver.tap(home, R.id.home_add_btn);
        AddProjectActivity editor = AppDriver.next(home);
        String id = AppContext.mediaImporter.projectId;
        String title = AppContext.mediaImporter.title;
        assertEquals(0, ((GridView) editor.findViewById(R.id.clip_grid)).getAdapter().getCount());
        Cursor row = AppContext.dbHelper.getReadableDatabase().query("project_info",
                new String[]{"project_title"}, "project_id=?", new String[]{id}, null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(title, row.getString(0));
        row.close();

        // a photo goes in through the model's import call
        AppContext.mediaImporter.addImage(AppContext.selectionState.imagesByBucket.get("Camera").get(0));
        home = AppDriver.pressBack(editor);

        // "view" lists it with its title and thumbnail; tapping it reopens it with the photo
        list = openList(home);
        assertEquals(View.GONE, list.emptyView.getVisibility());
        assertEquals(1, list.projects.size());
        assertEquals(title, titleOfRow(list, 0).getText().toString());
        assertEquals(1, list.projects.get(0).segments.size());
        tap(list.projectList.getChildAt(0).findViewById(R.id.item_body_container));
        editor = AppDriver.next(list);
        assertEquals(id, AppContext.mediaImporter.projectId);
        assertEquals(title, AppContext.mediaImporter.title);
        GridView grid = editor.findViewById(R.id.clip_grid);
        assertEquals(1, grid.getAdapter().getCount());
        Segment clip = (Segment) grid.getAdapter().getItem(0);
        assertEquals(3, clip.type);
        assertEquals(photo.uri().toString(), clip.imageUri);

        // once the photo's file is gone, neither the list nor the reopened project shows it
        list = (ListProjectActivity) AppDriver.pressBack(editor);
        // Deleting the file and then resuming the list makes it load again; the wait below lasts
        // until the reloaded project no longer lists the photo's segment.
        assertTrue(photo.file.delete());
        AppDriver.resume(list);
        final ListProjectActivity reloaded = list;
        waitFor(() -> reloaded.projects.get(0).segments.isEmpty());
        tap(list.projectList.getChildAt(0).findViewById(R.id.item_body_container));
        editor = AppDriver.next(list);
        assertEquals(id, AppContext.mediaImporter.projectId);
        assertEquals(0, ((GridView) editor.findViewById(R.id.clip_grid)).getAdapter().getCount());
    }

    @Test
    public void theListShowsTheNewestFirstAndMidOpensIt() throws Exception {
        Activity home = AppDriver.startAndAgree();
        String older = addProject(home);
        // More than a second apart, because the stamps below have whole-second precision and the
        // newest-first order depends on them differing.
        Thread.sleep(1100);
        String newer = addProject(home);
        assertNotEquals(older, newer);
        // the order rests on a stamp that sorts as time does (24-hour clock): it reads back as the creation time
        for (String id : new String[]{older, newer}) {
            Cursor row = AppContext.dbHelper.getReadableDatabase().query("project_info",
                    new String[]{"project_date_time"}, "project_id=?", new String[]{id}, null, null, null);
            row.moveToFirst();
            long stamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).parse(row.getString(0)).getTime();
            row.close();
            // The id is read as the creation time in milliseconds; the stamp drops the
            // milliseconds, so an id ending in 500 ms sits 500 ms after its stamp, inside the 2000
            // ms allowed.
            assertTrue(Math.abs(stamp - Long.parseLong(id)) < 2000);
        }

        ListProjectActivity list = openList(home);
        assertEquals(2, list.projects.size());
        assertEquals(newer, list.projects.get(0).projectId);
        assertEquals(older, list.projects.get(1).projectId);
        // This button opens the project in the list's first row, which is the newer one.
        AppDriver.tap(list, R.id.list_project_bar_100003);
        AddProjectActivity editor = AppDriver.next(list);
        assertEquals(newer, AppContext.mediaImporter.projectId);
        list = (ListProjectActivity) AppDriver.pressBack(editor);

        // reopening the older one makes it the newest
        Thread.sleep(1100);
        tap(list.projectList.getChildAt(1).findViewById(R.id.item_body_container));
        editor = AppDriver.next(list);
        assertEquals(older, AppContext.mediaImporter.projectId);
        list = (ListProjectActivity) AppDriver.pressBack(editor);
        final ListProjectActivity reloaded = list;
        waitFor(() -> older.equals(reloaded.projects.get(0).projectId));
        // After the reload, the list's `projectName` holds the id of the project that was just
        // reopened.
        assertEquals(older, list.projectName);
    }

    @Test
    public void aProjectWhoseRowsCannotBeReadIsNotOpened() throws Exception {
        Activity home = AppDriver.startAndAgree();
        String id = addProject(home);
        // the database answers the clip query with an error
        SQLiteDatabase db = AppContext.dbHelper.getWritableDatabase();
        // With the table renamed, any query on segment_info fails, so `open` sees an error while
        // reading the clips; the finally block renames it back whether the assert passes or not.
        db.execSQL("ALTER TABLE segment_info RENAME TO segment_info_away");
        try {
            assertFalse(new Project().open(id, home));
        } finally {
            db.execSQL("ALTER TABLE segment_info_away RENAME TO segment_info");
            AppContext.selectionState = null;   // the next test's start scans its own device again
        }
    }
}

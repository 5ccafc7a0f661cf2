/*
 * Tests the album import screens under Robolectric against a fake MediaStore. setUp seeds it with
 * four photos and three videos in two albums. The tests cover the album list with its counts per
 * media kind, the album grid with its selection cap of 99, the full-screen preview, and the
 * segment_info rows written when the choice is confirmed. The file also holds static helpers, some
 * used by other tests in the package: openEditor, tapText, layOut, rowTitle, and a waitFor that
 * runs the main looper while the screens' worker threads finish. Lists and grids are measured and
 * laid out by hand at 1080 wide so their adapters create the rows the tests click.
 */
package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.common.AppContext;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the album grids decode thumbnails (ContentResolver.loadThumbnail)
public class ImportByAlbumTest {
    @Before
    public void setUp() throws Exception {
        AppContext.selectionState = null;   // a new process: the next start scans again
        FakeMediaStore.install();
        // Times rise in the order of adding, and the MediaStore ids follow that order from 1 to 7.
        // The checks below rely on this: videos 6 and 7 are in Trips, and photo 4 is the Trips
        // photo.
        FakeMediaStore.addPhoto("Camera", 1_700_000_100L, 0, 0);
        FakeMediaStore.addPhoto("Camera", 1_700_000_200L, 0, 0);
        FakeMediaStore.addPhoto("Camera", 1_700_000_300L, 0, 0);
        FakeMediaStore.addPhoto("Trips", 1_700_000_400L, 0, 0);
        FakeMediaStore.addVideo("Camera", 1_700_000_500L);
        FakeMediaStore.addVideo("Trips", 1_700_000_600L);
        FakeMediaStore.addVideo("Trips", 1_700_000_700L);
        FakeMediaStore.registerVideoData();
    }

    /** Editor -> Videos -> album list -> album -> select, play, OK: the clips become segments of the project. */
    @Test
    public void selectedAlbumItemsBecomeSegmentsOfTheProject() throws Exception {
        Activity editor = openEditor();

        // videos: the albums with their video counts, most first
        ListAlbumActivity albums = AppDriver.next(tapText(editor, R.string.import_video_btn));
        ListView list = albums.localAlbumList;
        waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Rows go by count, highest first: Trips has two videos and Camera has one.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Trips(2)", rowTitle(list, 0));
        assertEquals("Camera(1)", rowTitle(list, 1));

        // Position 0 is Trips, the album with two videos.
        list.performItemClick(null, 0, 0);
        ListAlbumDetailActivity detail = AppDriver.next(albums);
        GridView grid = detail.thumbnailGrid;
        waitFor(() -> grid.getAdapter() != null);
        List<View> cells = layOut(grid);
        assertEquals(2, cells.size());
        // Checking both cells selects both Trips videos, and the OK button shows the running
        // count.
        for (View cell : cells) cell.findViewById(R.id.checkbox).performClick();
        assertEquals("OK(2)", ((TextView) detail.getSupportActionBar().getCustomView().findViewById(R.id.right_button)).getText());

        // a thumbnail opens the pager, whose play button plays the video full screen
        cells.get(0).findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, detail.pagerArea.getVisibility());
        View page = layOut(detail.viewPager).get(0);
        page.findViewById(R.id.list_note_play_btn).performClick();
        PreviewVideoFullActivity player = AppDriver.next(detail);
        // The player gets the item's content URI, not a file path.
        assertEquals(detail.items.get(0).path, player.videoUri);
        assertTrue(player.videoUri.startsWith("content://media/external/video/media/"));
        AppDriver.pressBack(player);
        detail.onBackPressed();   // closes the pager, stays on the album
        assertFalse(detail.isFinishing());

        AppDriver.tap(detail, R.id.right_button);
        waitFor(detail::isFinishing);
        Activity albumList = AppDriver.back(detail);
        assertEquals(Activity.RESULT_OK, shadowOf(albumList).getResultCode());   // the album list passes the OK on
        assertEquals(editor, AppDriver.back(albumList));

        // photos: the same albums counted by their photos; one photo added after the two videos
        albums = AppDriver.next(tapText(editor, R.string.import_photo_btn));
        ListView photoList = albums.localAlbumList;
        waitFor(() -> photoList.getAdapter() != null);
        assertEquals("Camera(3)", rowTitle(photoList, 0));
        assertEquals("Trips(1)", rowTitle(photoList, 1));
        // Position 1 is Trips, which counts second once photos are counted (Camera 3, Trips 1).
        photoList.performItemClick(null, 1, 1);
        detail = AppDriver.next(albums);
        GridView photoGrid = detail.thumbnailGrid;
        waitFor(() -> photoGrid.getAdapter() != null);
        // The only Trips photo is id 4, which becomes the third segment.
        layOut(photoGrid).get(0).findViewById(R.id.checkbox).performClick();
        AppDriver.tap(detail, R.id.right_button);
        waitFor(detail::isFinishing);
        AppDriver.back(AppDriver.back(detail));

        // rows in segment_info: two videos (with their sound on the fade track) then the photo
        List<String> rows = new ArrayList<>();
        // Reads only the video track's rows in segment_index order. av_id is reduced to whether it
        // is non-negative, and segment_length is kept for the length check.
        try (Cursor c = AppContext.dbHelper.getReadableDatabase().rawQuery("SELECT segment_type, image_uri, av_id,"
                + " segment_length FROM segment_info WHERE project_id=? AND track_id=? ORDER BY segment_index",
                new String[]{AppContext.projectKey, String.valueOf(AppContext.mediaImporter.timeline.videoTrack.trackType)})) {
            while (c.moveToNext()) rows.add(c.getInt(0) + " " + c.getString(1) + " " + (c.getInt(2) >= 0) + " " + c.getLong(3));
        }
        assertEquals(3, rows.size());
        // The two videos can land in either order, hence [67]. Each has a length of 1000 ms, which
        // the editor's grid shows as 00:01.
        assertTrue(rows.get(0), rows.get(0).matches("0 content://media/external/video/media/[67] true 1000"));
        assertTrue(rows.get(1), rows.get(1).matches("0 content://media/external/video/media/[67] true 1000"));
        // Segment type 3 for the photo; its length is left open by the startsWith check.
        assertTrue(rows.get(2), rows.get(2).startsWith("3 content://media/external/images/media/4 "));

        // the editor's clip grid shows them: two with a play time, then the photo
        List<View> clips = layOut((GridView) editor.findViewById(R.id.clip_grid));
        assertEquals(3, clips.size());
        assertEquals("00:01", ((TextView) clips.get(0).findViewById(R.id.list_note_item_time)).getText().toString());
        // The photo's cell hides the play-time label.
        assertEquals(View.GONE, clips.get(2).findViewById(R.id.list_note_item_time).getVisibility());
    }

    /** The album screen takes at most 99 items: the 100th check is undone with a note. */
    @Test
    public void albumSelectionStopsAt99() throws Exception {
        // 97 more photos bring Camera to 100, one past the cap. Their smaller timestamps make them
        // older than the seeded items.
        for (int i = 0; i < 97; i++) FakeMediaStore.addPhoto("Camera", 1_600_000_000L + i, 0, 0);
        Activity editor = openEditor();
        ListAlbumActivity albums = AppDriver.next(tapText(editor, R.string.import_photo_btn));
        waitFor(() -> albums.localAlbumList.getAdapter() != null);
        assertEquals("Camera(100)", rowTitle(albums.localAlbumList, 0));
        albums.localAlbumList.performItemClick(null, 0, 0);
        ListAlbumDetailActivity detail = AppDriver.next(albums);
        waitFor(() -> detail.thumbnailGrid.getAdapter() != null);
        // The tall layout makes the grid create a cell for all 100 items at once, not only those
        // that fit a 1920 high screen.
        List<View> cells = layOut(detail.thumbnailGrid, 100_000);
        assertEquals(100, cells.size());
        for (View cell : cells) cell.findViewById(R.id.checkbox).performClick();
        // The 100th click is rolled back: 99 items stay selected and the last box is left
        // unchecked.
        assertEquals(99, AppContext.selectionState.selectedItems.size());
        assertFalse(((CheckBox) cells.get(99).findViewById(R.id.checkbox)).isChecked());
        assertEquals("OK(99)", ((TextView) detail.getSupportActionBar().getCustomView().findViewById(R.id.right_button)).getText());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("99"));
    }

    // --- helpers ---

    static Activity openEditor() throws Exception {
        Activity home = AppDriver.startAndAgree();
        // Opens the editor only once a state object exists, totalCount is non-negative and
        // scanning has cleared, so the import screens read a finished scan.
        waitFor(() -> AppContext.selectionState != null && AppContext.selectionState.totalCount >= 0
                && !AppContext.selectionState.scanning);
        AppDriver.tap(home, R.id.home_add_btn);
        return AppDriver.next(home);
    }

    /**
     * Returns the activity so that a call can be passed straight to AppDriver.next.
     */
    static Activity tapText(Activity activity, int stringId) {
        AppDriver.tapText(activity, stringId);
        return activity;
    }

    /** Lays the list out at the screen's size and returns the rows it shows. */
    static List<View> layOut(ViewGroup group) {
        return layOut(group, 1920);
    }

    /**
     * Measures with EXACTLY specs at 1080 by the given height, lays out, then idles so that work
     * the adapter posted can run. Only the rows that fit are returned as children, so a caller
     * that needs every item passes a larger height.
     */
    static List<View> layOut(ViewGroup group, int height) {
        group.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        group.layout(0, 0, 1080, height);
        AppDriver.idle();
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) children.add(group.getChildAt(i));
        return children;
    }

    static String rowTitle(ListView list, int position) {
        // Lays the list out again on each call, then reads the row's textview.
        return ((TextView) layOut(list).get(position).findViewById(R.id.textview)).getText().toString();
    }

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (the screens' worker threads post back to it). */
    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            AppDriver.idle();
        }
    }

    /** The album screen rebuilt in a new process (no media library yet) shows nothing; back leaves it. */
    @Test
    public void albumScreenWithoutTheLibraryLeavesOnBack() throws Exception {
        Activity editor = openEditor();
        ListAlbumActivity albums = AppDriver.next(tapText(editor, R.string.import_photo_btn));
        waitFor(() -> albums.localAlbumList.getAdapter() != null);
        albums.localAlbumList.performItemClick(null, 0, 0);
        // The state is cleared after the row click but before the detail screen is created, so
        // that screen finds no library. Back must then return to the album list with
        // RESULT_CANCELED and leave the list open.
        AppContext.selectionState = null;
        ListAlbumDetailActivity detail = AppDriver.next(albums);
        assertEquals(albums, AppDriver.pressBack(detail));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertFalse(albums.isFinishing());
    }

    /** A second scan of the library lists each item once: the album counts stay. */
    @Test
    public void aSecondScanCountsEachItemOnce() throws Exception {
        Activity editor = openEditor();
        // A second scan runs on top of the one done at start. totalCount stays at the seven seeded
        // items and the photo counts stay at 3 and 1.
        AppContext.selectionState.scanMedia();
        assertEquals(7, AppContext.selectionState.totalCount);
        ListAlbumActivity albums = AppDriver.next(tapText(editor, R.string.import_photo_btn));
        waitFor(() -> albums.localAlbumList.getAdapter() != null);
        assertEquals("Camera(3)", rowTitle(albums.localAlbumList, 0));
        assertEquals("Trips(1)", rowTitle(albums.localAlbumList, 1));
    }
}

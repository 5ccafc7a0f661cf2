/*
 * Tests import by place. On a map screen a long press picks a point, a grid then lists the photos
 * within a typed radius of it, and the checked items become segments of the project. The local
 * waitFor sleeps 50 ms between idles for up to 20 s and fails through an assertion on time out;
 * shown reads the grid adapter's item paths in order. The second test builds the map screen
 * directly in landscape with a point already set in AppContext. It resets those static coordinates
 * afterwards so they do not reach other tests.
 */
package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.common.AppContext;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the grid's thumbnails are decoded (ImageDecoder)
public class ImportByPlaceTest {
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            AppDriver.idle();
        }
        AppDriver.idle();
    }

    static List<String> shown(GridView grid) {
        List<String> uris = new ArrayList<>();
        // Reads the adapter instead of the child views, so items off screen are included too.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) uris.add(((MediaLibrary.MediaItem) grid.getAdapter().getItem(i)).path);
        return uris;
    }

    @Test
    public void longPressNearPhotosListsThoseInTheRadiusAndImportsTheChosen() throws Exception {
        FakeMediaStore.install();
        // the largest album: its newest photo has no place, the next one was taken at Tian'anmen
        FakeMediaStore.Item far = FakeMediaStore.addPhoto("Beijing", 1000, 40.08, 116.59);    // 25 km away
        FakeMediaStore.Item near = FakeMediaStore.addPhoto("Beijing", 2000, 39.99, 116.31);   // 12 km away
        // The map centres on this point. With the starting radius only near and here are listed;
        // far comes in once the radius is 30.
        FakeMediaStore.Item here = FakeMediaStore.addPhoto("Beijing", 3000, 39.9087, 116.3975);
        FakeMediaStore.addPhoto("Beijing", 4000, 0, 0);
        // Shanghai has two photos to Beijing's four, so Beijing is the largest album.
        FakeMediaStore.addPhoto("Shanghai", 5000, 31.23, 121.47);
        FakeMediaStore.addPhoto("Shanghai", 6000, 31.24, 121.49);

        Activity home = AppDriver.startAndAgree();
        waitFor(() -> !AppContext.selectionState.scanning);
        AppDriver.tap(home, R.id.home_add_btn);
        Activity editor = AppDriver.next(home);
        AppDriver.tapText(editor, R.string.import_by_location_btn);
        SelectMapActivity map = AppDriver.next(editor);
        // selectedItem is set once the map has found the photo to centre on.
        waitFor(() -> map.selectedItem != null);

        // "next" before a point is chosen: refused with a note, nothing opens
        AppDriver.tap(map, R.id.right_button);
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.select_location_in_map_text), shadowOf(note).getMessage().toString());
        // No activity was queued, so the refusal comes before any activity is started.
        assertNull(shadowOf(map).peekNextStartedActivity());
        note.dismiss();

        // the map shows the first geotagged photo of the largest album: a long press in its middle is that place
        MapView mapView = map.findViewById(R.id.bmapView);
        assertTrue(mapView.getWidth() > 0);
        // The long press at the view's centre lands on the place of the centred photo.
        mapView.performLongClick(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        AppDriver.idle();
        assertEquals(39.9087, AppContext.latitude, 1e-4);
        assertEquals(116.3975, AppContext.longitude, 1e-4);
        // Shown in degrees, minutes and seconds: 0.9087° is 54.522', that is 54' 31.3"; 0.3975° is
        // 23.85', that is 23' 51.0".
        assertEquals("39°54'31.3\"N 116°23'51.0\"E", ((TextView) map.findViewById(R.id.loacation_text)).getText().toString());

        AppDriver.tap(map, R.id.right_button);
        ImportByLocationActivity list = AppDriver.next(map);
        waitFor(() -> !list.searching);
        GridView grid = list.findViewById(R.id.thumail_grid_view);
        // Oldest first: near (time 2000) before here (3000).
        assertEquals(List.of(near.uri().toString(), here.uri().toString()), shown(grid));

        // a wider radius typed in: the 25 km photo joins, oldest first
        ((EditText) list.findViewById(R.id.search_distance_value)).setText("30");
        AppDriver.tapText(list, R.string.search_btn);
        waitFor(() -> !list.searching);
        // far (time 1000) now leads as the oldest.
        assertEquals(List.of(far.uri().toString(), near.uri().toString(), here.uri().toString()), shown(grid));

        // choose the first and the last, import them
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.checkbox)).performClick();
        ((CheckBox) grid.getChildAt(2).findViewById(R.id.checkbox)).performClick();
        AppDriver.tap(list, R.id.right_button);
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        AppDriver.back(list);
        // The map screen finishes with RESULT_OK once the list returns OK, so the next back lands
        // on the editor.
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(editor, AppDriver.back(map));

        List<String> rows = new ArrayList<>();
        try (Cursor cursor = AppContext.dbHelper.getReadableDatabase().rawQuery(
                "SELECT image_uri FROM segment_info WHERE project_id=? ORDER BY segment_index",
                new String[]{AppContext.mediaImporter.projectId})) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        // Only the two checked photos are saved, oldest first.
        assertEquals(List.of(far.uri().toString(), here.uri().toString()), rows);
        assertEquals(2, ((GridView) editor.findViewById(R.id.clip_grid)).getAdapter().getCount());
    }

    /** The map screen first built in landscape, a place already chosen: it turns to portrait and does not crash
     *  while it is not built yet. */
    @Test
    public void mapScreenFirstBuiltInLandscapeWithAChosenPlace() throws Exception {
        AppContext.latitude = 39.9087;
        AppContext.longitude = 116.3975;
        try {
            ActivityController<SelectMapActivity> controller = Robolectric.buildActivity(SelectMapActivity.class);
            // Set before setup so that creation sees a landscape request; setup runs the activity
            // through create, start and resume.
            controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            controller.setup();
            // The screen has switched itself to portrait during setup.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
            controller.pause().stop().destroy();
        } finally {
            AppContext.latitude = -1000;
            AppContext.longitude = -1000;
        }
    }
}

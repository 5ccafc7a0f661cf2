package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.AppContext;
import app.log.Project;
import app.timeline.TextSegment;

@RunWith(RobolectricTestRunner.class)
public class CaptionTest {

    /** Home -> add -> the editor with one photo clip (imported through the model's own call) -> its caption list. */
    static Activity openCaptions() throws Exception {
        FakeMediaStore.install();
        FakeMediaStore.addPhoto("Camera", 1700000000L, 0, 0);
        Activity home = AppDriver.startAndAgree();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (AppContext.selectionState.loading
                || !AppContext.selectionState.imagesByBucket.containsKey("Camera"))) {
            Thread.sleep(20);
        }
        AppDriver.tap(home, R.id.home_add_btn);
        Activity editor = AppDriver.next(home);
        AppContext.mediaImporter.addImage(AppContext.selectionState.imagesByBucket.get("Camera").get(0));
        assertTrue(AppContext.mediaImporter.timeline.videoTrack.totalDuration > 0);
        tapText(editor, editor.getString(R.string.add_caption_btn));
        return AppDriver.next(editor);
    }

    /** Taps the view showing the text, as the user finds a button with no id. */
    static void tapText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        AppDriver.idle();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types a text in the new-caption screen and confirms it; returns the caption list it opens. */
    static Activity addCaption(Activity captions, String text) throws Exception {
        tapText(captions, captions.getString(R.string.add_text_btn));
        Activity add = AppDriver.next(captions);
        ((EditText) add.findViewById(R.id.text_description)).setText(text);
        AppDriver.tap(add, R.id.add_text_bar_100003);
        return AppDriver.next(add);
    }

    static String listed(Activity captions) {
        LinearLayout list = captions.findViewById(R.id.caption_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) rows.append(((Button) list.getChildAt(i)).getText()).append('\n');
        return rows.toString();
    }

    static TextSegment reopened(int segmentId) {
        Project project = new Project();
        assertTrue(project.open(AppContext.mediaImporter.projectId, RuntimeEnvironment.getApplication()));
        return (TextSegment) project.timeline.overlayTrack.findSegmentById(segmentId);
    }

    @Test
    public void addedCaptionIsListedAndSurvivesReopening() throws Exception {
        Activity captions = openCaptions();
        assertEquals(AddCaptionActivity.class, captions.getClass());
        assertEquals("", listed(captions));

        captions = addCaption(captions, "Hello caption");
        assertEquals(AddCaptionActivity.class, captions.getClass());
        assertEquals("00:00:00  Hello caption\n", listed(captions));

        TextSegment saved = (TextSegment) AppContext.mediaImporter.timeline.overlayTrack.getSegmentAt(0);
        TextSegment read = reopened(saved.segmentId);
        assertEquals("Hello caption", read.text);
        assertEquals(10000L, read.length);
        assertEquals(0L, read.startTime);
        assertEquals("#FF0019", read.textColor);
        assertEquals(90.0, read.textSize, 0);
        assertEquals(0, read.alignment);
    }
}

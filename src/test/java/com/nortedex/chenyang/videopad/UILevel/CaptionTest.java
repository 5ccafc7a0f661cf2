/*
 * Robolectric UI tests that drive the caption screens as a user does, through AppDriver and
 * EditorFixture, starting from an editor holding one photo clip from FakeMediaStore. Each test
 * opens the editor's caption list, then adds, edits, styles or deletes a caption. It checks three
 * things: the rows the list shows, the TextSegment fields on the overlay track of
 * AppContext.mediaImporter, and the project's rows in the text_segment_info table. Reopening the
 * project from Home checks that what was saved is read back. The static editor field holds the
 * current editor screen; openCaptions sets it and reopenCaptions replaces it, so each test calls
 * openCaptions first.
 */
package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.FakeMediaStore;
import com.nortedex.chenyang.videopad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.common.AppContext;
import app.timeline.TextSegment;

@RunWith(RobolectricTestRunner.class)
public class CaptionTest {
    /**
     * Replaced on reopening because reopening builds a new editor instance; a stale reference
     * would point at a finished screen.
     */
    static AddProjectActivity editor;

    /** Home -> add -> the editor with one photo clip -> its caption list. */
    static Activity openCaptions() throws Exception {
        // Installing again clears the items of an earlier test, so the photo gets id 1.
        FakeMediaStore.install();
        // A latitude and longitude of 0, 0 leave the photo without a GPS tag.
        editor = EditorFixture.openEditorWith(FakeMediaStore.addPhoto("Camera", 1700000000L, 0, 0));
        // Guards that the photo really became a clip of nonzero length before the caption list is
        // opened.
        assertTrue(AppContext.mediaImporter.timeline.videoTrack.totalDuration > 0);
        AppDriver.tapText(editor, R.string.add_caption_btn);
        return AppDriver.next(editor);
    }

    /** Goes back to the editor, reopens the project from Home's project list and shows its captions again. */
    static Activity reopenCaptions(Activity captions) throws Exception {
        // pressBack returns to the editor, which must finish before EditorFixture can reopen the
        // project.
        AppDriver.pressBack(captions);
        editor = EditorFixture.reopen(editor);
        AppDriver.tapText(editor, R.string.add_caption_btn);
        return AppDriver.next(editor);
    }

    /** Taps the view whose text is exactly `text` (buttons with neither id nor string resource, e.g. "+"). */
    static void tapText(Activity activity, String text) {
        // withText searches depth-first in view order and returns the first match; contentEquals
        // compares only the characters, so spans or styling in the view's text make no difference.
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        AppDriver.idle();
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** "Add a caption", types the text; returns the new-caption screen. */
    static Activity newCaption(Activity captions, String text) throws Exception {
        AppDriver.tapText(captions, R.string.add_text_btn);
        Activity add = AppDriver.next(captions);
        // Confirms the add button opened the new-caption screen before the text field is looked up
        // on it.
        assertEquals(AddTextDescriptionActivity.class, add.getClass());
        ((EditText) add.findViewById(R.id.text_description)).setText(text);
        return add;
    }

    /** The caption list's rows, one a line. */
    static String listed(Activity captions) {
        // Fails early when handed any screen but the caption list.
        assertEquals(AddCaptionActivity.class, captions.getClass());
        LinearLayout list = captions.findViewById(R.id.caption_list);
        StringBuilder rows = new StringBuilder();
        // Each row is read as a TextView and ended with a newline, so an empty list gives "" and
        // one caption gives "text\n".
        for (int i = 0; i < list.getChildCount(); i++) rows.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        return rows.toString();
    }

    /**
     * Reads the global overlay track, so after a reopen it shows what was loaded from the
     * database.
     */
    static TextSegment caption(int index) {
        return (TextSegment) AppContext.mediaImporter.timeline.overlayTrack.getSegmentAt(index);
    }

    static int textRows() {
        // Counts only the rows of the current project; try-with-resources closes the cursor even
        // when the count throws.
        try (Cursor c = AppContext.dbHelper.getReadableDatabase().rawQuery("SELECT segment_id FROM text_segment_info"
                + " WHERE project_id=?", new String[]{AppContext.mediaImporter.projectId})) {
            return c.getCount();
        }
    }

    static void assertRefused(Activity screen) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // The dialog's message must be the please_input_text string and the screen must still be
        // open, i.e. it refused to leave.
        assertEquals(screen.getString(R.string.please_input_text), shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        // Dismissing closes this dialog before the test goes on to the next step.
        dialog.dismiss();
    }

    @Test
    public void addedCaptionIsListedAndSurvivesReopening() throws Exception {
        Activity captions = openCaptions();
        assertEquals("", listed(captions));

        // an empty text is refused: the screen stays and nothing is saved
        Activity add = newCaption(captions, "");
        // With the empty text set above, tapping R.id.add_text_bar_100003 must be refused rather
        // than save.
        AppDriver.tap(add, R.id.add_text_bar_100003);
        assertRefused(add);
        assertEquals(0, textRows());

        ((EditText) add.findViewById(R.id.text_description)).setText("Hello caption");
        AppDriver.tap(add, R.id.add_text_bar_100003);
        // After a valid text the add screen starts the caption list again, so next follows it.
        captions = AppDriver.next(add);
        // A row shows the start time as HH:MM:SS, two spaces, then the text; the one caption
        // starts at 00:00:00.
        assertEquals("00:00:00  Hello caption\n", listed(captions));
        // Exactly two rows in total across EditorFixture.rowCount(2) and this project's
        // text_segment_info rows.
        assertEquals(2, EditorFixture.rowCount(2) + textRows());

        captions = reopenCaptions(captions);
        assertEquals("00:00:00  Hello caption\n", listed(captions));
        TextSegment read = caption(0);
        assertEquals("Hello caption", read.text);
        // Defaults read back from the database: length 10000, colour #FF0019, size 90 and
        // alignment 0.
        assertEquals(10000L, read.length);
        assertEquals("#FF0019", read.textColor);
        assertEquals(90.0, read.textSize, 0);
        assertEquals(0, read.alignment);
    }

    @Test
    public void captionCanBeEditedThenDeleted() throws Exception {
        Activity captions = openCaptions();
        Activity add = newCaption(captions, "First");
        AppDriver.tap(add, R.id.add_text_bar_100003);
        captions = AppDriver.next(add);

        ((LinearLayout) captions.findViewById(R.id.caption_list)).getChildAt(0).performClick();
        AppDriver.idle();
        Activity edit = AppDriver.next(captions);
        assertEquals(EditTextDescriptionActivity.class, edit.getClass());
        EditText text = edit.findViewById(R.id.text_description);
        assertEquals("First", text.getText().toString());

        // emptied, the text is refused and the screen stays
        text.setText("");
        // Back with an empty text shows the refusal instead of leaving.
        edit.onBackPressed();
        AppDriver.idle();
        assertRefused(edit);

        text.setText("Edited");
        // On the edit screen "+" lengthens the caption: after reopening it is 11000, i.e. 1000
        // more than the default 10000.
        tapText(edit, "+");
        edit.onBackPressed();
        AppDriver.idle();
        captions = AppDriver.next(edit);
        assertEquals("00:00:00  Edited\n", listed(captions));

        captions = reopenCaptions(captions);
        assertEquals("00:00:00  Edited\n", listed(captions));
        assertEquals(11000L, caption(0).length);

        ((LinearLayout) captions.findViewById(R.id.caption_list)).getChildAt(0).performClick();
        AppDriver.idle();
        edit = AppDriver.next(captions);
        // right_button asks for confirmation, and the dialog's positive button deletes the
        // caption, emptying both the list and the database counts.
        AppDriver.tap(edit, R.id.right_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        captions = AppDriver.next(edit);
        assertEquals("", listed(captions));
        assertEquals(0, EditorFixture.rowCount(2) + textRows());
    }

    @Test
    public void colourFontEffectSizeAndPositionSurviveReopening() throws Exception {
        Activity captions = openCaptions();
        Activity add = newCaption(captions, "Styled");
        AppDriver.tapText(add, R.string.text_advanced_btn);
        Activity pos = AppDriver.next(add);
        assertEquals(EditTextPosActivity.class, pos.getClass());

        // On the position screen "+" raises the font size by one, from the default 90 to 91.
        tapText(pos, "+");
        assertEquals("91", ((TextView) pos.findViewById(R.id.TextFontSize)).getText().toString());
        tapText(pos, pos.getString(R.string.text_font_btn));
        AppDriver.tap(pos, R.id.text_style_3);
        AppDriver.tap(pos, R.id.text_effect_2);
        // The font, style 3, effect 2 and the right-top cell come back after reopening as
        // fontIndex 2, fontStyle 1 and alignment 2.
        AppDriver.tap(pos, R.id.text_layout_set_right_top);

        tapText(pos, pos.getString(R.string.text_color_btn));
        Activity colour = AppDriver.next(pos);
        assertEquals(EditTextColorActivity.class, colour.getClass());
        // Runs the main looper forward by AppContext.delayMillis, so tasks posted with that delay
        // have run before the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppContext.delayMillis));
        GridLayout grid = colour.findViewById(R.id.color_selector);
        // 100 cells, i.e. a 10x10 grid read row by row.
        assertEquals(100, grid.getChildCount());
        grid.getChildAt(12).performClick();   // row 2, column 3
        AppDriver.idle();
        AppDriver.tap(colour, R.id.add_text_bar_100003);
        // back hands the colour screen's result to the position screen, and pressBack then leaves
        // that screen for the add screen.
        add = AppDriver.pressBack(AppDriver.back(colour));
        assertEquals(AddTextDescriptionActivity.class, add.getClass());

        AppDriver.tap(add, R.id.add_text_bar_100003);
        captions = AppDriver.next(add);
        assertEquals("00:00:00  Styled\n", listed(captions));

        captions = reopenCaptions(captions);
        // The expected colour truncates each channel: 76.5 to 76 = 0x4c, 91.9 to 91 = 0x5b, 51 =
        // 0x33.
        TextSegment read = caption(0);
        assertEquals("Styled", read.text);
        assertEquals(91.0, read.textSize, 0);
        assertEquals(2, read.fontIndex);
        assertEquals(1, read.fontStyle);
        assertEquals(2, read.alignment);
        // row i=2, column j=3: red 255*3/10, green sqrt(2*2+3*3)*25.5, blue 255*2/10
        assertEquals("#4c5b33", read.textColor);
    }

    @Test
    public void colourGridClampsGreenAndNineCellsMapToAlignments() throws Exception {
        Activity captions = openCaptions();
        Activity add = newCaption(captions, "Grid");
        AppDriver.tapText(add, R.string.text_advanced_btn);
        Activity pos = AppDriver.next(add);

        // the 9-cell grid: each cell its own alignment, shown checked alone
        int[] cells = {R.id.text_layout_set_left_top, R.id.text_layout_set_center_top, R.id.text_layout_set_right_top,
                R.id.text_layout_set_left_center, R.id.text_layout_set_center, R.id.text_layout_set_right_center,
                R.id.text_layout_set_left_bottom, R.id.text_layout_set_center_bottom, R.id.text_layout_set_right_bottom};
        // Alignment per cell in the order above: centre 0, centre-top 1, right-top 2, left-centre
        // 3, left-top 4, right-centre 5, then the bottom row 6, 7, 8.
        int[] alignments = {4, 1, 2, 3, 0, 5, 6, 7, 8};
        // The screen's own segment is read directly, so each tap's change is seen at once, without
        // saving.
        TextSegment segment = ((EditTextPosActivity) pos).textSegment;
        for (int k = 0; k < cells.length; k++) {
            AppDriver.tap(pos, cells[k]);
            assertEquals(alignments[k], segment.alignment);
            // Only the cell just tapped may be checked.
            for (int cell : cells) assertEquals(cell == cells[k], ((RadioButton) pos.findViewById(cell)).isChecked());
        }

        // the far corner of the colour grid: green sqrt(10*10+10*10)*25.5 is held at 255, not carried into red
        tapText(pos, pos.getString(R.string.text_color_btn));
        Activity colour = AppDriver.next(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppContext.delayMillis));
        GridLayout grid = colour.findViewById(R.id.color_selector);
        // Cell 99 is row 10, column 10: red and blue are 255*10/10 = 255 and green sqrt(200)*25.5,
        // about 360, which is held at 255.
        grid.getChildAt(99).performClick();
        AppDriver.idle();
        assertEquals("255", ((EditText) colour.findViewById(R.id.Gvalue)).getText().toString());
        AppDriver.tap(colour, R.id.add_text_bar_100003);
        pos = AppDriver.back(colour);
        // The colour is written in lowercase hex.
        assertEquals("#ffffff", segment.textColor);

        // set by the sliders: a zero component is written "00", one below 16 with a leading 0
        tapText(pos, pos.getString(R.string.text_color_btn));
        colour = AppDriver.next(pos);
        ((SeekBar) colour.findViewById(R.id.red_selector)).setProgress(0);
        ((SeekBar) colour.findViewById(R.id.blue_selector)).setProgress(5);
        AppDriver.tap(colour, R.id.add_text_bar_100003);
        AppDriver.back(colour);
        assertEquals("#00ff05", segment.textColor);
    }

    @Test
    public void captionScreensStartedWithoutACaptionDoNotCrash() throws Exception {
        Activity captions = openCaptions();

        // each caption screen started with no caption id shows up and lets the user leave
        captions.startActivity(new Intent(captions, EditTextPosActivity.class));
        Activity pos = AppDriver.next(captions);
        assertEquals(EditTextPosActivity.class, pos.getClass());
        captions = AppDriver.pressBack(pos);

        captions.startActivity(new Intent(captions, EditTextColorActivity.class));
        Activity colour = AppDriver.next(captions);
        assertEquals(EditTextColorActivity.class, colour.getClass());
        // Back on the colour screen asks for confirmation, and the positive button lets it finish.
        colour.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        captions = AppDriver.back(colour);

        captions.startActivity(new Intent(captions, EditTextDescriptionActivity.class));
        Activity edit = AppDriver.next(captions);
        assertEquals(EditTextDescriptionActivity.class, edit.getClass());
        // Leaving and coming back runs pause, stop, restart and resume, and the screen must still
        // not finish.
        AppDriver.resume(edit);
        assertFalse(edit.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the caption's text is drawn into its bitmap
    public void middleAlignedCaptionIsDrawnAcrossTheMiddle() throws Exception {
        Activity captions = openCaptions();
        Activity add = newCaption(captions, "Middle");
        AppDriver.tap(add, R.id.add_text_bar_100003);
        AppDriver.next(add);
        TextSegment segment = caption(0);
        assertEquals(0, segment.alignment);

        // drawn as the overlay track draws it, for a 640x360 output
        segment.setOutputSize(640, 360);
        segment.readSample(null, 0);
        int[] pixels = new int[640 * 360];
        segment.bitmap.getPixels(pixels, 0, 640, 0, 0, 640, 360);
        // top is the first row holding any pixel with nonzero alpha and bottom the last; i / 640
        // is the row, e.g. index 115200 is row 180, the middle of 360.
        int top = -1, bottom = -1;
        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(pixels[i]) == 0) continue;
            if (top < 0) top = i / 640;
            bottom = i / 640;
        }
        // its one line's ink lies across the middle row, not a line above it
        assertTrue("ink on rows " + top + ".." + bottom, top >= 0 && top < 180 && bottom > 180);
    }
}

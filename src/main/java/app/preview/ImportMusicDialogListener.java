/*
 * Dialog button handler that calls the activity's import-music action with a null view, whichever
 * button was pressed.
 */
package app.preview;

import android.content.DialogInterface;

import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;

public class ImportMusicDialogListener implements DialogInterface.OnClickListener {

    public final AddProjectActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onClickedImportMusicButton(null);
    }

    public ImportMusicDialogListener(AddProjectActivity activity) {
        this.activity = activity;
    }
}

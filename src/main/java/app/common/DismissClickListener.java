package app.common;

import android.content.DialogInterface;

/**
 * A dialog button that just closes its dialog.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

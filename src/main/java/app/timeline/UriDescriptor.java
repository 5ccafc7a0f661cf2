package app.timeline;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import app.common.AppContext;

/**
 * A media Uri opened for reading through the app's ContentResolver: its file descriptor, closed by close().
 */
public class UriDescriptor {
    public final ParcelFileDescriptor parcel;
    public final FileDescriptor descriptor;

    public UriDescriptor(ParcelFileDescriptor parcel) {
        this.parcel = parcel;
        this.descriptor = parcel.getFileDescriptor();
    }

    // null when the Uri can't be opened
    public static UriDescriptor open(Uri uri) {
        if (uri == null || AppContext.context == null) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = AppContext.context.getContentResolver().openFileDescriptor(uri, "r");
            return pfd == null ? null : new UriDescriptor(pfd);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public void close() {
        try {
            parcel.close();
        } catch (IOException e) {
            e.getMessage();
        }
    }
}

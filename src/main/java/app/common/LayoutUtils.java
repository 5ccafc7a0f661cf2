package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nortedex.chenyang.videopad.R;

import java.io.InputStream;

import app.log.ThumbnailInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Static helpers the screens share.
 */
public class LayoutUtils {
    /**
     * Request code to match in onRequestPermissionsResult.
     */
    public static final int REQUEST_STORAGE = 100;

    /**
     * From API 33 (TIRAMISU), media read permissions replace the storage read/write pair.
     */
    private static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
        return new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    /**
     * True only when every permission of the current set is granted.
     */
    public static boolean hasStoragePermission(Activity activity) {
        for (String permission : storagePermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, storagePermissions(), REQUEST_STORAGE);
    }

    /**
     * An empty result, as from an interrupted request, counts as not granted.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Empty string when the package can't be found.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // true when a file exists at the path (a file:// uri, as thumbnail uris are, is taken as its path)
    public static boolean checkPath(String path) {
        if (path != null && path.startsWith("file:")) path = Uri.parse(path).getPath();
        return path != null && new java.io.File(path).exists();
    }

    /**
     * Shows the busy overlay: the rotating progress image (and the panel holding it, when that is not the layout
     * itself) over the layout, with the action bar buttons disabled.
     */
    public static void showProgress(Activity activity, ImageView progressImage, ViewGroup layout, View leftButton, View rightButton) {
        // The image's parent is toggled only when it is a separate panel. That way the layout
        // itself is never hidden.
        View panel = (View) progressImage.getParent();
        if (panel != layout) panel.setVisibility(View.VISIBLE);
        progressImage.setVisibility(View.VISIBLE);
        progressImage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_loading));
        if (leftButton != null) leftButton.setEnabled(false);
        if (rightButton != null) rightButton.setEnabled(false);
    }

    /**
     * Hides the busy overlay shown by showProgress and enables the action bar buttons again.
     */
    public static void hideProgress(Activity activity, ImageView progressImage, ViewGroup layout, View leftButton, View rightButton) {
        hideProgressImage(activity, progressImage);
        View panel = (View) progressImage.getParent();
        if (panel != layout) panel.setVisibility(View.GONE);
        if (leftButton != null) leftButton.setEnabled(true);
        if (rightButton != null) rightButton.setEnabled(true);
    }

    /**
     * Stops and hides the rotating progress image.
     */
    public static void hideProgressImage(Activity activity, ImageView progressImage) {
        progressImage.clearAnimation();
        progressImage.setVisibility(View.GONE);
    }

    /**
     * An empty string counts as no text. Whitespace counts as text here, unlike isBlank.
     */
    public static boolean hasText(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * Whether the content (or file) uri can be opened.
     */
    public static boolean uriExists(Uri uri) {
        try {
            // Opening a stream is the check. Any exception, or a null stream, means false. The
            // stream is closed at once.
            InputStream stream = AppContext.context.getContentResolver().openInputStream(uri);
            if (stream == null) return false;
            stream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether a media uri lies where the app can't read it (such items are left out of the scan).
     */
    public static boolean isExcluded(String uri) {
        return !uriExists(Uri.parse(uri));
    }

    /**
     * The MediaStore thumbnail of an image: uri, id (-1: none) and file path.
     */
    public static ThumbnailInfo getImageThumbnail(int id) {
        ThumbnailInfo info = new ThumbnailInfo();
        // The cursor may be null. Then the result keeps id -1 and null uri and path.
        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(AppContext.context.getContentResolver(), id,
                MediaStore.Images.Thumbnails.MINI_KIND,
                new String[]{MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA});
        if (cursor == null) return info;
        if (cursor.moveToFirst()) {
            info.id = cursor.getInt(0);
            info.path = cursor.getString(1);
            // The uri is built from the thumbnail's own id, not the image id.
            info.uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(Integer.toString(info.id)).build().toString();
        }
        cursor.close();
        return info;
    }

    /**
     * The MediaStore thumbnail of a video: uri, id (-1: none) and file path.
     */
    public static ThumbnailInfo getVideoThumbnail(int id) {
        ThumbnailInfo info = new ThumbnailInfo();
        // Selects the mini thumbnail row for this video id. With no row the result stays empty.
        Cursor cursor = AppContext.context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA},
                MediaStore.Video.Thumbnails.VIDEO_ID + "=? AND " + MediaStore.Video.Thumbnails.KIND + "=?",
                new String[]{Integer.toString(id), Integer.toString(MediaStore.Video.Thumbnails.MINI_KIND)}, null);
        if (cursor == null) return info;
        if (cursor.moveToFirst()) {
            info.id = cursor.getInt(0);
            info.path = cursor.getString(1);
            info.uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(Integer.toString(info.id)).build().toString();
        }
        cursor.close();
        return info;
    }

    // layout params that fit a view of the aspect width x height into the area (largest size, keeping the aspect); null while the area has no size
    public static android.view.ViewGroup.LayoutParams computeLayoutParams(android.view.ViewGroup area, android.view.View view, int width, int height) {
        if (area == null || view == null || area.getWidth() <= 0 || area.getHeight() <= 0 || width <= 0 || height <= 0)
            return null;
        // Example: area 1080x1920 and aspect 16x9 gives scale min(67.5, 213.3) = 67.5, so the view
        // becomes 1080x607.
        float scale = Math.min((float) area.getWidth() / width, (float) area.getHeight() / height);
        android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
        // The view's own params object is changed and returned.
        if (params == null) return null;
        params.width = (int) (width * scale);
        params.height = (int) (height * scale);
        return params;
    }

    // the first start is over: remember this version, so the next start uses the short first-layout delay
    public static void saveConfig(Activity activity) {
        // Stores the current version under "verName" in "First.ini".
        activity.getSharedPreferences("First.ini", Context.MODE_PRIVATE).edit()
                .putString("verName", getVersionName(activity)).apply();
    }

    public static void enableViews(ViewGroup group) {
        setViewsEnabled(group, true);
    }

    public static void disableViews(ViewGroup group) {
        setViewsEnabled(group, false);
    }

    /**
     * Walks the whole subtree. The group's own enabled state is left as it is.
     */
    private static void setViewsEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup)
                setViewsEnabled((ViewGroup) child, enabled);
        }
    }

    public static boolean isBlank(String text) {
        // Whitespace-only text counts as blank.
        return text == null || text.trim().isEmpty();
    }

    // export file name: the title plus the time, e.g. "trip_20240501093000.mp4"
    public static String makeOutputName(String title) {
        String time = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).format(new java.util.Date());
        // Characters not allowed in file names become "_", e.g. "a/b:c" becomes "a_b_c_" plus a
        // 14-digit time. Locale.US keeps those digits ASCII.
        return title.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + time + ".mp4";
    }

    // export file path under the public Movies/VideoPad folder (before Android Q); null when it can't be made
    public static String makeOutputPath(Activity activity, String title) {
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_MOVIES), "VideoPad");
        // Null when the folder is missing and can't be created.
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        return new java.io.File(dir, makeOutputName(title)).getAbsolutePath();
    }

    // a pending MediaStore video entry (type 0 = video) under Movies/VideoPad to export into (Android Q+)
    public static Uri createVideoUri(String name, int type) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_MOVIES + "/VideoPad");
        // The pending flag keeps the entry out of other apps' view until publishVideo clears it.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        return AppContext.context.getContentResolver().insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
    }

    // the export is written: clear the pending flag so the video shows in the gallery (Android Q+)
    public static void publishVideo(int id, Uri uri, Activity activity) {
        // Without a uri, one is built from the id.
        if (uri == null && id >= 0)
            uri = android.content.ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), id);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        activity.getContentResolver().update(uri, values, null, null);
    }

    // the export is written: have the media scanner add the file to the gallery (before Android Q)
    public static void scanVideo(String path, Activity activity, int type) {
        // Fire and forget: no completion callback is given.
        android.media.MediaScannerConnection.scanFile(activity, new String[]{path},
                new String[]{"video/mp4"}, null);
    }
}

/*
 * Serves photos and videos that a test adds, as a content provider registered under the "media"
 * authority, each backed by a real file in the app's cache directory. The static items list is the
 * shared state: install clears it and registers the provider, addPhoto, addVideo and the app's own
 * inserts append to it, and query, openFile, getType and update look entries up in it by the id
 * and type in the URI. Call install before adding items, because ids count from the list's size.
 * registerVideoData makes Robolectric's media shadows answer for every added video, so call it
 * before the app opens one.
 */
package com.nortedex.chenyang.videopad;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's MediaStore for tests: a provider under the "media" authority that serves the photos and videos a
 * test adds (real files), with the columns the app reads, newest first.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * One media entry: its id numbers it in the list, video picks the collection, and the other
     * fields feed the cursor columns and the files opened.
     */
    public static class Item {
        public long id;
        public boolean video;
        public String bucket;
        public long dateAdded;   // seconds
        public double latitude;
        public double longitude;
        public long duration;    // ms, videos
        public File file;
        public ContentValues values = new ContentValues();  // what the app inserted or updated

        /**
         * Builds the item's URI as the images or video external collection URI with the id
         * appended, e.g. a video with id 3 gives .../video/media/3.
         */
        public Uri uri() {
            Uri base = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return base.buildUpon().appendPath(Long.toString(id)).build();
        }
    }

    /**
     * Static and shared by the tests and whichever provider instance Robolectric builds; the list
     * order decides ids and the sort tiebreak in query.
     */
    public static final List<Item> items = new ArrayList<>();

    public static void install() {
        // Clearing first restarts ids at 1, so the first item a test adds is always id 1.
        items.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    /** A 64x48 JPEG photo, GPS-tagged unless latitude and longitude are both 0. */
    public static Item addPhoto(String bucket, long dateAdded, double latitude, double longitude) throws IOException {
        Item item = add(false, bucket, dateAdded, ".jpg");
        // Writes an all-black 64x48 image as a real JPEG, so decoders in the app read genuine
        // image data.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", item.file);
        // EXIF is the only place the position is stored, because query serves null for the
        // latitude and longitude columns.
        if (latitude != 0 || longitude != 0) {
            ExifInterface exif = new ExifInterface(item.file.getAbsolutePath());
            exif.setLatLong(latitude, longitude);
            exif.saveAttributes();
        }
        // Kept on the item only so tests can compare against it; nothing in the provider reads
        // them.
        item.latitude = latitude;
        item.longitude = longitude;
        return item;
    }

    /** A video: the app's own one-second tutorial clip copied under a new name. */
    public static Item addVideo(String bucket, long dateAdded) throws IOException {
        Item item = add(true, bucket, dateAdded, ".mp4");
        java.nio.file.Files.copy(new File("src/main/assets/media/ue.mp4").toPath(), item.file.toPath());
        // Matches the one-second length that registerVideoData reports, so the cursor's duration
        // column and the extractor agree.
        item.duration = 1000;
        return item;
    }

    /** Registers with Robolectric's MediaExtractor and MediaMetadataRetriever what the added videos hold (those of
     *  ue.mp4: H.264 64x64 at 10 fps and AAC 44.1 kHz stereo, 1 s; a frame at 0 and at 1001 ms), keyed by the file's
     *  content, so every descriptor the app opens on one of the videos finds them. */
    public static void registerVideoData() throws IOException {
        // Every file descriptor Robolectric's DataSource sees is turned into a key from its bytes.
        // All added videos are byte-for-byte copies of ue.mp4, so each of them maps to the one
        // source registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> contentKey(fd));
        DataSource source = DataSource.toDataSource(
                contentKey(java.nio.file.Files.readAllBytes(new File("src/main/assets/media/ue.mp4").toPath())));
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 64);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        // Each track gets 16 zero bytes as its sample data.
        ShadowMediaExtractor.addTrack(source, video, new byte[16]);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(source, audio, new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(source, 1_001_000L, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
    }

    /**
     * The key is the content length plus Arrays.hashCode of the bytes, e.g. 3 bytes give
     * "content:3:" followed by that hash; equal files always give equal keys.
     */
    private static String contentKey(byte[] content) {
        return "content:" + content.length + ":" + java.util.Arrays.hashCode(content);
    }

    private static String contentKey(java.io.FileDescriptor fd) {
        try {
            java.nio.channels.FileChannel channel = new java.io.FileInputStream(fd).getChannel();
            // The whole file is read into one array, so its size must fit in an int.
            java.nio.ByteBuffer content = java.nio.ByteBuffer.allocate((int) channel.size());
            // The positional read starts at 0 and leaves the channel's own position untouched, so
            // the app's later reads on the same descriptor are not moved; the loop ends when the
            // buffer is full or a read returns 0 or -1.
            while (content.hasRemaining() && channel.read(content, content.position()) > 0) { }
            return contentKey(content.array());   // the channel is not closed: the app closes its descriptor
        } catch (IOException e) {
            // On a read failure the descriptor's own string becomes the key, and no registered
            // source is keyed that way.
            return fd.toString();
        }
    }

    private static Item add(boolean video, String bucket, long dateAdded, String suffix) {
        Item item = new Item();
        // Ids are 1-based from the list size, e.g. the third item added after install gets id 3
        // and the file 3.jpg or 3.mp4.
        item.id = items.size() + 1;
        item.video = video;
        item.bucket = bucket;
        item.dateAdded = dateAdded;
        // mkdirs is harmless when the folder already exists, so every item lands in the same
        // cache/DCIM folder.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        dir.mkdirs();
        item.file = new File(dir, item.id + suffix);
        items.add(item);
        return item;
    }

    /**
     * Both the id and the kind must match, so .../images/media/2 finds photo 2 and never video 2;
     * a URI naming no item gives null.
     */
    private static Item find(Uri uri) {
        String last = uri.getLastPathSegment();
        for (Item item : items) {
            if (Long.toString(item.id).equals(last) && uri.getPath().contains(item.video ? "/video/" : "/images/")) return item;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only image and video URIs are served; for any other path the query returns null and no
        // cursor.
        boolean video = uri.getPath().contains("/video/");
        if (!uri.getPath().contains("/images/") && !video) return null;
        // When the URI names one item, only that row is returned; otherwise every item of the
        // asked kind is returned.
        Item single = find(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Item> newestFirst = new ArrayList<>(items);
        // Sorted newest first by dateAdded in seconds; List.sort is stable, so items with equal
        // times keep the order they were added in.
        newestFirst.sort((a, b) -> Long.compare(b.dateAdded, a.dateAdded));
        for (Item item : newestFirst) {
            if (item.video != video || (single != null && single != item)) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = column(item, projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Maps one requested column to the item's value; any column not listed reads as 0, and so does
     * duration for a photo.
     */
    private static Object column(Item item, String name) {
        switch (name) {
            case "_id": return item.id;
            case "date_added": return item.dateAdded;
            case "bucket_display_name": return item.bucket;
            // since Android 10 MediaStore no longer serves a photo's place (always null): apps read the EXIF
            case "latitude": return null;
            case "longitude": return null;
            case "duration": return item.duration;
            case "_data": return item.file.getAbsolutePath();
            case "_display_name": return item.file.getName();
            case "_size": return item.file.length();
            default: return 0;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Item item = find(uri);
        if (item == null) throw new FileNotFoundException(uri.toString());
        // Any mode containing "w" opens read-write and creates the file, appending if it also has
        // "a" and truncating if not; "r" opens read-only.
        int access = mode.contains("w") ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                | (mode.contains("a") ? ParcelFileDescriptor.MODE_APPEND : ParcelFileDescriptor.MODE_TRUNCATE)
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(item.file, access);
    }

    /** As MediaStore serves ContentResolver.loadThumbnail: a video asked for as an image gets a 64x64 JPEG. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        Item item = find(uri);
        if (item == null || !item.video || !mimeTypeFilter.startsWith("image/")) {
            // Anything other than an image asked of a video falls through to ContentProvider's
            // default handling.
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        // The thumbnail is rewritten next to the video on every call, so each caller gets a fresh
        // 64x64 file.
        File thumbnail = new File(item.file.getPath() + ".thumbnail.jpg");
        try {
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", thumbnail);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // The descriptor starts at offset 0 with UNKNOWN_LENGTH, so readers go on to the end of
        // the file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        Item item = find(uri);
        return item == null ? null : item.video ? "video/mp4" : "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The kind comes from the URI path, the bucket from relative_path and the time from the
        // clock in seconds; the file is named from the id and display name, e.g. "4_clip.mp4".
        Item item = add(uri.getPath().contains("/video/"), values.getAsString("relative_path"),
                System.currentTimeMillis() / 1000, "_" + values.getAsString("_display_name"));
        // The app's values are kept whole, so tests can check exactly what it wrote.
        item.values.putAll(values);
        return item.uri();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports 0 rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Merges the new values into the item's recorded values; an unknown URI changes nothing
        // and returns 0.
        Item item = find(uri);
        if (item == null) return 0;
        item.values.putAll(values);
        return 1;
    }
}

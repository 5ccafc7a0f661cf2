/*
 * Builds an in-memory catalogue of the device's images and videos from MediaStore, grouped by
 * album (bucket display name) into two maps. scanMedia clears both maps and reads images, then
 * videos, newest first. It turns each cursor row into a MediaItem and appends it to its album's
 * list, then countItems totals the items. On API 29 and above, a second pass opens each original
 * file whose stored location is near zero, reads its EXIF GPS and broadcasts progress. The loading
 * and scanning flags mark the two phases, and app must be assigned before scanMedia runs.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.nortedex.chenyang.videopad.MyApplication;

import androidx.exifinterface.media.ExifInterface;

import app.common.AppContext;
import app.common.LayoutUtils;
import app.log.ThumbnailInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * 媒体类型 数据仓库
 */
public class MediaLibrary {
    /**
     * scanMedia reads these columns by index: 0 id, 1 orientation, 2 date added in seconds, 3
     * album name, 4 latitude, 5 longitude, 6 file path. Reordering this array breaks those reads.
     */
    public static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media.DATA
    };

    /**
     * Same index layout as IMAGE_PROJECTION, except that index 1 holds the duration, which is read
     * with getLong into MediaItem.duration.
     */
    public static final String[] VIDEO_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.LATITUDE,
            MediaStore.Video.Media.LONGITUDE,
            MediaStore.Video.Media.DATA
    };
    public String logTag;
    /**
     * Supplies the ContentResolver and the broadcast sender for scanMedia, which dereferences it
     * without a null check, so it must be set first.
     */
    public MyApplication app = null;

    /**
     * Total number of items across both album maps. It stays -1 until countItems runs and is the
     * divisor for the GPS progress percentage.
     */
    public int totalCount = -1;

    /**
     * 选中的媒体项目（导入用）
     */
    public final List<MediaLibrary.MediaItem> selectedItems = new ArrayList<MediaLibrary.MediaItem>();

    /**
     * 以相册分类的图片库
     */
    public final Map<String, List<MediaLibrary.MediaItem>> imagesByBucket = new HashMap<>();

    /**
     * 以相册分类的视频库
     */
    public final Map<String, List<MediaLibrary.MediaItem>> videosByBucket = new HashMap<>();

    /**
     * 全媒体库
     */
    public final List<MediaLibrary.MediaItem> allItems = new ArrayList<MediaLibrary.MediaItem>();

    /**
     * 读取中
     */
    public boolean loading = false;

    /**
     * 扫描中（含获取位置情報）
     */
    public boolean scanning = false;

    static {
        Pattern.compile(".*[1-9].*");
    }

    /**
     * 构造方法
     */
    public MediaLibrary() {
        // Strips the package from the fully qualified class name and then adds the "cyVP " prefix,
        // giving "cyVP MediaLibrary".
        this.logTag = MediaLibrary.class.getName();
        this.logTag = this.logTag.substring(this.logTag.lastIndexOf('.') + 1);
        this.logTag = "cyVP " + this.logTag;
    }

    /**
     * 读取媒体
     */
    public synchronized void scanMedia() {
        // Returns at once while loading is set, leaving both maps as they are.
        if (loading) {
            return;
        }
        // loading covers only the two cursor reads, while scanning stays true until the GPS pass
        // also ends, so the two flags differ during that pass.
        loading = true;
        scanning = true;
        // 重新扫描时清空上次的结果
        imagesByBucket.clear();
        videosByBucket.clear();

        // 获取图像库的内容解析器
        ContentResolver rs = this.app.getContentResolver();
        // 按时间新旧排序ソート
        Cursor cursor = rs.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        // When the image query yields no cursor, both flags are reset and the scan ends before
        // videos are read or countItems runs, so totalCount keeps its previous value.
        if (cursor == null) {
            loading = false;
            scanning = false;
            return;
        }

        // Rows arrive newest first because of the DATE_ADDED DESC order, so each album list also
        // stays newest first as items are appended.
        while (cursor.moveToNext()) {
            MediaLibrary.MediaItem item = new MediaLibrary.MediaItem();

            // 标识id
            int id = cursor.getInt(0);

            /// 系统版本29以上不可直接使用文件路径
            String filePath = cursor.getString(6);

            // 原始文件Uri
            String path = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build().toString();

            // 存在于不可访问领域，以扫描外跳転
            if (LayoutUtils.isExcluded(path)) {
                // Excluded items never enter any map, so they are neither counted nor checked for
                // GPS.
                continue;
            }

            ThumbnailInfo thumb;
            // On API 29 and above, an empty ThumbnailInfo is stored, so the thumbnail fields take
            // that object's defaults; older versions look the thumbnail up by media id.
            if (Build.VERSION.SDK_INT >= 29) {
                thumb = new ThumbnailInfo();
            } else {
                thumb = LayoutUtils.getImageThumbnail(id);
            }

            item.path = path;
            item.mediaId = id;
            item.filePath = filePath;
            item.thumbnailUri = thumb.uri;
            item.thumbnailId = thumb.id;
            item.thumbnailPath = thumb.path;
            item.orientation = cursor.getInt(1);
            // DATE_ADDED is in seconds; getDateAddedMillis converts it to milliseconds.
            item.dateAdded = cursor.getInt(2);

            // 系统版本29加地理位置情報
            double latitude, longitude;
            // On API 29 and above, hasGps=false marks an item whose MediaStore location is near
            // zero, for example (0.0005, 0.0), so that the later EXIF pass retries it. Below 29,
            // hasGps keeps its default false and no EXIF pass runs.
            if (Build.VERSION.SDK_INT >= 29) {
                item.hasGps = true;
                latitude = cursor.getDouble(4);
                longitude = cursor.getDouble(5);
                if (Math.abs(latitude) < 0.001 && Math.abs(longitude) < 0.001) {
                    item.hasGps = false;
                }
            } else {
                latitude = cursor.getDouble(4);
                longitude = cursor.getDouble(5);
            }
            item.latitude = latitude;   // 图片纬度
            item.longitude = longitude; // 图片经度

            // 类型，图片
            item.mediaType = 3;

            // 图片按照相册分类
            String bucketName = cursor.getString(3);
            // Album names group the items, and a null bucket name is a valid HashMap key that
            // collects all such rows in one list.
            if (this.imagesByBucket.containsKey(bucketName)) {

                // 存在添加相册
                List<MediaItem> album = this.imagesByBucket.get(bucketName);
                Objects.requireNonNull(album);
                album.add(item);
                item = null;
            } else {
                // 新相册Map中添加
                List<MediaItem> newAlbum = new ArrayList<>();
                newAlbum.add(item);
                this.imagesByBucket.put(bucketName, newAlbum);
                item = null;
                newAlbum = null;
            }
        }

        cursor.close();

        // 获取视频库的内容解析器
        rs = this.app.getContentResolver();
        // 按时间新旧排序ソート
        cursor = rs.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VIDEO_PROJECTION,
                null,
                null,
                MediaStore.Video.Media.DATE_ADDED + " DESC");

        // 无视频库时仍统计图片并读取位置
        while (cursor != null && cursor.moveToNext()) {

            // 标识id
            int id = cursor.getInt(0);

            /// 系统版本29以上不可直接使用文件路径
            String filePath = cursor.getString(6);

            // 原始地址URI
            String path = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build().toString();

            // 存在于不可访问领域，以扫描外跳転
            if (LayoutUtils.isExcluded(path)) {
                continue;
            }

            ThumbnailInfo thumb;
            // Thumbnails follow the same rule as for images, using the video thumbnail lookup
            // below API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                thumb = new ThumbnailInfo();
            } else {
                thumb = LayoutUtils.getVideoThumbnail(id);
            }

            // 创建图片项，包含视频
            MediaLibrary.MediaItem item = new MediaLibrary.MediaItem();
            item.path = path;               // 原始地址URI
            item.mediaId = id;              // 标识ID
            item.filePath = filePath;       // 文件完整地址
            item.thumbnailUri = thumb.uri;     // 缩略图Uri
            item.thumbnailId = thumb.id; // 缩略图id
            item.thumbnailPath = thumb.path;  // 缩略图文件路径

            // 添加日期
            item.dateAdded = cursor.getInt(2);

            // 系统版本29加地理位置情報
            double latitude, longitude;
            if (Build.VERSION.SDK_INT >= 29) {
                item.hasGps = true;
                latitude = cursor.getDouble(4);
                longitude = cursor.getDouble(5);
                if (Math.abs(latitude) < 0.001 && Math.abs(longitude) < 0.001) {
                    item.hasGps = false;
                }
            } else {
                latitude = cursor.getDouble(4);
                longitude = cursor.getDouble(5);
            }
            item.latitude = latitude;       // 纬度
            item.longitude = longitude;     // 经度

            // Duration comes from projection index 1; image items leave this field at 0.
            item.duration = cursor.getLong(1);     // 视频长度

            // 类型 0:视频；3:图片
            item.mediaType = 0;
            item.orientation = 0;           // 图片旋转角度，对应视频暂为0

            // 视频按照相册分类
            String bucketName = cursor.getString(3);
            // Same album grouping as for images but into videosByBucket, so one bucket name can
            // appear in both maps.
            if (this.videosByBucket.containsKey(bucketName)) {
                // 存在相册中添加
                List<MediaLibrary.MediaItem> album = this.videosByBucket.get(bucketName);
                Objects.requireNonNull(album);
                album.add(item);
                item = null;
            } else {
                // 新相册Map中添加
                List<MediaLibrary.MediaItem> newAlbum = new ArrayList<>();
                newAlbum.add(item);
                this.videosByBucket.put(bucketName, newAlbum);
                item = null;
                newAlbum = null;
            }
        }

        if (cursor != null) cursor.close();
        // loading clears here, before the GPS pass, while scanning remains true until the end of
        // the method.
        loading = false;

        // totalCount must be current before the GPS pass because it divides the progress count.
        countItems();

        // 系统版本29以上，从原始文件读取GPS
        if (Build.VERSION.SDK_INT >= 29) {
            // checkedCount counts the items processed across images and videos together, and
            // progressRate holds the last percentage broadcast.
            int checkedCount = 0;
            int progressRate = 0;

            // 读取图片读取并加上GPS
            for (Map.Entry<String, List<MediaLibrary.MediaItem>> photoMap : this.imagesByBucket.entrySet()) {

                // 按照相册读取全部图片
                String bucketStr = photoMap.getKey();
                List<MediaLibrary.MediaItem> currentList = this.imagesByBucket.get(bucketStr);
                for (int i = 0; i < Objects.requireNonNull(currentList).size(); i++) {
                    MediaLibrary.MediaItem tempItem = currentList.get(i);

                    // 系统版本29以上首次尝试获取位置情報GPS
                    if (Math.abs(tempItem.latitude) < 0.001 && Math.abs(tempItem.longitude) < 0.001 && !tempItem.hasGps) {
                        tempItem.hasGps = true;
                        try {
                            // 获取原始文件Uri
                            Uri photoUri = MediaStore.setRequireOriginal(Uri.parse(tempItem.path));
                            try (InputStream inputStream = AppContext.context.getContentResolver().openInputStream(photoUri)) {
                                if (inputStream != null) {
                                    // 原始文件流
                                    ExifInterface exif = new ExifInterface(inputStream);
                                    // getLatLong returns null when the file has no usable GPS
                                    // tags, which leaves the stored near-zero coordinates in
                                    // place.
                                    double[] locations = exif.getLatLong();
                                    if (locations != null) {
                                        tempItem.latitude = locations[0];
                                        tempItem.longitude = locations[1];
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while opening or parsing the stream is only logged,
                                // and the item still counts toward progress.
                                e.printStackTrace();
                            }
                            photoUri = null;
                        } catch (NoSuchMethodError e) {
                            e.printStackTrace();
                            // 无法获取原始Uri时不计入进度
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    checkedCount = checkedCount + 1;
                    // Integer percentage: with 50 items checked out of a totalCount of 400, this
                    // gives 12.
                    int currProgress = checkedCount * 100 / this.totalCount;
                    // A broadcast goes out only when the rate rises by more than 5 points, for
                    // example from 0 to 6, so each pass sends at most 16.
                    if (currProgress - progressRate > 5) {
                        // 创建进度条消息
                        Intent intent2 = new Intent();
                        intent2.putExtra("rate", currProgress); // 进度率
                        intent2.putExtra("type", 1);            // 进度条類型，1为位置情報
                        intent2.setAction("Location Collecting Progress");
                        // Limiting the intent to this app's package keeps the progress broadcast
                        // from reaching other apps.
                        intent2.setPackage(this.app.getPackageName());
                        this.app.sendBroadcast(intent2);

                        progressRate = currProgress;
                    }
                }
                currentList = null;
            }

            // 读取视频信息并加上GPS
            for (Map.Entry<String, List<MediaLibrary.MediaItem>> photoMap : this.videosByBucket.entrySet()) {

                // 按照相册读取全部视频
                String bucketStr = photoMap.getKey();
                List<MediaLibrary.MediaItem> currentList = this.videosByBucket.get(bucketStr);
                for (int i = 0; i < Objects.requireNonNull(currentList).size(); i++) {
                    MediaLibrary.MediaItem tempItem = currentList.get(i);

                    // 系统版本29以上首次尝试获取位置情報GPS
                    if (Math.abs(tempItem.latitude) < 0.001 && Math.abs(tempItem.longitude) < 0.001 && !tempItem.hasGps) {
                        tempItem.hasGps = true;
                        try {
                            // 获取原始文件Uri
                            Uri photoUri = MediaStore.setRequireOriginal(Uri.parse(tempItem.path));
                            try (InputStream inputStream = AppContext.context.getContentResolver().openInputStream(photoUri)) {
                                if (inputStream != null) {
                                    // 原始文件流
                                    ExifInterface exif = new ExifInterface(inputStream);

                                    // A null result leaves the video's coordinates unchanged, just
                                    // as for images.
                                    double[] locations = exif.getLatLong();
                                    if (locations != null) {
                                        tempItem.latitude = locations[0];
                                        tempItem.longitude = locations[1];
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            photoUri = null;
                        } catch (NoSuchMethodError e) {
                            e.printStackTrace();
                            // 无法获取原始Uri时不计入进度
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    checkedCount = checkedCount + 1;
                    // Same percentage formula and the same more-than-5-point threshold as in the
                    // image loop.
                    int currProgress = checkedCount * 100 / this.totalCount;
                    if (currProgress - progressRate > 5) {
                        // 创建进度条消息
                        Intent intent2 = new Intent();
                        intent2.putExtra("rate", currProgress); // 进度率
                        intent2.putExtra("type", 1);            // 进度条類型，1为位置情報
                        intent2.setAction("Location Collecting Progress");
                        intent2.setPackage(this.app.getPackageName());
                        this.app.sendBroadcast(intent2);

                        progressRate = currProgress;
                    }
                }
                currentList = null;
            }
        }

        // scanning clears only after both GPS loops, or straight after countItems below API 29.
        scanning = false;
    }

    /**
     * 统计项目个数
     *
     * @return 项目总数
     */
    public final int countItems() {
        // Recomputes the total from scratch on each call: albums of 3 and 5 images plus one of 2
        // videos give 10, which is stored and also returned.
        this.totalCount = 0;
        for (Map.Entry<String, List<MediaLibrary.MediaItem>> photoMap : this.imagesByBucket.entrySet()) {
            // 按照相册读取全部图片
            String bucketStr = photoMap.getKey();
            List<MediaLibrary.MediaItem> currentList = this.imagesByBucket.get(bucketStr);
            // A null list is skipped rather than throwing.
            if (currentList == null)
                continue;

            this.totalCount += currentList.size();
            currentList = null;
        }
        for (Map.Entry<String, List<MediaLibrary.MediaItem>> photoMap : this.videosByBucket.entrySet()) {

            // 按照相册读取全部视频
            String bucketStr = photoMap.getKey();
            List<MediaLibrary.MediaItem> currentList = this.videosByBucket.get(bucketStr);
            if (currentList == null)
                continue;

            this.totalCount += currentList.size();
            currentList = null;
        }
        return this.totalCount;
    }

    /**
     * 按照相册获取项目目录条目
     *
     * @param key 待查询的数据特征
     * @return 项目目录条目
     */
    public List<MediaLibrary.MediaItem> getImagesByBucket(final String key) {
        // Returns the stored list itself, or null for an album with no images, so changes made by
        // the caller alter the library.
        return this.imagesByBucket.get(key);
    }

    /**
     * 按照相册获取影片目录条目
     *
     * @param key 待查询的数据特征
     * @return 项目目录条目
     */
    public List<MediaLibrary.MediaItem> getVideosByBucket(final String key) {
        // Same as getImagesByBucket but for videos, returning null for an album with no videos.
        return this.videosByBucket.get(key);
    }

    /**
     * 媒体项目(视频&图片)
     */
    public static class MediaItem {
        public int mediaId;            // 标识id
        public String filePath;        // 文件完整地址
        public long duration;   // 视频长度
        public String path;            // 文件Uri
        public double latitude;    // 加入纬度GPS
        public double longitude;   // 加入经度GPS
        public boolean hasGps;     // 是否已有或已尝试获取GPS

        /**
         * 创建日
         */
        public long dateAdded;

        /**
         * 媒体类型 0:视频；3:图片
         */
        public int mediaType;

        /**
         * 旋转角度
         */
        public int orientation;

        /**
         * 缩略图Uri
         */
        public String thumbnailUri;

        /**
         * 缩略图id（小于0：无）
         */
        public int thumbnailId;

        /**
         * 缩略图文件路径
         */
        public String thumbnailPath;

        /**
         * 添加时间（毫秒）
         *
         * @return 毫秒カウント
         */
        public long getDateAddedMillis() {
            // For example, 1,500 s gives 1,500,000 ms.
            return this.dateAdded * 1000L; // 转换seconds to milliseconds
        }

    }
}

/*
 * Base class for timeline segments. It holds a segment's place in a project (track, index, start
 * and end times, length, decode window) plus its source and thumbnail references, with defaults
 * that subclasses such as the image segment override. open() validates a source, and
 * setOutputSize() sets the frame size that render(), getBitmap() and getFrame() work against; here
 * those three return null. Each setter with a saveToProject flag changes the field, then issues an
 * UPDATE on the segment_info row matched by segment_id, track_id and project_id, ignoring database
 * errors. Two static helpers create and delete a 160x160 JPEG thumbnail in the project's folder
 * under AppContext.projectsDir.
 */
package app.timeline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import app.common.AppContext;
import app.common.LayoutUtils;
import app.log.ErrorReporter;
import app.base.BaseTrack;

/**
 * 片段基类
 */
public class Segment extends BaseTrack {

    // 片段所属轨道ID
    public int trackId;
    // 片段在轨道中的索引位置与片段类型
    public int index, type;
    // 片段的id以及所属工程ID
    public int segmentId;
    /**
     * Bound as a query argument in every UPDATE, while the numeric ids are written into the SQL
     * text.
     */
    public String projectId;
    // 片段开始时间点、结束时间点与长度
    public long startTime, endTime, length;
    // 当前游标
    public double offset = 0;
    // 打开文件时解析出的uri
    public Uri uri;
    // 说明
    public String description = "";
    // 图片的uri、旋转角度和id
    public String imageUri;
    /**
     * imageRotate is the angle in degrees that ImageSegment passes to Matrix.setRotate; imageId
     * starts at -1.
     */
    public int imageRotate, imageId;
    // 缩略图的路径、uri和id
    public String thumbnailPath = "", thumbnailUri;
    public long thumbnailId;
    // 0和2表示保持比例留边显示，其他值表示裁剪去掉多的部分
    public int displayType;
    public int decodeType;
    // 生成方式
    public int birthType;
    // 状态
    public int state;
    public long timestamp;

    /**
     * Set from open() and cleared when decoding fails in ImageSegment; checked before any bitmap
     * is produced.
     */
    public boolean loaded;
    /**
     * avId starts at -1; avId and relateTime are written to av_id and relate_time by their
     * setters.
     */
    public int avId, relateTime;
    public int decodeIndex;

    public int muteState;

    // 输出尺寸
    public int viewWidth, viewHeight;

    /**
     * Bounds of the decode window; setting either one recomputes length as end minus start.
     */
    public int startDecodeTime, endDecodeTime;

    public double scaleRatio;

    /**
     * displayType defaults to 1, which ImageSegment treats as crop-to-fill. The output size starts
     * at AppContext's global output size until setOutputSize() changes it.
     */
    public Segment(int birthType, int segmentId, int trackId, String projectId, int index) {
        super(1);
        this.segmentId = segmentId;
        this.trackId = trackId;
        this.projectId = projectId;
        this.index = index;
        this.birthType = birthType;

        imageId = -1;
        imageUri = "";
        thumbnailId = -1;
        thumbnailUri = "";
        imageRotate = 0;
        muteState = 0;
        decodeIndex = -1;
        startDecodeTime = 0;
        endDecodeTime = 0;
        loaded = false;
        scaleRatio = 0;
        avId = -1;
        relateTime = 0;
        displayType = 1;
        viewWidth = AppContext.outputWidth;
        viewHeight = AppContext.outputHeight;
        uri = null;
    }

    /**
     * Returns the path of the written JPEG, or null on a bad argument, missing projects directory,
     * unreadable source or write failure. Only segment types 3 (image) and 0 (media file) are
     * accepted. The name uses projectId and trackId only, e.g. project 7 and track 2 give
     * 7_2_thumbnail.jpg, so a later call for the same pair overwrites the file.
     */
    public static String createThumbnail(Uri avUri, int segmentType, String projectTitle, int projectId, int trackId) {

        Bitmap thumbnail = null;

        // 检查参数
        if (avUri == null) return null;
        if (projectTitle == null) return null;
        if (segmentType != 3 && segmentType != 0) return null;

        // 获得存放配置文件的目录
        String configDirPath = AppContext.projectsDir;
        if (configDirPath == null) return null;

        String projectDirPath = "";
        try {
            // mkdir creates only the last folder, so projectsDir itself must already exist or null
            // is returned.
            projectDirPath = configDirPath + File.separator + projectTitle;
            File file = new File(projectDirPath);
            // 工程配置信息目录不存在，尝试新建
            if (!file.exists()) {
                if (!file.mkdir()) {
                    return null;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, AppContext.logDatabase);
            return null;
        }

        // 获得缩略图bitmap，如果是图片，缩放裁剪为160x160；如果是媒体文件，取开头的帧
        if (segmentType == 3) {
            try {
                UriDescriptor parcelFd = null;
                parcelFd = UriDescriptor.open(avUri);

                if (parcelFd == null) return null;

                // For images the whole file is decoded from the descriptor, then scaled and
                // centre-cropped to 160x160; OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the
                // full-size bitmap.
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFd.descriptor);
                thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 160, 160, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                if (bitmap != null && bitmap != thumbnail) bitmap.recycle();

                parcelFd.close();

            } catch (Exception e) {
                return null;
            }

        } else {

            try {
                UriDescriptor parcelFd = UriDescriptor.open(avUri);

                if (parcelFd == null) return null;

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // 获取文件信息
                retriever.setDataSource(parcelFd.descriptor);
                parcelFd.close();

                // Takes the sync frame closest to time 0 and releases the retriever before
                // scaling; a missing frame returns null.
                Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                retriever.release();
                if (bitmap == null) return null;
                thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 160, 160, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } catch (Exception e) {
                return null;
            }
        }

        // Both branches leave thumbnail null on failure, which ends here with null.
        if (thumbnail == null) return null;

        // 存储图片文件
        String path = projectDirPath + File.separator;

        String thumbnailName = projectId + "_" + trackId + "_thumbnail" + ".jpg";
        path += thumbnailName;
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(path);

            // JPEG at quality 100; the thumbnail bitmap is recycled on every path below, on
            // success or failure, so only the file remains.
            boolean success = thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            if (success == false) {
                thumbnail.recycle();
                stream.close();
                return null;
            }

            thumbnail.recycle();

            stream.close();

        } catch (Exception e) {
            thumbnail.recycle();
            try {
                if (stream != null) stream.close();
            } catch (Exception e1) {
            }
            return null;
        }

        return path;

    }

    /**
     * Removes the file createThumbnail() wrote for the same projectId and trackId, creating the
     * project folder first if it is absent. Returns false only for a null title or when that
     * folder cannot be created; a missing file, a failed delete or an exception while deleting
     * still returns true.
     */
    public static boolean deleteThumbnail(String projectTitle, int projectId, int trackId) {
        if (projectTitle == null) return false;


        String projectDirPath = "";
        try {
            projectDirPath = AppContext.projectsDir + File.separator + projectTitle;
            File file = new File(projectDirPath);
            // 工程配置信息目录不存在，尝试新建
            if (!file.exists()) {
                if (!file.mkdir()) {
                    return false;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, AppContext.logDatabase);
            return false;
        }


        String path = projectDirPath + File.separator;
        String thumbnailName = projectId + "_" + trackId + "_thumbnail" + ".jpg";
        path += thumbnailName;

        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            ErrorReporter.report(e, AppContext.logDatabase);
        }

        return true;
    }

    public void setThumbnailUri(String uri) {
        thumbnailUri = uri;
        return;
    }

    public void setThumbnailPath(String path) {
        // A null path is ignored and the previous value is kept.
        if (path == null) return;
        thumbnailPath = path;
        return;
    }

    public void setThumbnailId(int id) {
        thumbnailId = id;
        return;
    }

    public void setImageId(int id) {
        imageId = id;
        return;
    }

    public void setBirthType(int type) {
        birthType = type;
        return;
    }

    /**
     * Base default with no picture; ImageSegment overrides it.
     */
    public Bitmap render() {
        return null;
    }

    public int getSegmentId() {
        return segmentId;
    }

    // 获取片段长度
    public long getLength() {
        return length;
    }

    // 打开文件
    public boolean open(String originUri, String uri) {
        // originUri must be non-empty; it is stored in imageUri and parsed into uri, and the
        // second argument becomes description. A non-empty second argument is checked as a path
        // with LayoutUtils.checkPath, otherwise the parsed uri goes to LayoutUtils.uriExists.
        // imageUri and description stay set even when the check fails.
        if (originUri == null || originUri.isEmpty()) return false;

        this.uri = Uri.parse(originUri);
        if (this.uri == null) return false;

        imageUri = originUri;
        this.description = uri;

        if (uri != null && !uri.isEmpty()) {
            return LayoutUtils.checkPath(uri);
        } else {
            return LayoutUtils.uriExists(this.uri);
        }
    }

    // 设置输出尺寸并重置状态
    public boolean setOutputSize(int preferWidth, int preferHeight) {

        // Resets state and offset together with the size, so the position starts over; always
        // returns true.
        state = 0;
        offset = 0;
        viewWidth = preferWidth;
        viewHeight = preferHeight;
        return true;
    }

    // 读取原始数据
    public int readSample(ByteBuffer buffer, long msec) {
        // Base default: nothing is written to the buffer and 0 is returned.
        return 0;
    }

    public Bitmap getBitmap() {
        return null;
    }

    public Bitmap getFrame() {
        return null;
    }

    /**
     * Negative times are ignored. length becomes end minus start: with endDecodeTime 5000 and time
     * 1200, length is 3800. endTime is not recomputed here, unlike in setLength() and
     * setStartTime().
     */
    public void setStartDecodeTime(int time, boolean saveToProject) {
        if (time < 0) return;
        startDecodeTime = time;
        length = endDecodeTime - startDecodeTime;


        if (saveToProject) {
            // The three values are written into the SQL text as quoted literals, and only
            // projectId is bound; a failing statement is swallowed, so the field change stands
            // even when the row is not updated.
            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append("segment_info").append(" SET ");
            sql.append("start_decode_time").append("='").append(startDecodeTime).append("',");
            sql.append("end_decode_time").append("='").append(endDecodeTime).append("',");
            sql.append("segment_length").append("='").append(length);
            sql.append("' WHERE ").append("segment_id").append("='").append(segmentId).append("' AND ");
            sql.append("track_id").append("='").append(trackId).append("' AND ");
            sql.append("project_id").append("=?");


            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(sql.toString(), new Object[]{projectId});
            } catch (android.database.SQLException e) {
            }

        }
    }

    /**
     * Unlike setStartDecodeTime() there is no range check, so an end before the start gives a
     * negative length: start 2000 and end 1500 give -500.
     */
    public void setEndDecodeTime(int time, boolean saveToProject) {
        endDecodeTime = time;
        length = endDecodeTime - startDecodeTime;


        if (saveToProject) {
            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append("segment_info").append(" SET ");
            sql.append("start_decode_time").append("='").append(startDecodeTime).append("',");
            sql.append("end_decode_time").append("='").append(endDecodeTime).append("',");
            sql.append("segment_length").append("='").append(length);
            sql.append("' WHERE ").append("segment_id").append("='").append(segmentId).append("' AND ");
            sql.append("track_id").append("='").append(trackId).append("' AND ");
            sql.append("project_id").append("=?");


            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(sql.toString(), new Object[]{projectId});
            } catch (android.database.SQLException e) {
            }

        }
    }

    /**
     * endTime follows the new length from the current startTime, e.g. start 2000 and length 3000
     * give 5000. The row update also writes the current index, which setIndex() never persists on
     * its own.
     */
    public void setLength(long length, boolean saveToProject) {
        this.length = length;
        endTime = startTime + length;


        if (saveToProject) {
            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append("segment_info").append(" SET ");
            sql.append("segment_index").append("='").append(index).append("',");
            sql.append("segment_start_time").append("='").append(startTime).append("',");
            sql.append("segment_end_time").append("='").append(endTime).append("',");
            sql.append("segment_length").append("='").append(this.length);
            sql.append("' WHERE ").append("segment_id").append("='").append(segmentId).append("' AND ");
            sql.append("track_id").append("='").append(trackId).append("' AND ");
            sql.append("project_id").append("=?");


            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(sql.toString(), new Object[]{projectId});
            } catch (android.database.SQLException e) {
            }

        }
    }

    /**
     * Only changes the field and always returns false; the index reaches the database the next
     * time setLength() or setStartTime() persists.
     */
    public boolean setIndex(int index) {
        this.index = index;
        return false;
    }


    /**
     * Moves the segment and keeps its length: start 4000 with length 3000 puts endTime at 7000.
     */
    public void setStartTime(long time, boolean saveToProject) {
        startTime = time;
        endTime = startTime + length;

        if (saveToProject) {
            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append("segment_info").append(" SET ");
            sql.append("segment_index").append("='").append(index).append("',");
            sql.append("segment_start_time").append("='").append(startTime).append("',");
            sql.append("segment_end_time").append("='").append(endTime).append("',");
            sql.append("segment_length").append("='").append(length);
            sql.append("' WHERE ").append("segment_id").append("='").append(segmentId).append("' AND ");
            sql.append("track_id").append("='").append(trackId).append("' AND ");
            sql.append("project_id").append("=?");


            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(sql.toString(), new Object[]{projectId});
            } catch (android.database.SQLException e) {

            }
        }
    }

    /**
     * Persists only the av_id column, with SQL errors ignored.
     */
    public void setAvId(int avId, boolean saveToProject) {
        this.avId = avId;


        if (saveToProject) {
            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append("segment_info").append(" SET ");
            sql.append("av_id").append("='").append(avId).append("'");
            sql.append(" WHERE ").append("segment_id").append("='").append(segmentId).append("' AND ");
            sql.append("track_id").append("='").append(trackId).append("' AND ");
            sql.append("project_id").append("=?");


            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(sql.toString(), new Object[]{projectId});
            } catch (android.database.SQLException e) {

            }

        }
    }

    /**
     * Same single-column update as setAvId(), for relate_time.
     */
    public void setRelateTime(int relateTime, boolean saveToProject) {
        this.relateTime = relateTime;


        if (saveToProject) {
            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append("segment_info").append(" SET ");
            sql.append("relate_time").append("='").append(relateTime).append("'");
            sql.append(" WHERE ").append("segment_id").append("='").append(segmentId).append("' AND ");
            sql.append("track_id").append("='").append(trackId).append("' AND ");
            sql.append("project_id").append("=?");


            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(sql.toString(), new Object[]{projectId});
            } catch (android.database.SQLException e) {

            }

        }
    }

    /**
     * ImageSegment keeps using the old angle in its cached bitmap until that bitmap is released
     * and loaded again.
     */
    public void setImageRotate(int rotate, boolean saveToProject) {
        imageRotate = rotate;


        if (saveToProject) {
            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append("segment_info").append(" SET ");
            sql.append("image_rotate").append("='").append(imageRotate);
            sql.append("' WHERE ").append("segment_id").append("='").append(segmentId).append("' And ");
            sql.append("track_id").append("='").append(trackId).append("' AND ");
            sql.append("project_id").append("=?");


            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(sql.toString(), new Object[]{projectId});
            } catch (android.database.SQLException e) {
            }

        }
    }

    /**
     * Values 0 and 2 make ImageSegment fit the whole picture with margins, and other values crop
     * to fill; as with rotation, an existing cached bitmap is not rebuilt by this call.
     */
    public void setDisplayType(int type, boolean saveToProject) {
        displayType = type;

        if (saveToProject) {
            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append("segment_info").append(" SET ");
            sql.append("dis_type").append("='").append(displayType);
            sql.append("' WHERE ").append("segment_id").append("='").append(segmentId).append("' AND ");
            sql.append("track_id").append("='").append(trackId).append("' AND ");
            sql.append("project_id").append("=?");


            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(sql.toString(), new Object[]{projectId});
            } catch (android.database.SQLException e) {

            }

        }
    }


}

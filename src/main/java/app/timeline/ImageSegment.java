/*
 * Represents a still image on the timeline as a segment that lasts 3000 ms by default and turns
 * its picture into a bitmap of the output size (viewWidth x viewHeight). open() only checks the
 * source and sets loaded. load() then decodes the image through the shared ImageLoader, rotates it
 * by imageRotate and draws it into a cached bitmap, which getBitmap() and getFrame() hand out;
 * render() repeats the same steps into a new bitmap on every call. displayType picks between
 * fitting the whole picture with empty margins (0 or 2) and cropping the centre to fill the frame
 * (any other value). The cached bitmap lives until releaseBitmap() or finalize() recycles it.
 */
package app.timeline;

import android.content.ContentValues;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nortedex.chenyang.videopad.MainActivity;

import app.common.AppContext;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * 图片片段
 */
public class ImageSegment extends Segment {

    /**
     * Length of one frame in milliseconds at 25 frames per second: 1000 / 25 = 40.0.
     */
    public final double frameDuration = 1000f / 25;
    // 图片
    public Bitmap bitmap = null;
    // 输出bitmap宽高
    public int width = 0, height = 0;
    /**
     * Decode settings for every loadImageSync call in this class: memory caching on, disk caching
     * off, RGB_565 pixels; built once in the constructor.
     */
    public DisplayImageOptions loadOptions;

    /**
     * Sets type code 3 and the default 3000 ms length, and derives endTime from the current
     * startTime, giving startTime + 3000.
     */
    public ImageSegment(int birthType, int segmentId, int trackId, String projectId, int index) {
        super(birthType, segmentId, trackId, projectId, index);
        // 图片类型
        type = 3;
        // 图片片段默认3秒
        length = 3000;
        endTime = startTime + length;
        decodeType = 0;
        height = 0;
        width = 0;
        // 显示配置
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        // RGB_565 has no alpha channel; the transparent margins in fit mode come from the
        // ARGB_8888 canvas bitmap created later, not from this decoded image.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.displayer(new SimpleBitmapDisplayer());
        loadOptions = builder.build();

    }

    // 加载图片文件
    public boolean load() {
        // Returns the loaded flag: false straight away if open() has not succeeded, otherwise the
        // cached bitmap is built once. A bitmap that already exists is kept as is, so a new
        // rotation, display type or output size only takes effect after releaseBitmap().
        Bitmap tmpBitmap = null;

        // 0和2表示保持比例留边显示
        if (displayType == 0 || displayType == 2) {
            // Decoding only runs after open() has set loaded; a failed decode below clears loaded,
            // so later calls return false until open() succeeds again.
            if (loaded) {
                if (bitmap == null) {
                    try {
                        // The image is requested at the output size, then copied into a new bitmap
                        // rotated by imageRotate degrees; the unrotated copy is recycled right
                        // after.
                        if (imageRotate != 0) {
                            Matrix matrix = new Matrix();
                            matrix.setRotate(imageRotate);
                            final Bitmap orgBitmap = ImageLoader.getInstance().loadImageSync(imageUri, new ImageSize(viewWidth, viewHeight), loadOptions);
                            tmpBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, false);
                            orgBitmap.recycle();
                        } else {
                            tmpBitmap = ImageLoader.getInstance().loadImageSync(imageUri, new ImageSize(viewWidth, viewHeight), loadOptions);
                        }
                    } catch (Exception e) {
                        // 加载失败时按未加载处理
                    }
                    // Any exception from decoding or rotating leaves tmpBitmap null, which marks
                    // the segment as not loaded.
                    if (tmpBitmap == null) {
                        loaded = false;
                    } else {

                        // Only right and bottom of the returned rectangle are read, as fractions
                        // of the output width and height that the whole image is scaled into.
                        RectF cropInfo = MainActivity.getFitRect(tmpBitmap.getWidth(), tmpBitmap.getHeight(), viewWidth, viewHeight);
                        Rect cropArea = new Rect();
                        cropArea.left = 0;
                        cropArea.right = tmpBitmap.getWidth();
                        cropArea.top = 0;
                        cropArea.bottom = tmpBitmap.getHeight();
                        RectF rectF = new RectF();
                        // Centres the destination box: with viewWidth 1280 and a fraction of 0.5
                        // the image spans 640 pixels, from left 320 to right 960, leaving
                        // 320-pixel margins on each side.
                        rectF.left = (viewWidth - viewWidth * cropInfo.right) / 2;
                        rectF.right = rectF.left + viewWidth * cropInfo.right;
                        rectF.top = (viewHeight - viewHeight * cropInfo.bottom) / 2;
                        rectF.bottom = rectF.top + viewHeight * cropInfo.bottom;
                        // The canvas bitmap is ARGB_8888 and starts fully transparent, so
                        // everything outside rectF stays transparent.
                        bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        // Scales the full source, since cropArea covers all of it, into rectF with
                        // anti-aliasing; the decoded copy is then recycled because only the
                        // composed bitmap is kept.
                        canvas.drawBitmap(tmpBitmap, cropArea, rectF, paint);
                        tmpBitmap.recycle();

                        if (bitmap == null) {
                            loaded = false;
                        } else {
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                        }
                    }

                } else {
                    // A cached bitmap is reused without decoding again; only the recorded size is
                    // refreshed.
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
            }
        } else {
            // 其他值表示裁剪去掉多的部分
            if (loaded) {
                if (bitmap == null) {
                    try {
                        if (imageRotate != 0) {
                            Matrix matrix = new Matrix();
                            matrix.setRotate(imageRotate);
                            final Bitmap orgBitmap = ImageLoader.getInstance().loadImageSync(imageUri, new ImageSize(viewWidth, viewHeight), loadOptions);
                            tmpBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, false);
                            orgBitmap.recycle();
                        } else {
                            tmpBitmap = ImageLoader.getInstance().loadImageSync(imageUri, new ImageSize(viewWidth, viewHeight), loadOptions);
                        }
                    } catch (Exception e) {
                        // 加载失败时按未加载处理
                    }
                    if (tmpBitmap == null) {
                        loaded = false;
                    } else {

                        // In crop mode right and bottom are read as the share of the source width
                        // and height to keep; a value of 1 or more keeps that whole axis.
                        RectF cropInfo = MainActivity.getCropRect(tmpBitmap.getWidth(), tmpBitmap.getHeight(), viewWidth, viewHeight);
                        Rect cropArea = new Rect();
                        if (cropInfo.right < 1) {
                            // Keeps a centred band: for a 1000-pixel wide source and 0.75 the kept
                            // width is 750 and the offset is (1000 - 750) / 2 = 125, so columns
                            // 125 to 875 remain.
                            int left = (int) (tmpBitmap.getWidth() * cropInfo.right);
                            int offset = (tmpBitmap.getWidth() - left) / 2;
                            cropArea.right = tmpBitmap.getWidth() - offset;
                            cropArea.left = offset;
                        } else {
                            cropArea.right = tmpBitmap.getWidth();
                            cropArea.left = 0;
                        }
                        if (cropInfo.bottom < 1) {
                            // Rows use the same centring. Integer division rounds the offset down,
                            // so with 1000 rows and 0.333 the kept height is 333, the offset 667 /
                            // 2 = 333, and rows 333 to 667 remain, one row more than computed.
                            int top = (int) (tmpBitmap.getHeight() * cropInfo.bottom);
                            int offset = (tmpBitmap.getHeight() - top) / 2;
                            cropArea.bottom = tmpBitmap.getHeight() - offset;
                            cropArea.top = offset;
                        } else {
                            cropArea.bottom = tmpBitmap.getHeight();
                            cropArea.top = 0;
                        }
                        // The cropped band is stretched over the whole output frame, so no margins
                        // remain.
                        RectF rectF = new RectF();
                        rectF.left = 0;
                        rectF.right = viewWidth;
                        rectF.top = 0;
                        rectF.bottom = viewHeight;
                        bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        canvas.drawBitmap(tmpBitmap, cropArea, rectF, paint);
                        tmpBitmap.recycle();

                        if (bitmap == null) {
                            loaded = false;
                        } else {
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                        }
                    }

                } else {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
            }
        }


        // The result is the final loaded flag, which each failure branch above has cleared.
        if (loaded == false) {
            return false;
        } else {
            return true;
        }

    }

    // 渲染到bitmap
    @Override
    public Bitmap render() {
        // This local shadows the cached field. Each call decodes and composes a new bitmap, never
        // touches the cache or loaded, and returns null when not loaded or when decoding fails;
        // the caller owns the returned bitmap.
        Bitmap bitmap = null;

        // 0和2表示保持比例留边显示
        if (displayType == 0 || displayType == 2) {
            if (loaded) {
                Bitmap tmpBitmap = null;
                if (imageRotate != 0) {
                    try {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(imageRotate);
                        Bitmap orgBitmap = ImageLoader.getInstance().loadImageSync(imageUri, new ImageSize(viewWidth, viewHeight), loadOptions);
                        tmpBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, false);
                        orgBitmap.recycle();
                    } catch (Exception e) {
                        // 加载失败时不输出
                    }
                } else {
                    try {
                        tmpBitmap = ImageLoader.getInstance().loadImageSync(imageUri, new ImageSize(viewWidth, viewHeight), loadOptions);
                    } catch (Exception e) {
                        // 加载失败时不输出
                    }
                }
                if (tmpBitmap != null) {

                    // Same fit layout as load(): the whole image is centred in a box sized by the
                    // fractions, with transparent margins around it.
                    RectF cropInfo = MainActivity.getFitRect(tmpBitmap.getWidth(), tmpBitmap.getHeight(), viewWidth, viewHeight);
                    Rect cropArea = new Rect();
                    cropArea.left = 0;
                    cropArea.right = tmpBitmap.getWidth();
                    cropArea.top = 0;
                    cropArea.bottom = tmpBitmap.getHeight();
                    RectF rectF = new RectF();
                    rectF.left = (viewWidth - viewWidth * cropInfo.right) / 2;
                    rectF.right = rectF.left + viewWidth * cropInfo.right;
                    rectF.top = (viewHeight - viewHeight * cropInfo.bottom) / 2;
                    rectF.bottom = rectF.top + viewHeight * cropInfo.bottom;
                    bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    canvas.drawBitmap(tmpBitmap, cropArea, rectF, paint);
                    tmpBitmap.recycle();

                }
            }
        } else {
            // 其他值表示裁剪去掉多的部分
            if (loaded) {
                Bitmap tmpBitmap = null;
                if (imageRotate != 0) {
                    try {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(imageRotate);
                        Bitmap orgBitmap = ImageLoader.getInstance().loadImageSync(imageUri, new ImageSize(viewWidth, viewHeight), loadOptions);
                        tmpBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, false);
                        orgBitmap.recycle();
                    } catch (Exception e) {
                        // 加载失败时不输出
                    }
                } else {
                    try {
                        tmpBitmap = ImageLoader.getInstance().loadImageSync(imageUri, new ImageSize(viewWidth, viewHeight), loadOptions);
                    } catch (Exception e) {
                        // 加载失败时不输出
                    }
                }
                if (tmpBitmap != null) {

                    // Same centred crop as load(), stretched to the full output frame.
                    RectF cropInfo = MainActivity.getCropRect(tmpBitmap.getWidth(), tmpBitmap.getHeight(), viewWidth, viewHeight);
                    Rect cropArea = new Rect();
                    if (cropInfo.right < 1) {
                        int left = (int) (tmpBitmap.getWidth() * cropInfo.right);
                        int offset = (tmpBitmap.getWidth() - left) / 2;
                        cropArea.right = tmpBitmap.getWidth() - offset;
                        cropArea.left = offset;
                    } else {
                        cropArea.right = tmpBitmap.getWidth();
                        cropArea.left = 0;
                    }
                    if (cropInfo.bottom < 1) {
                        int top = (int) (tmpBitmap.getHeight() * cropInfo.bottom);
                        int offset = (tmpBitmap.getHeight() - top) / 2;
                        cropArea.bottom = tmpBitmap.getHeight() - offset;
                        cropArea.top = offset;
                    } else {
                        cropArea.bottom = tmpBitmap.getHeight();
                        cropArea.top = 0;
                    }

                    RectF rectF = new RectF();
                    rectF.left = 0;
                    rectF.right = viewWidth;
                    rectF.top = 0;
                    rectF.bottom = viewHeight;
                    bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    canvas.drawBitmap(tmpBitmap, cropArea, rectF, paint);
                    tmpBitmap.recycle();

                }
            }
        }

        return bitmap;
    }

    // 释放bitmap
    public void releaseBitmap() {
        // Recycling and clearing the cache makes the next load() decode again, which is how a new
        // rotation, display type or output size reaches getBitmap(); a bitmap already handed out
        // by getBitmap() becomes unusable.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Inserts one new row into segment_info from the current fields and returns 1, or -1 when
     * insert reports -1 or throws SQLException. The UPDATE statements in Segment's setters match
     * on segment_id, track_id and project_id, so they only change a segment whose row was inserted
     * here first. Decode times, av_id and relate_time are not part of this insert.
     */
    public int saveToDatabase() {

        ContentValues values = new ContentValues();
        values.put("segment_id", segmentId);
        values.put("segment_type", type);
        values.put("track_id", trackId);
        values.put("project_id", projectId);
        values.put("segment_index", index);
        values.put("segment_description", description);
        values.put("segment_length", length);
        values.put("segment_start_time", startTime);
        values.put("segment_end_time", endTime);
        values.put("decode_type", decodeType);
        values.put("brith_type", birthType);
        values.put("thumbnai_path", thumbnailPath);
        values.put("image_id", imageId);
        values.put("image_uri", imageUri);
        values.put("thumbnai_uri", thumbnailUri);
        values.put("thumbnai_id", thumbnailId);
        values.put("image_rotate", imageRotate);
        values.put("dis_type", displayType);

        try {
            if (AppContext.dbHelper.getWritableDatabase().insert("segment_info", null, values) == -1) return -1;
        } catch (SQLException e) {
            return -1;
        }

        return 1;
    }


    // 获得图片bitmap
    @Override
    public Bitmap getBitmap() {
        // Returns the cached bitmap itself, not a copy; it is null until load() has run, even when
        // loaded is true.
        if (loaded == false) return null;

        return bitmap;
    }

    /**
     * Same as getBitmap(): one still bitmap serves as every frame.
     */
    @Override
    public Bitmap getFrame() {
        if (loaded == false) return null;

        return bitmap;
    }

    /**
     * Recycles the cache when the object is garbage-collected if releaseBitmap() was never called.
     */
    @Override
    public void finalize() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    // 打开图片文件
    @Override
    public boolean open(String uri, String des) {

        // loaded only reflects that the source check in Segment.open() passed; the image is not
        // decoded until load() or render() runs.
        if (super.open(uri, des) == false) {
            loaded = false;
            return false;
        }

        loaded = true;
        return true;

    }

    // 设置输出尺寸
    @Override
    public boolean setOutputSize(int width, int height) {
        // The base call resets state and offset and stores the new size; an already cached bitmap
        // keeps its old size until releaseBitmap() and load() run.
        super.setOutputSize(width, height);
        return true;
    }


}

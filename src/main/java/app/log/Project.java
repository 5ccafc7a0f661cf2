/*
 * Holds one editing project's settings and its Timeline, and saves both through the shared
 * database helper in AppContext, across the project_info, track_info, segment_info and
 * text_segment_info tables. open is the entry point. A null id creates a folder, one project_info
 * row and five track_info rows. An existing id reads the settings back and rebuilds each saved
 * segment into its track. Either path then binds the timeline to the shared muxer writer and
 * playback controller and sets the global output size. timeline is assigned only in open, so the
 * other editing methods depend on it.
 */
package app.log;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.listener.MediaMuxerWriter;
import app.listener.PlaybackController;
import app.timeline.AudioClip;
import app.timeline.ImageSegment;
import app.timeline.ImageTrack;
import app.timeline.Segment;
import app.timeline.TextSegment;
import app.timeline.Timeline;
import app.timeline.VideoSegment;
import app.timeline.VideoTimeline;

import com.nortedex.chenyang.videopad.UILevel.MediaLibrary.MediaItem;

import app.common.AppContext;

import app.base.BaseTrack;

public class Project extends BaseTrack {
    /**
     * Decimal text of the creation time in milliseconds. It also names the project's folder under
     * AppContext.projectsDir and keys the project's rows in every table.
     */
    public String projectId;
    /**
     * Formatted as yyyy/MM/dd HH:mm:ss in the default format locale. A new project also uses it as
     * its first title.
     */
    public String dateTime; //工程保存时间
    public String title; //工程标题

    /**
     * Null until open assigns it. Each call to open replaces it with a fresh Timeline.
     */
    public Timeline timeline;

    /**
     * open sets both listeners to the shared AppContext instances. This class stores them but
     * never reads them.
     */
    public PlaybackController changeListener = null;
    public MediaMuxerWriter progressListener = null;

    /**
     * Defaults for a new project. Reopening overwrites all four from project_info. outputSize 5
     * selects 720x1280 in open's size table, and fontRatio is passed to the video track's
     * setSpeed.
     */
    public int transType = 2;
    public int outputSize = 5;
    public double fontRatio = 2.0;
    public int layoutType = 1;

    public Project() {
        super(1);
    }

    /**
     * create a new project record in the database
     *
     * @param mProjectId the old project id to be open. passing null to create a new project
     * @param context    the context
     */
    @SuppressLint("Range")
    public boolean open(String mProjectId, Context context) {
        // The timestamp is taken for both branches. A new project stores it, and a reopened one
        // writes it as the last-modified time before reading its settings.
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
        long curTime = System.currentTimeMillis();
        Date curDate = new Date(curTime);
        dateTime = dateFormat.format(curDate);

        // A null id means a new project. Title and id come from the same instant, so the title
        // reads as the creation time.
        if (mProjectId == null) {
            title = dateTime;
            projectId = String.valueOf(curTime);

            // An existing folder is reused. If mkdirs fails, open returns false before any
            // database row is written.
            String projFolderPath = AppContext.projectsDir + File.separator + projectId;
            File projFolder = new File(projFolderPath);
            if (!projFolder.exists()) {
                if (!projFolder.mkdirs()) {
                    return false;
                }
            }

            timeline = new Timeline(projectId);
            // fontRatio goes to the video track's setSpeed here, and again after a reload, so the
            // track always carries the stored ratio.
            timeline.videoTrack.setSpeed(fontRatio);

            try {
                ContentValues values = new ContentValues();
                values.put("project_id", projectId);
                values.put("project_date_time", dateTime);
                values.put("project_title", title);
                values.put("track_total", timeline.getTrackCount());
                values.put("trans_type", transType);
                values.put("output_size", outputSize);
                values.put("layout_type", layoutType);
                values.put("font_ratio", fontRatio);

                // insertOrThrow raises SQLException when an insert fails instead of returning -1.
                // Any failing row therefore jumps to the catch below, and open returns false.
                AppContext.dbHelper.getWritableDatabase().insertOrThrow("project_info", null, values);

                // One ContentValues is reused for all five track rows. Each put replaces the same
                // four keys, so nothing from the previous track carries over. track_id is filled
                // from getTrackType, the same value later used to find text styles.
                ContentValues itemValues2 = new ContentValues();
                itemValues2.put("track_id", timeline.videoTrack.getTrackType());
                itemValues2.put("project_id", timeline.videoTrack.getProjectId());
                itemValues2.put("track_type", timeline.videoTrack.getInitialTrackType());
                itemValues2.put("segment_count", timeline.videoTrack.getSegmentCount());
                AppContext.dbHelper.getWritableDatabase().insertOrThrow("track_info", null, itemValues2);

                itemValues2.put("track_id", timeline.audioTrack.getTrackType());
                itemValues2.put("project_id", timeline.audioTrack.getProjectId());
                itemValues2.put("track_type", timeline.audioTrack.getInitialTrackType());
                itemValues2.put("segment_count", timeline.audioTrack.getSegmentCount());
                AppContext.dbHelper.getWritableDatabase().insertOrThrow("track_info", null, itemValues2);

                itemValues2.put("track_id", timeline.clipSoundTrack.getTrackType());
                itemValues2.put("project_id", timeline.clipSoundTrack.getProjectId());
                itemValues2.put("track_type", timeline.clipSoundTrack.getInitialTrackType());
                itemValues2.put("segment_count", timeline.clipSoundTrack.getSegmentCount());
                AppContext.dbHelper.getWritableDatabase().insertOrThrow("track_info", null, itemValues2);

                itemValues2.put("track_id", timeline.voiceTrack.getTrackType());
                itemValues2.put("project_id", timeline.voiceTrack.getProjectId());
                itemValues2.put("track_type", timeline.voiceTrack.getInitialTrackType());
                itemValues2.put("segment_count", timeline.voiceTrack.getSegmentCount());
                AppContext.dbHelper.getWritableDatabase().insertOrThrow("track_info", null, itemValues2);

                itemValues2.put("track_id", timeline.overlayTrack.getTrackType());
                itemValues2.put("project_id", timeline.overlayTrack.getProjectId());
                itemValues2.put("track_type", timeline.overlayTrack.getInitialTrackType());
                itemValues2.put("segment_count", timeline.overlayTrack.getSegmentCount());
                AppContext.dbHelper.getWritableDatabase().insertOrThrow("track_info", null, itemValues2);

            } catch (SQLException e) {
                e.getMessage();
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                return false;
            }
        } else {
            // Reopen path. The caller's id is used as given, and a missing folder is recreated
            // rather than treated as an error.
            projectId = mProjectId;

            String projFolderPath = AppContext.projectsDir + File.separator + projectId;
            File projFolder = new File(projFolderPath);
            if (!projFolder.exists()) {
                if (!projFolder.mkdirs()) {
                    return false;
                }
            }

            // updateDateTime runs before the query, so the project_date_time read back below is
            // the time just written, not the earlier save time. Its return value is ignored and
            // loading carries on.
            updateDateTime();
            // A fresh Timeline is built from the id and then filled from segment_info. Segments
            // whose open fails are left out.
            timeline = new Timeline(mProjectId);
            try { //接着建立该工程的其他数据
                String[] columns = new String[]{"project_date_time", "project_title", "trans_type",
                        "output_size", "layout_type", "font_ratio"};
                String selection = "project_id=?";
                String[] selectionArgs = new String[]{mProjectId};

                Cursor cur = AppContext.dbHelper.getReadableDatabase()
                        .query("project_info", columns, selection, selectionArgs, null, null, null);
                // Exactly one project_info row must match. Zero rows or a duplicated id make open
                // return false, with timeline already replaced by the empty one built above.
                if (cur.getCount() != 1) {
                    cur.close();
                    return false;
                }
                // The stored settings replace the field defaults here, so the saved outputSize is
                // what drives the size table at the end of open.
                while (cur.moveToNext()) {
                    dateTime = cur.getString(cur.getColumnIndex("project_date_time"));
                    title = cur.getString(cur.getColumnIndex("project_title"));
                    transType = cur.getInt(cur.getColumnIndex("trans_type"));
                    outputSize = cur.getInt(cur.getColumnIndex("output_size"));
                    layoutType = cur.getInt(cur.getColumnIndex("layout_type"));
                    fontRatio = cur.getDouble(cur.getColumnIndex("font_ratio"));
                }
                cur.close();
                timeline.videoTrack.setSpeed(fontRatio);

                //找到本工程所有的segment
                columns = new String[]{"segment_id", "segment_type", "track_id",
                        "segment_description", "segment_length", "segment_start_time",
                        "segment_end_time", "segment_index", "thumbnai_path",
                        "decode_type", "brith_type", "image_uri",
                        "image_id", "thumbnai_uri", "thumbnai_id",
                        "image_rotate", "av_id", "relate_time",
                        "dis_type", "is_mute", "start_decode_time",
                        "end_decode_time"};
                selection = "project_id=? ";
                selectionArgs = new String[]{mProjectId};
                // Rows come back sorted by segment_index, so each track receives its clips in
                // saved order. Column names are used exactly as spelled in the table.
                cur = AppContext.dbHelper.getReadableDatabase().query("segment_info",
                        columns, selection, selectionArgs, null, null, "segment_index");
                // The division below happens only inside the loop, and the loop runs only when the
                // count is positive, so totalNum is never zero there.
                int totalNum = cur.getCount();
                int index = 0;
                int lastPercent = 0;
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        index += 1;
                        // report loading progress only in steps of more than 5 percent
                        int rate = index * 100 / totalNum;
                        // The rate is an integer percentage, and a broadcast is sent only when it
                        // is more than 5 above the last one sent. With 40 rows the rates run 2, 5,
                        // 7, so the first broadcast is at 7. Then 10 and 12 are skipped and 15 is
                        // sent. The final 100 goes out only if it clears that margin too.
                        if (rate - lastPercent > 5) {
                            lastPercent = rate;
                            // Each broadcast goes through the caller's context and carries the
                            // rate plus type 3 under the action string set below.
                            Intent modIntent = new Intent();
                            modIntent.putExtra("rate", rate);
                            modIntent.putExtra("type", 3);
                            modIntent.setAction("Location Collecting Progress");
                            context.sendBroadcast(modIntent);
                        }

                        // segment_type picks both the class and the target track. 0 (video) and 3
                        // (image) go to videoTrack, 2 to overlayTrack, 4 to voiceTrack, 1 to
                        // clipSoundTrack and 5 to audioTrack. Any other value is skipped.
                        int segmentType = cur.getInt(cur.getColumnIndex("segment_type"));
                        int trackId = cur.getInt(cur.getColumnIndex("track_id"));
                        switch (segmentType) {
                            case 0: {
                                // Stored attributes are applied before open, and the index and
                                // decode range after it. A row whose open fails is dropped, so the
                                // rebuilt track can hold fewer clips than segment_info. brith_type
                                // is read for the constructor and again for setBirthType.
                                int birthType = cur.getInt(cur.getColumnIndex("brith_type"));
                                int decodeType = cur.getInt(cur.getColumnIndex("decode_type"));
                                int itemId = cur.getInt(cur.getColumnIndex("segment_id"));
                                int index2 = cur.getInt(cur.getColumnIndex("segment_index"));
                                VideoSegment segment = new VideoSegment(birthType,
                                        decodeType, itemId,
                                        trackId, mProjectId, index2);

                                segment.setThumbnailPath(cur.getString(cur.getColumnIndex("thumbnai_path")));
                                segment.setImageId(cur.getInt(cur.getColumnIndex("image_id")));
                                segment.setThumbnailId(cur.getInt(cur.getColumnIndex("thumbnai_id")));
                                segment.setThumbnailUri(cur.getString(cur.getColumnIndex("thumbnai_uri")));
                                segment.setImageRotate(cur.getInt(cur.getColumnIndex("image_rotate")), false);
                                segment.setBirthType(cur.getInt(cur.getColumnIndex("brith_type")));
                                segment.setAvId(cur.getInt(cur.getColumnIndex("av_id")));
                                segment.setDisplayType(cur.getInt(cur.getColumnIndex("dis_type")), false);

                                String uriString = cur.getString(cur.getColumnIndex("image_uri"));
                                String desc = cur.getString(cur.getColumnIndex("segment_description"));
                                boolean success = segment.open(uriString, desc);
                                if (success) {
                                    segment.setIndex(cur.getInt(cur.getColumnIndex("segment_index")));
                                    segment.setStartDecodeTime(cur.getInt(cur.getColumnIndex("start_decode_time")), false);
                                    segment.setEndDecodeTime(cur.getInt(cur.getColumnIndex("end_decode_time")), false);
                                    timeline.videoTrack.addClip(segment);
                                }
                            }
                            break;

                            case 3: {
                                // Image rows restore the same attributes as video rows except
                                // av_id and the decode range. Their duration comes from
                                // segment_length instead.
                                int birthType = cur.getInt(cur.getColumnIndex("brith_type"));
                                int itemId = cur.getInt(cur.getColumnIndex("segment_id"));
                                int index2 = cur.getInt(cur.getColumnIndex("segment_index"));
                                ImageSegment segment = new ImageSegment(birthType, itemId,
                                        trackId, mProjectId, index2);
                                segment.setThumbnailPath(cur.getString(cur.getColumnIndex("thumbnai_path")));
                                segment.setImageId(cur.getInt(cur.getColumnIndex("image_id")));
                                segment.setThumbnailId(cur.getInt(cur.getColumnIndex("thumbnai_id")));
                                segment.setThumbnailUri(cur.getString(cur.getColumnIndex("thumbnai_uri")));
                                segment.setImageRotate(cur.getInt(cur.getColumnIndex("image_rotate")), false);
                                segment.setBirthType(cur.getInt(cur.getColumnIndex("brith_type")));
                                segment.setDisplayType(cur.getInt(cur.getColumnIndex("dis_type")), false);

                                String uriString = cur.getString(cur.getColumnIndex("image_uri"));
                                String desc = cur.getString(cur.getColumnIndex("segment_description"));
                                boolean success = segment.open(uriString, desc);
                                if (success) {
                                    segment.setIndex(cur.getInt(cur.getColumnIndex("segment_index")));
                                    segment.setLength(cur.getInt(cur.getColumnIndex("segment_length")), false);
                                    timeline.videoTrack.addClip(segment);
                                }
                            }
                            break;

                            case 2: {
                                // The result of open is not checked here: text segments are always
                                // added to overlayTrack, before their style and text are set.
                                // image_uri is passed to open, and the displayed text comes from
                                // segment_description.
                                int birthType = cur.getInt(cur.getColumnIndex("brith_type"));
                                int itemId = cur.getInt(cur.getColumnIndex("segment_id"));
                                int index2 = cur.getInt(cur.getColumnIndex("segment_index"));
                                TextSegment segment = new TextSegment(birthType, itemId,
                                        trackId, mProjectId, index2);
                                segment.open(cur.getString(cur.getColumnIndex("image_uri")), "");
                                segment.setIndex(cur.getInt(cur.getColumnIndex("segment_index")));
                                segment.setStartTime(cur.getInt(cur.getColumnIndex("segment_start_time")), false);
                                segment.setLength(cur.getInt(cur.getColumnIndex("segment_length")), false);
                                timeline.overlayTrack.addSegment(segment);

                                String[] text_columns = new String[]{"text_color", "text_size",
                                        "text_alignment", "text_style", "text_effect"};
                                // Styles are looked up by project, overlay track type and this
                                // segment's id. If several rows match, the last one's values
                                // remain, and with no match the segment keeps its defaults.
                                selection = "project_id=?  AND track_id=? AND segment_id=? ";
                                String[] text_selectionArgs = new String[]{mProjectId,
                                        String.valueOf(timeline.overlayTrack.getTrackType()), String.valueOf(segment.getSegmentId())};

                                Cursor curt = AppContext.dbHelper.getReadableDatabase().query("text_segment_info",
                                        text_columns, selection, text_selectionArgs, null, null, null);
                                if (curt.getCount() > 0) {
                                    while (curt.moveToNext()) {
                                        segment.setTextColor(curt.getString(curt.getColumnIndex("text_color")));
                                        segment.setTextSize(curt.getDouble(curt.getColumnIndex("text_size")));
                                        segment.setAlignment(curt.getInt(curt.getColumnIndex("text_alignment")));
                                        segment.setFontIndex(curt.getInt(curt.getColumnIndex("text_style")));
                                        segment.setFontStyle(curt.getInt(curt.getColumnIndex("text_effect")));
                                    }
                                }
                                curt.close();
                                segment.setText(cur.getString(cur.getColumnIndex("segment_description")));
                                segment.setAvId(cur.getInt(cur.getColumnIndex("av_id")), false);
                                segment.setRelateTime(cur.getInt(cur.getColumnIndex("relate_time")), false);
                            }
                            break;

                            case 4: {
                                // Type 4 rows become AudioClips built with 1 as the first argument
                                // rather than the stored brith_type. av_id and relate_time are set
                                // after the clip is already in voiceTrack.
                                int decodeType = cur.getInt(cur.getColumnIndex("decode_type"));
                                int itemId = cur.getInt(cur.getColumnIndex("segment_id"));
                                int index2 = cur.getInt(cur.getColumnIndex("segment_index"));
                                AudioClip segment = new AudioClip(1, decodeType, itemId,
                                        trackId, mProjectId, index2);
                                boolean success = segment.open(cur.getString(cur.getColumnIndex("image_uri")),
                                        cur.getString(cur.getColumnIndex("segment_description")));
                                if (success) {
                                    segment.setIndex(cur.getInt(cur.getColumnIndex("segment_index")));
                                    segment.setStartTime(cur.getInt(cur.getColumnIndex("segment_start_time")), false);
                                    timeline.voiceTrack.addSegment(segment);
                                    segment.setAvId(cur.getInt(cur.getColumnIndex("av_id")), false);
                                    segment.setRelateTime(cur.getInt(cur.getColumnIndex("relate_time")), false);
                                }
                            }
                            break;

                            case 1: {
                                // Type 1 rows are rebuilt with 2 as the first argument, the same
                                // form addVideo uses for clip-sound audio. They restore the decode
                                // range, start time, the av_id link and the mute flag before
                                // joining clipSoundTrack.
                                int decodeType = cur.getInt(cur.getColumnIndex("decode_type"));
                                int itemId = cur.getInt(cur.getColumnIndex("segment_id"));
                                int index2 = cur.getInt(cur.getColumnIndex("segment_index"));
                                AudioClip segment = new AudioClip(2, decodeType, itemId,
                                        trackId, mProjectId, index2);
                                boolean success = segment.open(cur.getString(cur.getColumnIndex("image_uri")),
                                        cur.getString(cur.getColumnIndex("segment_description")));
                                if (success) {
                                    segment.setIndex(cur.getInt(cur.getColumnIndex("segment_index")));
                                    segment.setStartDecodeTime(cur.getInt(cur.getColumnIndex("start_decode_time")), false);
                                    segment.setEndDecodeTime(cur.getInt(cur.getColumnIndex("end_decode_time")), false);
                                    segment.setStartTime(cur.getInt(cur.getColumnIndex("segment_start_time")), false);

                                    segment.setAvId(cur.getInt(cur.getColumnIndex("av_id")), false);
                                    segment.setRelateTime(cur.getInt(cur.getColumnIndex("relate_time")), false);
                                    segment.updateMuteState(cur.getInt(cur.getColumnIndex("is_mute")));
                                    timeline.clipSoundTrack.addSegment(segment);
                                }
                            }
                            break;

                            case 5: {
                                // Type 5 keeps the stored brith_type. It opens with an empty
                                // description and sets segment_description afterwards through
                                // setDescription.
                                int birthType = cur.getInt(cur.getColumnIndex("brith_type"));
                                int decodeType = cur.getInt(cur.getColumnIndex("decode_type"));
                                int itemId = cur.getInt(cur.getColumnIndex("segment_id"));
                                int index2 = cur.getInt(cur.getColumnIndex("segment_index"));
                                AudioClip segment = new AudioClip(birthType, decodeType, itemId,
                                        trackId, mProjectId, index2);
                                boolean success = segment.open(cur.getString(cur.getColumnIndex("image_uri")), "");

                                if (success) {
                                    segment.setIndex(cur.getInt(cur.getColumnIndex("segment_index")));
                                    segment.setStartDecodeTime(cur.getInt(cur.getColumnIndex("start_decode_time")), false);
                                    segment.setEndDecodeTime(cur.getInt(cur.getColumnIndex("end_decode_time")), false);
                                    segment.setStartTime(cur.getInt(cur.getColumnIndex("segment_start_time")), false);
                                    segment.setDescription(cur.getString(cur.getColumnIndex("segment_description")));
                                    segment.updateMuteState(cur.getInt(cur.getColumnIndex("is_mute")));
                                    timeline.audioTrack.addSegment(segment);
                                }
                            }
                            break;

                            default:
                                break;
                        }
                    }
                }
                cur.close();
            } catch (SQLException e) {
                e.getMessage();
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
                return false;
            }
        }

        // This runs after both branches. The shared muxer writer and playback controller in
        // AppContext are pointed at this timeline, so opening another Project moves them away from
        // this one.
        timeline.flushTracks();
        AppContext.muxerWriter.setPipeline(timeline);
        AppContext.playbackController.setTracks(timeline);
        setProgressListener(AppContext.muxerWriter);
        setChangeListener((AppContext.playbackController));

        // The global output size changes only when AppContext.mediaImporter is non-null. Even
        // codes are landscape and odd codes the portrait form of the same pair: 0/1 640x480, 2/3
        // 960x540, 4/5 1280x720, 6/7 1920x1080, 8/9 2560x1440. The default 5 gives 720 wide by
        // 1280 high. Any other code leaves the previous size.
        if (AppContext.mediaImporter != null) {
            switch (outputSize) {
                case 1:
                    AppContext.outputWidth = 480;
                    AppContext.outputHeight = 640;
                    break;
                case 0:
                    AppContext.outputWidth = 640;
                    AppContext.outputHeight = 480;
                    break;
                case 3:
                    AppContext.outputWidth = 540;
                    AppContext.outputHeight = 960;
                    break;
                case 2:
                    AppContext.outputWidth = 960;
                    AppContext.outputHeight = 540;
                    break;
                case 5:
                    AppContext.outputWidth = 720;
                    AppContext.outputHeight = 1280;
                    break;
                case 4:
                    AppContext.outputWidth = 1280;
                    AppContext.outputHeight = 720;
                    break;
                case 7:
                    AppContext.outputWidth = 1080;
                    AppContext.outputHeight = 1920;
                    break;
                case 6:
                    AppContext.outputWidth = 1920;
                    AppContext.outputHeight = 1080;
                    break;
                case 9:
                    AppContext.outputWidth = 1440;
                    AppContext.outputHeight = 2560;
                    break;
                case 8:
                    AppContext.outputWidth = 2560;
                    AppContext.outputHeight = 1440;
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * update the time when the project last modified
     *
     * @return true if success
     */
    public boolean updateDateTime() {
        // Writes the dateTime already in memory rather than reading the clock, so callers set
        // dateTime first. An UPDATE that matches no project_id row changes nothing and still
        // returns true.
        try {
            String sql = "UPDATE project_info SET project_date_time=? WHERE project_id=? ";

            AppContext.dbHelper.getWritableDatabase().execSQL(sql, new Object[]{dateTime, projectId});
        } catch (SQLException e) {
            e.getMessage();
            e.getLocalizedMessage();
            Objects.requireNonNull(AppContext.logDatabase);
            return false;
        }
        return true;
    }

    /**
     * update the information of the project when it was created, or when its info has been updated
     *
     * @return if the operation is successfully
     */
    public boolean updateProjectInfo() {
        // Writes every setting plus timeline.trackCount in one UPDATE. It reads timeline, so it
        // needs a successful open first, and only SQLException is caught here.
        try {
            String sql = "UPDATE project_info SET project_date_time=?"
                    + ", project_title=?"
                    + ", trans_type=?"
                    + ", output_size=?"
                    + ", layout_type=?"
                    + ", font_ratio=?"
                    + ", track_total=?"
                    + " WHERE project_id=? ";
            AppContext.dbHelper.getWritableDatabase().execSQL(sql, new Object[]{dateTime, title,
                    transType, outputSize, layoutType, fontRatio, timeline.trackCount, projectId});
        } catch (SQLException e) {
            e.getMessage();
            e.getLocalizedMessage();
            Objects.requireNonNull(AppContext.logDatabase);
            return false;
        }
        return true;
    }

    /**
     * Layouts 0 and 1 set every video-track clip to display type 0 or 1, except clips already at 2
     * or 3. Layouts 2 and 3 set 0 or 1 and spare only clips at their own number, so under layout 2
     * a clip at 3 becomes 0. Other layout values change no clip. Null slots are skipped.
     */
    public void setLayoutType(int mType) {
        layoutType = mType;
        if (2 == layoutType) {
            for (int i = 0; i < timeline.videoTrack.getSegmentCount(); i++) {
                Segment clip = timeline.videoTrack.getSegmentAt(i);
                if (null == clip) {
                    continue;
                }
                if (clip.displayType == 2) {
                    continue;
                }
                clip.setDisplayType(0, true);
            }
        } else if (3 == layoutType) {
            for (int i = 0; i < timeline.videoTrack.getSegmentCount(); i++) {
                Segment clip = timeline.videoTrack.getSegmentAt(i);
                if (null == clip) {
                    continue;
                }
                if (clip.displayType == 3) {
                    continue;
                }
                clip.setDisplayType(1, true);
            }
        } else {
            if (0 == layoutType) {
                for (int i = 0; i < timeline.videoTrack.getSegmentCount(); i++) {
                    Segment clip = timeline.videoTrack.getSegmentAt(i);
                    if (null == clip) {
                        continue;
                    }
                    if (clip.displayType == 3 ||
                            clip.displayType == 2) {
                        continue;
                    }
                    clip.setDisplayType(0, true);
                }
            } else if (1 == layoutType) {
                for (int i = 0; i < timeline.videoTrack.getSegmentCount(); i++) {
                    Segment clip = timeline.videoTrack.getSegmentAt(i);
                    if (null == clip) {
                        continue;
                    }
                    if (clip.displayType == 2 ||
                            clip.displayType == 3) {
                        continue;
                    }
                    clip.setDisplayType(1, true);
                }
            }
        }
        // Runs whether or not any clip changed, so the new layoutType is sent to project_info
        // every time. The return value is ignored.
        updateProjectInfo();
    }

    public int getOutputSize() {
        return outputSize;
    }

    public void setChangeListener(PlaybackController listener) {
        changeListener = listener;
    }

    public void setProgressListener(MediaMuxerWriter listener) {
        progressListener = listener;
    }

    /**
     * Adds a video clip to the video track and, when its audio opens, a linked clip-sound
     * AudioClip, then saves both rows. An exception is printed and stops the remaining steps.
     */
    public void addVideo(MediaItem mMediaItem) {
        try {
            VideoTimeline videoTimeline = timeline.videoTrack;

            VideoSegment videoSegment = new VideoSegment(
                    0, 1,
                    videoTimeline.nextSegmentId(), videoTimeline.trackType,
                    projectId, videoTimeline.nextSegmentIndex());

            // If the media item cannot be opened, the method returns without adding or saving
            // anything.
            boolean success = videoSegment.open(mMediaItem.path, mMediaItem.filePath);
            if (!success) {
                return;
            }

            String thumbnailPath = "";
            String thumbnailUri = "";
            int thumbId = -1;
            // A negative thumbnailId means the media item has no thumbnail, so one is made from
            // the segment's uri with 0 as the second argument. The path is kept whenever the file
            // exists, even if no uri could be built. A null result leaves the path as an empty
            // string.
            if (mMediaItem.thumbnailId < 0) {
                String createdPath = Segment.createThumbnail(videoSegment.uri, 0,
                        videoSegment.projectId, videoSegment.trackId, videoSegment.segmentId);

                if (createdPath != null) {
                    File file = new File(createdPath);
                    if (file.exists()) {
                        Uri tmpUri = null;
                        try {
                            tmpUri = Uri.fromFile(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (null != tmpUri) {
                            thumbnailUri = tmpUri.toString();
                        }
                        thumbnailPath = createdPath;
                    }
                }
            } else {
                thumbId = mMediaItem.thumbnailId;
                thumbnailPath = mMediaItem.thumbnailPath;
                thumbnailUri = mMediaItem.thumbnailUri;
            }

            // The frame pair uses the decode range the segment holds after open.
            VideoSegment.saveFramePair(videoSegment.uri, videoSegment.projectId,
                    videoSegment.trackId, videoSegment.segmentId,
                    videoSegment.startDecodeTime, videoSegment.endDecodeTime);

            videoSegment.imageId = mMediaItem.mediaId;
            videoSegment.thumbnailUri = thumbnailUri;
            videoSegment.thumbnailId = thumbId;
            if (thumbnailPath != null) {
                videoSegment.thumbnailPath = thumbnailPath;
            }
            videoTimeline.addClip(videoSegment);

            // Under layouts 0 and 2 a new clip starts at display type 0. Under other layouts it
            // keeps the type it was constructed with.
            if (layoutType == 0 ||
                    2 == layoutType) {
                videoSegment.setDisplayType(0, false);
            }

            //保存与视频同步的音频
            {
                ImageTrack audioTrack = timeline.clipSoundTrack;
                // The synced audio opens the same path as the video and goes on clipSoundTrack
                // with 2 as the first argument, the same form open uses when it restores type 1
                // rows.
                AudioClip audioClip = new AudioClip(2, 0,
                        audioTrack.nextSegmentId(), audioTrack.trackType, projectId, audioTrack.nextSegmentIndex());
                success = audioClip.open(mMediaItem.path, mMediaItem.filePath);
                // Without audio, the video row is saved with avId -1. With audio, each segment
                // points at the other's segmentId, and the video row is saved only after avId is
                // set, so the stored av_id is final.
                if (!success) {
                    videoSegment.avId = -1;
                    videoSegment.saveToDatabase();
                } else {
                    // The audio start is copied from the video segment's startTime as it stands
                    // after addClip.
                    audioClip.setStartTime(videoSegment.startTime, false);
                    audioTrack.addSegment(audioClip);

                    videoSegment.avId = audioClip.segmentId;
                    videoSegment.saveToDatabase();
                    audioClip.setAvId(videoSegment.segmentId, false);
                    audioClip.setRelateTime(0, false);
                    audioClip.insertSegmentRow();
                }
            }

            // flushTracks runs once at the end, after both tracks have changed.
            timeline.flushTracks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows addVideo for still images but adds no audio clip. Rotation comes from the media
     * item's orientation, and the row is saved after the display type is chosen.
     */
    public void addImage(MediaItem mMediaItem) {
        try {
            VideoTimeline videoTimeline = timeline.videoTrack;

            ImageSegment imageSegment = new ImageSegment(
                    0,
                    videoTimeline.nextSegmentId(), videoTimeline.trackType,
                    projectId, videoTimeline.nextSegmentIndex());

            boolean success = imageSegment.open(mMediaItem.path, mMediaItem.filePath);
            if (!success) {
                return;
            }

            String thumbnailPath = "";
            String thumbnailUri = "";
            int thumbId = -1;
            if (mMediaItem.thumbnailId < 0) {
                // With no existing thumbnail, one is generated with 3 as the second argument in
                // place of the 0 that addVideo passes.
                thumbnailPath = Segment.createThumbnail(imageSegment.uri, 3,
                        imageSegment.projectId, imageSegment.trackId, imageSegment.segmentId);
                if (thumbnailPath != null) {
                    // the path is kept only when a uri could be made from the thumbnail file
                    String createdPath = thumbnailPath;
                    thumbnailPath = "";
                    File file = new File(createdPath);
                    if (file.exists()) {
                        Uri tmpUri = null;
                        try {
                            tmpUri = Uri.fromFile(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (null != tmpUri) {
                            thumbnailUri = tmpUri.toString();
                            thumbnailPath = createdPath;
                        }
                    }
                }
            } else {
                thumbId = mMediaItem.thumbnailId;
                thumbnailPath = mMediaItem.thumbnailPath;
                thumbnailUri = mMediaItem.thumbnailUri;
            }

            imageSegment.imageId = mMediaItem.mediaId;
            imageSegment.thumbnailUri = thumbnailUri;
            imageSegment.thumbnailId = thumbId;
            // A null generated path leaves the segment's own thumbnailPath untouched, while a file
            // with no usable uri sets it to an empty string.
            if (thumbnailPath != null) {
                imageSegment.thumbnailPath = thumbnailPath;
            }
            imageSegment.setImageRotate(mMediaItem.orientation, true);
            videoTimeline.addClip(imageSegment);

            if (layoutType == 0 ||
                    2 == layoutType) {
                imageSegment.setDisplayType(0, false);
            }
            imageSegment.saveToDatabase();
            timeline.flushTracks();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the direct children of the project folder, then the folder itself. File.delete
     * fails on a non-empty subdirectory, and that makes the final folder delete fail too; every
     * result is ignored. Database rows are not touched.
     */
    public void deleteFiles() {
        if (projectId == null) {
            return;
        }
        try {
            String projFolderPath = AppContext.projectsDir + File.separator + projectId;
            File projFolder = new File(projFolderPath);
            if (!projFolder.exists()) {
                return;
            }

            File[] files = projFolder.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (file == null) {
                    continue;
                }
                if (file.exists()) {
                    file.delete();
                }
            }
            projFolder.delete();
        } catch (Exception e) {
            // Any exception goes to ErrorReporter along with the shared log database instead of
            // being thrown to the caller.
            ErrorReporter.report(e, AppContext.logDatabase);
        }
    }
}

/*
 * Keeps one project track's segments in an ordered list and mirrors that list into SQLite rows
 * through AppContext.dbHelper. Removal deletes the database rows first and changes the list only
 * if they succeed. updateSegments() sorts the list by start time, renumbers index from 1 and
 * writes each segment's timing back. The list position also drives navigation: currentSegment,
 * getNextSegment/getPreviousSegment and findSegmentAtTime all depend on it, and resetPlayback()
 * resizes every segment and rewinds to the first.
 */
package app.timeline;

import android.database.SQLException;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import app.common.AppContext;
import app.base.BaseTrack;

public class Track extends BaseTrack {

    public long totalDuration;
    public long elapsed;
    /**
     * Playback cursor; removeSegmentAt() moves it to the successor when it is removed.
     */
    public Segment currentSegment;
    public double playPosition;
    public double frameDuration;

    public int trackType;
    /**
     * Copied from the constructor argument and never assigned again here, while trackType is
     * public and can change.
     */
    public int initialTrackType;

    public ArrayList<Segment > segments;
    public String projectId;

    public int counter;

    /**
     * Matches on segmentId despite the parameter name, and only the first match is removed. It
     * returns null when no segment matches or when the database delete fails; in both cases the
     * list is unchanged.
     */
    public Segment removeSegmentById(int index) {
        for (int i = 0;i < this.segments.size();i++) {
            Segment seg = this.segments.get(i);
            if (seg.segmentId == index) {
                if (!deleteSegment(seg)) {
                    return null;
                }
                removeSegmentAt(i);
                return seg;
            }
        }
        return null;
    }

    /**
     * The segment_info row is always removed first. Type 2 also removes its text_segment_info row
     * and type 4 deletes the file behind imageUri. Types 0, 3 and 5, and any other type, need
     * nothing more.
     */
    public boolean deleteSegment(Segment segment) {
        String realSql = "DELETE FROM segment_info WHERE project_id=? AND track_id=? AND segment_id=?";
        try {
            AppContext.dbHelper.getWritableDatabase().execSQL(realSql, new Object[]{
                    String.valueOf(this.projectId),
                    String.valueOf(segment.trackId),
                    String.valueOf(segment.segmentId)});
        } catch (SQLException exception1) {
            return false;
        }

        if (2 == segment.type) {
            String realSql2 = "DELETE FROM text_segment_info WHERE project_id=? AND track_id=? AND segment_id=?";

            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(realSql2, new Object[]{
                        String.valueOf(this.projectId),
                        String.valueOf(segment.trackId),
                        String.valueOf(segment.segmentId)});
            } catch (SQLException exception1) {
                return false;
            }
        } else if (0 == segment.type
                || 3 == segment.type
                || 5 == segment.type){
            // No extra cleanup for these types
        } else if (4 == segment.type) {
            String path = Uri.parse(segment.imageUri).getPath();
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return true;
    }

    /**
     * Returns false on the first failed UPDATE; rows written before it keep their new values, and
     * the in-memory sort and renumbering already done are not undone.
     */
    public boolean updateSegments() {
        // Sort by start time and renumber from 1 before saving
        this.segments.sort(new Comparator() {
            // The raw Comparator requires compare(Object, Object); this typed overload holds the
            // real comparison and the override below casts to it.
            private int compare(Segment f1, Segment f2) {
                return Long.compare(f1.startTime, f2.startTime);
            }
            @Override
            public int compare(Object f1, Object f2) {
                return compare((Segment)f1, (Segment)f2);
            }
        });
        for (int k = 0; k < this.segments.size(); k++) {
            Segment segment = this.segments.get(k);
            segment.index = k + 1;
        }
        int i = 0;
        while (i < this.segments.size()) {
            Segment segment = getSegmentAt(i);
            String realSql2 = "UPDATE segment_info SET segment_index=?,segment_start_time=?,segment_length=?,"
                    + "segment_end_time=?,av_id=?,relate_time=? WHERE segment_id=? AND track_id=? AND project_id=?";
            Object[] args = {
                    String.valueOf(segment.index),
                    String.valueOf(segment.startTime),
                    String.valueOf(segment.getLength()),
                    String.valueOf(segment.endTime),
                    String.valueOf(segment.avId),
                    String.valueOf(segment.relateTime),
                    String.valueOf(segment.segmentId),
                    String.valueOf(this.trackType),
                    String.valueOf(this.projectId)};

            try {
                AppContext.dbHelper.getWritableDatabase().execSQL(realSql2, args);
                i++;
            } catch (SQLException exception1) {
                return false;
            }
        }

        return true;
    }

    public Track(int type, String projectId) {
        super(1);
        this.totalDuration = 0;
        this.elapsed = 0;
        this.trackType = type;
        this.initialTrackType = type;
        this.projectId = projectId;
        this.counter = 0;
        this.currentSegment = null;
        this.playPosition = 0;
        this.segments = new ArrayList();
        this.frameDuration = 1000.0f / 25;
    }

    /**
     * Largest segmentId plus one, so ids 2, 7 and 3 give 8 and an empty track gives 1; gaps left
     * by removals are not reused.
     */
    public int nextSegmentId() {
        int result = 0;
        for (int i = 0;i < this.segments.size();i++) {
            if (this.segments.get(i).segmentId > result) {
                result = this.segments.get(i).segmentId;
            }
        }
        return ++result;
    }

    /**
     * Same max-plus-one rule over index, so it ignores order and holes in the list.
     */
    public int nextSegmentIndex() {
        int result = 0;
        for (int i = 0;i < this.segments.size();i++) {
            if (this.segments.get(i).index > result) {
                result = this.segments.get(i).index;
            }
        }
        return ++result;
    }

    /**
     * An out-of-range index leaves the list untouched but still renumbers and returns true. The
     * successor is found before removal, so removing the current last segment sets currentSegment
     * to null.
     */
    public boolean removeSegmentAt(int index) {
        if (index < this.segments.size() && index >= 0) {
            Segment ss = this.segments.get(index);
            if (this.currentSegment == ss) {
                this.currentSegment = getNextSegment(this.currentSegment);
            }
            this.totalDuration -= ss.getLength();
            this.segments.remove(ss);
        }
        for (int i = 0;i < this.segments.size();i++) {
            this.segments.get(i).index = i + 1;
        }
        return true;
    }

    /**
     * Neighbours are by list position, which matches time order only after updateSegments() has
     * sorted the list.
     */
    public Segment getNextSegment(Segment segment) {
        if (segment == null) {
            return null;
        }
        if (!this.segments.contains(segment)) {
            return null;
        }
        int index = this.segments.indexOf(segment);
        if (index >= this.segments.size() - 1) {
            return null;
        }
        return this.segments.get(index + 1);
    }

    public Segment getPreviousSegment(Segment segment) {
        if (segment == null) {
            return null;
        }
        if (!this.segments.contains(segment)) {
            return null;
        }
        int index = this.segments.indexOf(segment);
        if (index <= 0) {
            return null;
        }
        return this.segments.get(index - 1);
    }

    public String getProjectId() {
        return this.projectId;
    }

    /**
     * Returns a new list each time, so adding to or removing from it does not change the track.
     */
    public ArrayList<Segment> getSegmentsByAvId(int id) {
        ArrayList<Segment> result = new ArrayList();
        for (int j = 0;j < this.segments.size();j++) {
            Segment in = this.segments.get(j);
            if (in.avId == id) {
                result.add(in);
            }
        }
        return result;
    }

    public Segment getSegmentAt(int index) {
        if (index >= this.segments.size() || index < 0) {
            return null;
        }
        return this.segments.get(index);
    }

    public Segment findSegmentById(int segmentId) {
        for (int i = 0;i < this.segments.size();i++) {
            Segment in = this.segments.get(i);
            if (in.segmentId == segmentId) {
                return in;
            }
        }
        return null;
    }

    // Returns the segment covering the time, or the first one starting after it
    public Segment findSegmentAtTime(int time) {
        for (int i = 0;i < this.segments.size();i++) {
            Segment in = this.segments.get(i);
            if (time >= in.startTime && time <= in.endTime) {
                return in;
            }
            // Because the list is in start-time order, the first segment that starts after time is
            // the next one. Example with [0,1000] and [2000,3000]: time 500 returns the first,
            // 1500 returns the second and 3500 returns null. Both bounds are inclusive.
            if (time >= in.startTime) {
            } else {
                return in;
            }
        }
        return null;
    }

    public int getSegmentCount() {
        if (this.segments == null) {
            return 0;
        }
        return this.segments.size();
    }

    public int getTrackType() {
        return this.trackType;
    }

    public int getInitialTrackType() {
        return this.initialTrackType;
    }

    /**
     * Each segment tied to avId is placed at relateTime + time and keeps its length. The list is
     * sorted and saved only when at least one segment matched, and the method always returns true
     * whatever updateSegments() reports.
     */
    public boolean shiftSegmentsByAvId(int id, int time) {
        boolean ret = false;
        for (int j = 0;j < this.segments.size();j++) {
            Segment st = this.segments.get(j);
            if (st.avId == id) {
                st.startTime = st.relateTime + time;
                st.endTime = st.startTime + st.length;
                ret = true;
            }
        }
        if (ret) {
            updateSegments();
        }
        return true;
    }

    /**
     * Same repositioning as shiftSegmentsByAvId() but with no sort, renumbering or database write,
     * so list order may no longer follow start times until updateSegments() runs.
     */
    public boolean shiftSegmentsWithoutSave(int id, int time) {
        for (int j = 0;j < this.segments.size();j++) {
            Segment st = this.segments.get(j);
            if (st.avId == id) {
                st.startTime = st.relateTime + time;
                st.endTime = st.startTime + st.length;
            }
        }
        return true;
    }

    /**
     * setOutputSize() resets each segment's position and, for text segments, forces a redraw at
     * the new size. The cursor then points at the first segment, or null for an empty track. The
     * returned duration is always 1.
     */
    public long resetPlayback(int width, int height) {
        for (int i = 0;i < this.segments.size();i++) {
            Segment seg = this.segments.get(i);
            seg.setOutputSize(width, height);
        }
        long duration = 1;
        this.currentSegment = this.segments.size() > 0 ? this.segments.get(0) : null;
        this.elapsed = 0;
        this.playPosition = 0;
        return duration;
    }
}

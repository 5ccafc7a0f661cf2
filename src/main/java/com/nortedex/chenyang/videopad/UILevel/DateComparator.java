/*
 * Orders MediaItem objects by added time in milliseconds, oldest first; items added at 100 s and
 * 200 s compare as -1.
 */
package com.nortedex.chenyang.videopad.UILevel;

import java.util.Comparator;

/**
 * 日付新旧比较器
 */
public class DateComparator implements Comparator {
    @Override
    public int compare(Object lValue, Object rValue) {
        MediaLibrary.MediaItem lItem = (MediaLibrary.MediaItem) lValue;
        MediaLibrary.MediaItem rItem = (MediaLibrary.MediaItem) rValue;

        long l = lItem.getDateAddedMillis();
        long r = rItem.getDateAddedMillis();
        return Long.compare(l, r);
    }

    public DateComparator(MediaLibrary library) {
    }
}

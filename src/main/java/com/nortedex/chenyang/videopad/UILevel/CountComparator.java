/*
 * Orders album names by how many images each holds in the library's imagesByBucket map, largest
 * first; a name missing from that map makes compare throw a NullPointerException.
 */
package com.nortedex.chenyang.videopad.UILevel;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * 相册中媒体数量比较器
 */
public class CountComparator implements Comparator {

    /**
     * 数据仓库
     */
    public final MediaLibrary library;

    /**
     * 构造方法
     *
     * @param library 数据仓库
     */
    public CountComparator(MediaLibrary library) {
        this.library = library;
    }

    @Override
    public int compare(Object lValue, Object rValue) {
        String lStr = (String) lValue;
        String rStr = (String) rValue;

        Integer lsize = Objects.requireNonNull(library.imagesByBucket.get(lStr)).size();
        Integer rsize = Objects.requireNonNull(library.imagesByBucket.get(rStr)).size();
        // The arguments are reversed, so an album of 5 images against one of 2 yields a negative
        // result and sorts first.
        return rsize.compareTo(lsize);
    }
}

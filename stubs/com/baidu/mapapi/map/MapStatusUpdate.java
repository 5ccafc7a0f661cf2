// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate (a change of the map's centre and zoom:
// here, a box to show inside the view with padding).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    final LatLngBounds bounds;
    final int paddingLeft, paddingTop, paddingRight, paddingBottom;

    MapStatusUpdate(LatLngBounds bounds, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.bounds = bounds;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }
}

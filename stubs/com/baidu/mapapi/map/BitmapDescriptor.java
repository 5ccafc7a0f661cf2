// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor (a marker's picture; here a drawable id
// that MapView draws with its own resources).
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

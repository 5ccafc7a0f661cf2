// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (the map controller behind a MapView): it keeps the
// markers and the shown box, turns a long press on the view into the point under the finger and draws a plain
// latitude/longitude map (no tiles).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    // the smallest span the map zooms to (degrees), about 2 km
    private static final double MIN_SPAN = 0.02;

    private final MapView view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private MapStatusUpdate status;
    private OnMapLongClickListener longClickListener;

    // the projection of the current status onto the view: centre point, its pixel and degrees per pixel
    private double centerLat, centerLon, degreesPerPixel;
    private float centerX, centerY;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /**
     * Returns nothing in this stub, whereas the Baidu SDK's addOverlay returns the Overlay it
     * added.
     */
    public void addOverlay(OverlayOptions options) {
        // Only markers are kept; other overlay options such as polylines are dropped here, whereas
        // the Baidu SDK draws those too.
        if (options instanceof MarkerOptions) markers.add((MarkerOptions) options);
        view.invalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update;
        view.invalidate();
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Maps degrees linearly, with the same degrees per pixel in both directions, unlike the
     * Mercator projection of the SDK's map, so points away from the equator fall at other pixels
     * than on the real map.
     */
    private void project() {
        int w = Math.max(view.getWidth(), 1);
        int h = Math.max(view.getHeight(), 1);
        LatLngBounds bounds = status == null ? null : status.bounds;
        if (bounds == null) {
            // the whole world
            centerLat = 0;
            centerLon = 0;
            degreesPerPixel = Math.max(360.0 / w, 180.0 / h);
            centerX = w / 2f;
            centerY = h / 2f;
            return;
        }
        int areaW = Math.max(w - status.paddingLeft - status.paddingRight, 1);
        int areaH = Math.max(h - status.paddingTop - status.paddingBottom, 1);
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, MIN_SPAN);
        double lonSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, MIN_SPAN);
        centerLat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2;
        centerLon = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;
        degreesPerPixel = Math.max(lonSpan / areaW, latSpan / areaH);
        centerX = status.paddingLeft + areaW / 2f;
        centerY = status.paddingTop + areaH / 2f;
    }

    LatLng fromScreenLocation(float x, float y) {
        project();
        double lat = centerLat - (y - centerY) * degreesPerPixel;
        double lon = centerLon + (x - centerX) * degreesPerPixel;
        lat = Math.max(-90, Math.min(90, lat));
        lon = ((lon + 180) % 360 + 360) % 360 - 180;
        return new LatLng(lat, lon);
    }

    void onLongPress(float x, float y) {
        if (longClickListener == null) return;
        if (Float.isNaN(x) || Float.isNaN(y)) {
            x = view.getWidth() / 2f;
            y = view.getHeight() / 2f;
        }
        longClickListener.onMapLongClick(fromScreenLocation(x, y));
    }

    void draw(Canvas canvas) {
        project();
        int w = view.getWidth();
        int h = view.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(Color.rgb(236, 240, 232));

        // graticule: one line every 10^n degrees, at least 64 pixels apart
        double step = Math.pow(10, Math.ceil(Math.log10(64 * degreesPerPixel)));
        paint.setColor(Color.rgb(200, 206, 196));
        double west = centerLon - centerX * degreesPerPixel;
        double north = centerLat + centerY * degreesPerPixel;
        for (double lon = Math.ceil(west / step) * step; lon < west + w * degreesPerPixel; lon += step) {
            float x = (float) (centerX + (lon - centerLon) / degreesPerPixel);
            canvas.drawLine(x, 0, x, h, paint);
        }
        for (double lat = Math.floor(north / step) * step; lat > north - h * degreesPerPixel; lat -= step) {
            float y = (float) (centerY - (lat - centerLat) / degreesPerPixel);
            canvas.drawLine(0, y, w, y, paint);
        }

        // markers: the icon stands on its point
        paint.setColor(Color.RED);
        float density = view.getResources().getDisplayMetrics().density;
        for (MarkerOptions marker : markers) {
            if (marker.position == null) continue;
            float x = (float) (centerX + (marker.position.longitude - centerLon) / degreesPerPixel);
            float y = (float) (centerY - (marker.position.latitude - centerLat) / degreesPerPixel);
            canvas.drawCircle(x, y, 4 * density, paint);
            if (marker.icon == null) continue;
            Drawable icon = view.getContext().getDrawable(marker.icon.resourceId);
            if (icon == null) continue;
            int iw = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (32 * density);
            int ih = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (32 * density);
            icon.setBounds((int) (x - iw / 2f), (int) (y - ih), (int) (x + iw / 2f), (int) y);
            icon.draw(canvas);
        }
    }
}

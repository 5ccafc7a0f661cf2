// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (the map renderer): a plain View that draws its
// BaiduMap and hands a long press, with the point under the finger, to the map's long-click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map;
    private boolean paused;
    private boolean destroyed;
    private float pressX = Float.NaN;
    private float pressY = Float.NaN;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
        setLongClickable(true);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (destroyed || paused) return false;
                map.onLongPress(pressX, pressY);
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        paused = false;
        invalidate();
    }

    public void onPause() {
        paused = true;
    }

    public void onDestroy() {
        destroyed = true;
        map.clear();
    }

    // a touch long press (and View.performLongClick(x, y)) comes here with the finger's position
    @Override
    public boolean performLongClick(float x, float y) {
        pressX = x;
        pressY = y;
        try {
            return super.performLongClick(x, y);
        } finally {
            pressX = Float.NaN;
            pressY = Float.NaN;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!destroyed) map.draw(canvas);
    }
}

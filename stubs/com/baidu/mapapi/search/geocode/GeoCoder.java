// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.geocode.GeoCoder (a client of Baidu's geocoding server).
// With no server to ask, the address is worked out from the point itself (hemisphere, degrees, minutes and
// seconds) and answered later on the main looper, as the real server's answer is.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class GeoCoder {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) return false;
        // Ignores radius and newVersion and answers with coordinates, not a street address, unlike
        // Baidu's server.
        final ReverseGeoCodeResult result = answer(option.location);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private static ReverseGeoCodeResult answer(LatLng point) {
        double lat = point.latitude;
        double lon = point.longitude;
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        }
        String address = dms(lat) + (lat >= 0 ? "N" : "S") + " " + dms(lon) + (lon >= 0 ? "E" : "W");
        return new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, address);
    }

    // 39.90923 -> 39°54'33.2"
    private static String dms(double degrees) {
        double abs = Math.abs(degrees);
        int d = (int) abs;
        double minutes = (abs - d) * 60;
        int m = (int) minutes;
        double s = (minutes - m) * 60;
        if (s >= 59.95) {
            s = 0;
            m++;
        }
        if (m >= 60) {
            m = 0;
            d++;
        }
        return String.format(Locale.US, "%d°%02d'%04.1f\"", d, m, s);
    }
}

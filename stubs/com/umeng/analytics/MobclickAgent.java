// Stand-in for Umeng's analytics SDK (not served by any registry): the events the app reports are kept in
// memory instead of being sent to Umeng's servers.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    public enum PageMode { AUTO, MANUAL }

    public static final List<String> events = new ArrayList<>();

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        synchronized (events) {
            events.add(eventId);
        }
    }
}

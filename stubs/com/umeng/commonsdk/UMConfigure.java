// Stand-in for Umeng's common SDK (not served by any registry): records that analytics were set up.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static boolean isInit;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        // Every argument is ignored here; Umeng's SDK uses the app key and channel for its
        // analytics.
        isInit = true;
    }
}

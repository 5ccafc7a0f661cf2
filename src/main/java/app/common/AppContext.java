package app.common;

import android.content.Context;
import android.os.Handler;

import com.nortedex.chenyang.videopad.UILevel.MediaLibrary;

import app.listener.MediaMuxerWriter;
import app.listener.PlaybackController;
import app.log.LogDatabase;
import app.log.LogHelper;
import app.log.OrderStore;
import app.log.Project;
import wxpay.WxPayHelper;

/**
 * The app's global state: the open project, the databases, the engines and the settings the screens share.
 */
public class AppContext {
    public static Context context;

    // the open project ("" in projectKey = a new one)
    public static Project mediaImporter;
    public static String projectKey = "";

    // the media library scanned from MediaStore
    public static MediaLibrary selectionState;

    // databases: the project database and the log
    public static LogHelper dbHelper;
    public static LogDatabase logDatabase;

    // the message handler the engines post to and the screen in front sets
    public static Handler handler;

    // preview player and export writer
    public static PlaybackController playbackController;
    public static MediaMuxerWriter muxerWriter;
    public static int selectedIndex = -1;
    public static int exportMode;
    public static int codecMode;

    // output frame size
    public static int outputWidth = 1280;
    public static int outputHeight = 720;

    // root folder of the projects' files
    public static String projectsDir;

    // first-layout delay (ms)
    public static int delayMillis = 1500;
    public static boolean showUserGuide;

    // privacy consent, ads and purchase
    public static boolean policyAccepted;
    public static boolean adsEnabled = true;
    public static String nativeAdUnitId;
    public static OrderStore orderStore;
    public static WxPayHelper wxPayHelper;

    // the point chosen on the map (unset: below -90 / -180) and its address
    public static double latitude = -1000;
    public static double longitude = -1000;
    public static String address = "";
}

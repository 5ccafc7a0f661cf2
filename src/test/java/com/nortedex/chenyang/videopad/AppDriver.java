package com.nortedex.chenyang.videopad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.common.AppContext;

/**
 * Drives the app as a user does: starts it from the launcher, taps views, follows the screens they open and goes
 * back, handing each screen's result to the screen that started it.
 */
public class AppDriver {
    /**
     * These are granted on every start, so no permission prompt blocks a screen.
     */
    public static final String[] PERMISSIONS = {"android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
            "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.RECORD_AUDIO"};

    /**
     * These are keyed by activity instance. parents and requests only hold screens opened from
     * another screen.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final Map<Activity, Activity> parents = new HashMap<>();
    private static final Map<Activity, Intent> requests = new HashMap<>();

    /** Starts the app from the manifest's MAIN/LAUNCHER activity on a device reporting OpenGL ES 2, with the user's
     *  permissions granted; follows the screens it opens and returns the front one. */
    public static Activity start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        controllers.clear();
        parents.clear();
        requests.clear();
        // a new start is a new process: nothing of an earlier test's run goes on
        if (AppContext.playbackController != null) AppContext.playbackController.stopAndWait();
        if (AppContext.muxerWriter != null) AppContext.muxerWriter.stopAndWait();
        AppContext.handler = null;
        // Only the native graphics mode needs the warm-up.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) warmUpNativeGraphics();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 is OpenGL ES 2.0.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        Activity front = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        while (shadowOf(front).peekNextStartedActivity() != null) front = next(front);
        return front;
    }

    /**
     * Robolectric's native graphics set themselves up on first use. Done here, on the test's thread, the app's
     * image-loader threads don't race through that set-up at once (they can deadlock or overflow their stacks there).
     */
    private static void warmUpNativeGraphics() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bitmap.copyPixelsToBuffer(ByteBuffer.allocateDirect(8 * 8 * 4));   // sets up the native NIO buffer access
        BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(jpeg.toByteArray())));
    }

    /** Starts the app and agrees to the privacy consent if it shows; returns Home. */
    public static Activity startAndAgree() throws Exception {
        Activity front = start();
        // Compared by simple name, so a renamed activity silently skips the consent step.
        if (front.getClass().getSimpleName().equals("UserGuideActivity")) {
            front.findViewById(R.id.user_guide_activity_Got_it_btn).performClick();
            // The guide must finish after the tap, or back throws.
            front = back(front);
        }
        return front;
    }

    /** Taps a view of the screen and runs the main looper. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen that `from` started last and returns it, resumed; `from` goes to the background. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        return (T) open(intent, from);
    }

    private static Activity open(Intent intent, Activity from) throws Exception {
        // The intent must name a component. Implicit requests such as a file picker go through
        // answer instead.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The order follows a device: the opener pauses, the new screen is created and resumed,
        // and then the opener stops.
        if (from != null) controllers.get(from).pause();
        // as a device does, the screen starts in the orientation its manifest entry asks for
        int orientation = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).screenOrientation;
        ActivityController<? extends Activity> controller = create(type, intent, orientation);
        Activity child = controller.get();
        // A screen that requests another orientation in onCreate is rebuilt once, as the device
        // does on turning.
        if (child.getRequestedOrientation() != orientation) {
            // the screen asked to turn: the device turns and builds it again in the new orientation
            orientation = child.getRequestedOrientation();
            controller.pause().stop().destroy();
            controller = create(type, intent, orientation);
            child = controller.get();
        }
        controllers.put(child, controller);
        if (from != null) {
            controllers.get(from).stop();
            parents.put(child, from);
            requests.put(child, intent);
        }
        idle();
        return child;
    }

    private static ActivityController<? extends Activity> create(Class<? extends Activity> type, Intent intent, int orientation) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // UNSPECIFIED leaves the screen's own choice alone.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) controller.get().setRequestedOrientation(orientation);
        return controller.setup();
    }

    /** The user leaves the screen and comes back to it (paused, stopped, restarted, resumed). */
    public static void resume(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
        idle();
    }

    /** Taps the view of the screen that shows the text of string resource `textId` (buttons without an id). */
    public static void tapText(Activity activity, int textId) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) throw new AssertionError("no view shows \"" + activity.getString(textId) + "\"");
        found.get(0).performClick();
        idle();
    }

    /** Another app (e.g. a file picker) answers the request `from` started for a result: `from` is in the background
     *  while it shows, then gets the answer and comes back. Returns the request. */
    public static Intent answer(Activity from, int resultCode, Intent data) {
        // This takes the request off the shadow's queue, so each request can be answered once.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        if (request == null) throw new AssertionError(from.getClass().getSimpleName() + " asked nothing for a result");
        controllers.get(from).pause().stop();
        shadowOf(from).receiveResult(request.intent, resultCode, data);
        controllers.get(from).restart().resume();
        idle();
        return request.intent;
    }

    /** Presses back on the screen; if it finishes, goes back to the screen that opened it (returned). */
    public static Activity pressBack(Activity activity) {
        // If the screen does not finish on back, back throws.
        activity.onBackPressed();
        return back(activity);
    }

    /** After `child` finished, hands its result to the screen that opened it, resumes that one and returns it. */
    public static Activity back(Activity child) {
        idle();
        if (!child.isFinishing()) throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
        Activity parent = parents.remove(child);
        ActivityController<? extends Activity> controller = controllers.remove(child);
        // The child pauses before the parent gets the result and resumes. It is stopped and
        // destroyed only after that, as on a device.
        controller.pause();
        if (parent != null) {
            try {
                shadowOf(parent).receiveResult(requests.remove(child), shadowOf(child).getResultCode(),
                        shadowOf(child).getResultIntent());
            } catch (RuntimeException startedWithoutResult) {
                // the parent asked for no result
            }
            controllers.get(parent).restart().resume();
        }
        controller.stop().destroy();
        idle();
        // This is null when the child was the first screen, which has no opener.
        return parent;
    }
}

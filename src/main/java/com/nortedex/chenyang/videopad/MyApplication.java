/*
 * On process start, stores the Application in MyApplication.instance and AppContext.context before
 * any activity runs, sets AppContext.projectsDir and initializes the image loader with defaults.
 */
package com.nortedex.chenyang.videopad;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import app.common.AppContext;

public class MyApplication extends Application {
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.context = this;
        File root = getExternalFilesDir(null);
        // Uses the app's external files folder, falling back to internal storage when
        // getExternalFilesDir returns null.
        AppContext.projectsDir = new File(root != null ? root : getFilesDir(), "projects").getAbsolutePath();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}

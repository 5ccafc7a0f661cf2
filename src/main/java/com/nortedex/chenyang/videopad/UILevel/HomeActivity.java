/*
 * Runs the app's home screen: it sets up shared state in AppContext, gates most actions behind a
 * stored privacy-policy choice, and exports the log table to a file. onCreate creates the
 * AppContext helpers and a main-thread handler, then starts a worker thread that reads
 * preferences, picks a startup delay, copies a bundled video into the cache and may register a
 * payment helper. The first onResume either opens the user guide, whose result re-enters the same
 * setup through startupLauncher, or directly initializes ads, analytics and the
 * storage-permission-gated media scan. Worker threads report back only through AppContext.handler,
 * which the add, view and back paths set to null and onStart restores.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.common.AppContext;
import app.common.LayoutUtils;
import app.listener.MediaMuxerWriter;
import app.listener.PlaybackController;
import app.log.LogDatabase;
import app.log.LogHelper;
import app.log.OrderStore;
import wxpay.WxPayHelper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.nortedex.chenyang.videopad.MainActivity;
import com.nortedex.chenyang.videopad.MyApplication;
import com.nortedex.chenyang.videopad.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Activity also serves as the Context for the ad and analytics SDKs and as the target of the
 * storage permission request made through LayoutUtils.
 */
public class HomeActivity extends AppCompatActivity {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Main-looper handler built in onCreate and published as AppContext.handler; worker threads
     * post status messages to it only while that field still points here.
     */
    public Handler _uiHandler;
    /**
     * Set when the user backs out so that messages already queued to the handler are dropped
     * instead of showing toasts on a finishing screen.
     */
    public boolean mDestroy;
    public ViewGroup _viewLayout;

    /**
     * Receives the result of the user guide opened by openUserGuide; only RESULT_OK continues, and
     * it then repeats the setup that onResume runs when the policy was already accepted.
     */
    public final ActivityResultLauncher<Intent> startupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult r) {
                    Objects.requireNonNull(r);
                    if (r.getResultCode() == RESULT_OK) {
                        // The policy flag is read after the guide returns, so whatever value is in
                        // AppContext.policyAccepted at that moment decides between leaving the app
                        // screen and continuing setup.
                        if (!AppContext.policyAccepted) {
                            onBackPressed();
                            return;
                        }
                        // adsEnabled was computed in the first onResume from the order status, so
                        // ads are initialized here only when that status was not 2.
                        if (AppContext.adsEnabled) {
                            try {
                                MobileAds.initialize(HomeActivity.this, new HomeResultListener(this));
                            } catch (Exception e) {
                                LogDatabase logDatabase = AppContext.logDatabase;
                                e.getLocalizedMessage();
                                Objects.requireNonNull(logDatabase);
                            }
                        }
                        // The isInit guard keeps analytics from being initialized twice when both
                        // this callback and onResume reach this point.
                        if (!UMConfigure.isInit) {
                            UMConfigure.init(HomeActivity.this, MainActivity.getUmengAppKey(), "huawei", UMConfigure.DEVICE_TYPE_PHONE, "");
                            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
                        }
                        // Without storage permission the scan is deferred;
                        // onRequestPermissionsResult calls startBackgroundInit once every
                        // requested permission is granted.
                        if (LayoutUtils.hasStoragePermission(HomeActivity.this))
                            startBackgroundInit();
                        else
                            LayoutUtils.requestStoragePermission(HomeActivity.this);
                    }
                }
            });

    /**
     * Whatever result code comes back, deletes every file directly inside the videoPadLog folder
     * of the app's external pictures directory; subfolders are not recursed into.
     */
    public final ActivityResultLauncher<Intent> clearLogsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult r) {
                    Objects.requireNonNull(r);
                    File deleteFile;
                    String filePath;

                    File delFilePath = AppContext.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    // getExternalFilesDir returns null when shared storage is unavailable, in
                    // which case nothing is deleted.
                    if (delFilePath == null) return;
                    filePath = delFilePath.getAbsolutePath() + File.separator + "videoPadLog";

                    File file = new File(filePath);
                    File[] files = file.listFiles();
                    // listFiles returns null when the folder does not exist or is not a directory.
                    if (files == null) return;
                    for (File value : files) {
                        deleteFile = value;
                        if (deleteFile != null && deleteFile.exists()) {
                            deleteFile.delete();
                        }
                    }
                }
            });

    /**
     * Creates the shared MediaLibrary on the calling thread and scans on a new thread; the null
     * check makes repeated calls from onResume, the guide result and the permission result start
     * at most one scan.
     */
    public final void startBackgroundInit() {
        if (AppContext.selectionState == null) {
            AppContext.selectionState = new MediaLibrary();
            AppContext.selectionState.app = MyApplication.instance;
            new Thread(new Runnable() {  //启动一个处理线程
                @Override
                public void run() {
                    // Reads the shared field again inside the thread and skips the scan if it has
                    // been set to null meanwhile.
                    MediaLibrary library = AppContext.selectionState;
                    if (library != null) {
                        library.scanMedia();
                    }
                }
            }).start();
        }
    }

    /*******************************************UI*******************************************/
    public final void openUserGuide() {
        // Opens the guide with WinType 3 through startupLauncher so that its result continues
        // startup; the user-guide button uses WinType 1 and ignores the result.
        Intent intent = new Intent(this, UserGuideActivity.class);
        intent.putExtra("WinType", 3);
        startupLauncher.launch(intent, null);
    }

    /**
     * Sets the layout, hides the action bar and arms the one-time check in onResume, then skips
     * all further setup on devices whose OpenGL ES version is below 2.0.
     */
    @SuppressLint({"HandlerLeak", "InflateParams"})

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // 隐藏标题栏
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.hide();
        }

        //首次Resume时执行隐私协议检查和初始化
        firstResume = true;

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0; a device
        // reporting 0x30000 (3.0) passes, while 0x10001 (1.1) returns early.
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        if (!supportsEs2) {
            return;
        }

        AppContext.dbHelper = new LogHelper(this);
        AppContext.logDatabase = new LogDatabase(this);

        //屏幕信息
        int wid = AppContext.outputWidth;
        int hei = AppContext.outputHeight;

        RectF screenRect = MainActivity.getFitRect(wid, hei, wid, hei);

        AppContext.playbackController = new PlaybackController();
        AppContext.muxerWriter = new MediaMuxerWriter();
        AppContext.orderStore = new OrderStore();

        // Clears any importer left from an earlier screen so later screens start without a loaded
        // project.
        AppContext.mediaImporter = null;

        _viewLayout = findViewById(R.id.RootArea);
        mDestroy = false;
        // Only message 6 has a visible effect: arg1 0 means the log table was empty and any other
        // arg1 (1, 2, 3 or 5 from the export thread) shows the failure toast; messages 0, 1 and 2
        // are accepted and ignored.
        _uiHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint({"SetTextI18n", "ObsoleteSdkInt"})
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (mDestroy) return;
                switch (msg.what) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 6:
                        String msgContent;
                        switch (msg.arg1) {
                            case 0:
                                msgContent = "There is not any log data !";
                                break;
                            default:
                                msgContent = "exporting5 log data failed !";
                                break;
                        }
                        Toast.makeText(HomeActivity.this,
                                msgContent, Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        };
        AppContext.handler = _uiHandler;
        AppContext.nativeAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        // Preference reads, the asset copy and order checking run off the main thread so onCreate
        // returns quickly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 初始化自动显示使用指南的标志
                SharedPreferences pref = getSharedPreferences("First.ini", MODE_PRIVATE);
                String need = pref.getString("needAutoShowUserGuide", "yes");
                // Any stored value other than "yes" turns the automatic guide off.
                AppContext.showUserGuide = need.compareTo("yes") == 0;

                pref = getSharedPreferences("First.ini", MODE_PRIVATE);
                String verBefore = pref.getString("verName", "no");
                String verNew = LayoutUtils.getVersionName(HomeActivity.this);

                boolean _isFirst;
                // Treats the run as first when no version was stored, or when the stored one
                // differs from a non-empty current name; stored "1.2" with current "1.3" gives
                // 1500 ms, equal names give 250 ms, and an empty current name counts as not first.
                _isFirst = verBefore.compareTo("no") == 0;
                if (!_isFirst) {
                    _isFirst = !verNew.isEmpty() && verBefore.compareTo(verNew) != 0;
                }

                // LayoutSettingActivity waits this long before sizing its preview.
                AppContext.delayMillis = _isFirst ? 1500 : 250;

                // The boolean result is ignored, so a failed copy is only retried on the next
                // launch.
                copyAssetToCache("ue.mp4");

                //检查订单状态
                if (AppContext.orderStore.getStoragePath(MainActivity.getStoragePath())) {
                    // Reached only when getStoragePath returned true; the payment helper is then
                    // given the store's appId and merchant fields along with the store itself.
                    OrderStore orderStore = AppContext.orderStore;
                    WxPayHelper.register(MainActivity.getStoragePath(), orderStore.appId, orderStore.merchant, orderStore);
                }
            }
        }).start();
    }

    /**
     * Reopens the guide through startupLauncher, so accepting the policy here also resumes the
     * deferred setup.
     */
    public void onClickedPrivatePolicyButton(View view) {
        openUserGuide();
    }

    /**
     * Opens the guide in WinType 1 with a plain startActivity, so its result does not feed back
     * into startup.
     */
    public void onClickedUserGuideButton(View view) {
        Intent intent = new Intent(this, UserGuideActivity.class);
        intent.putExtra("WinType", 1);
        startActivity(intent);
    }

    /**
     * Shows a dialog with the support contact and a single button that only dismisses it.
     */
    public void onClickedUserServiceButton(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.user_service_btn);//设置标题

        String sChar = "support@mail.example\n";
        builder.setMessage(sChar);//设置显示的内容
        String mainTitle = getString(R.string.got_it_btn);
        builder.setPositiveButton(mainTitle, new DialogInterface.OnClickListener() {//添加确定按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Clearing AppContext.handler stops worker threads from posting to this screen while the next
     * one is shown, and onStart restores it on return; projectKey is reset to "" so the new screen
     * starts a fresh project.
     */
    public void onClickedAddButton(View view) {
        if (AppContext.policyAccepted) {
            AppContext.handler = null;
            AppContext.projectKey = "";
            startActivity(new Intent(HomeActivity.this, AddProjectActivity.class));
        } else {
            openUserGuide();
        }
    }

    /**
     * Same policy gate and handler release as the add button, but the current projectKey is left
     * as is.
     */
    public void onClickedViewButton(View view) {
        if (AppContext.policyAccepted) {
            AppContext.handler = null;
            startActivity(new Intent(HomeActivity.this, ListProjectActivity.class));
        } else {
            openUserGuide();
        }
    }

    /**
     * Does nothing when onCreate returned early and no log database exists; otherwise runs the
     * export on its own thread.
     */
    public void onClickedExportLogButton(View view) {
        if (AppContext.logDatabase == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg;
                Cursor cursor = null;
                FileOutputStream fileOutputStream = null;
                try {
                    SQLiteOpenHelper logDatabase = AppContext.logDatabase;
                    Objects.requireNonNull(logDatabase);

                    // The file name is the current local time as digits, with hh giving the
                    // 12-hour clock, followed by ".log".
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmss",
                            Locale.getDefault(Locale.Category.FORMAT));
                    String renameStr = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                    String dstName;
                    String allDstName;
                    String filePath;

                    dstName = renameStr + ".log";

                    File externalFilesDir = AppContext.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (null == externalFilesDir) return;
                    filePath = externalFilesDir.getAbsolutePath() + File.separator + "videoPadLog";
                    File file = new File(filePath);
                    // A missing folder is created, while an existing one is emptied first so only
                    // the new export remains in it; if its listing fails, message 6 with arg1 5
                    // shows the failure toast.
                    if (!file.exists()) {
                        if (!file.mkdir()) return;
                    } else {
                        File[] files = file.listFiles();
                        File deleteFile;
                        if (files == null) {
                            msg = new Message();
                            msg.what = 6;
                            msg.arg1 = 5;
                            Handler uiHandler = AppContext.handler;
                            if (uiHandler != null) uiHandler.sendMessage(msg);
                            return;
                        }
                        for (File value : files) {
                            deleteFile = value;
                            if (deleteFile != null && deleteFile.exists()) {
                                deleteFile.delete();
                            }
                        }
                    }
                    allDstName = filePath + File.separator + dstName;

                    // Reads every row of log_info ordered by log_time, so the file lists entries
                    // in time order.
                    SQLiteDatabase db = logDatabase.getReadableDatabase();
                    String[] projection = {"log_level", "log_time", "log_src", "log_content"};
                    cursor = db.query("log_info", projection,
                            null,
                            null,
                            null, null, "log_time");
                    // A non-empty table sends message 0 first, which this handler ignores.
                    if (cursor.getCount() > 0) {
                        Handler uiHandler = AppContext.handler;
                        if (uiHandler != null) {
                            msg = new Message();
                            msg.what = 0;
                            uiHandler.sendMessage(msg);
                        }
                        fileOutputStream = new FileOutputStream(allDstName);

                        int currentCount = 0;
                        while (cursor.moveToNext()) {
                            String levelPrefix;

                            int level = cursor.getInt(cursor.getColumnIndex("log_level"));
                            String time = cursor.getString(cursor.getColumnIndex("log_time"));
                            String from = cursor.getString(cursor.getColumnIndex("log_src"));
                            String content = cursor.getString(cursor.getColumnIndex("log_content"));

                            // Level 1 and any unknown level map to "Info:", 2 to "Warming:" and
                            // 100 to "Error:"; level 100 with time t, source s and content c
                            // becomes the line "Error:(t)[s]c".
                            switch (level) {
                                case 1:
                                    levelPrefix = "Info:";
                                    break;

                                case 2:
                                    levelPrefix = "Warming:";
                                    break;

                                case 100:
                                    levelPrefix = "Error:";
                                    break;

                                default:
                                    levelPrefix = "Info:";
                                    break;
                            }
                            // getBytes uses the platform default charset.
                            fileOutputStream.write((levelPrefix + "(" + time + ")[" + from + "]" + content + "\n").getBytes());

                            currentCount++;
                            uiHandler = AppContext.handler;
                            if (uiHandler != null) {
                                msg = new Message();
                                msg.what = 2;
                                // Integer percent of rows written; the 3rd of 7 rows gives 300 / 7
                                // = 42, and the last row always gives 100.
                                msg.arg1 = currentCount * 100 / cursor.getCount();
                                uiHandler.sendMessage(msg);
                            }
                        }
                        // Rows are deleted only after the whole file is written and closed; an
                        // IOException while writing skips the delete, so the rows remain for a
                        // later export.
                        fileOutputStream.close();
                        AppContext.logDatabase.getWritableDatabase().execSQL("Delete FROM log_info");

                        // Message 1 carries the written path in obj; this handler ignores it.
                        uiHandler = AppContext.handler;
                        if (uiHandler != null) {
                            msg = new Message();
                            msg.what = 1;
                            msg.obj = allDstName;
                            uiHandler.sendMessage(msg);
                        }
                    } else {
                        // An empty table produces message 6 with arg1 0, the "no log data" toast.
                        Handler uiHandler = AppContext.handler;
                        if (uiHandler != null) {
                            msg = new Message();
                            msg.what = 6;
                            msg.arg1 = 0;
                            uiHandler.sendMessage(msg);
                        }
                    }
                    cursor.close();
                } catch (SQLException sqlEx) {
                    sqlEx.getMessage();
                    Handler uiHandler = AppContext.handler;
                    if (uiHandler == null) return;

                    msg = new Message();
                    msg.what = 6;
                    msg.arg1 = 1;
                    uiHandler.sendMessage(msg);
                } catch (FileNotFoundException ffe) {
                    ffe.getMessage();
                    Handler uiHandler = AppContext.handler;
                    if (uiHandler == null) return;
                    msg = new Message();
                    msg.what = 6;
                    msg.arg1 = 2;
                    uiHandler.sendMessage(msg);
                } catch (IOException ioe) {
                    ioe.getMessage();
                    Handler uiHandler = AppContext.handler;
                    if (uiHandler == null) return;
                    msg = new Message();
                    msg.what = 6;
                    msg.arg1 = 3;
                    uiHandler.sendMessage(msg);
                } finally {
                    if (cursor != null) cursor.close();
                    try {
                        if (fileOutputStream != null) fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * Continues only when every requested permission was granted, and only for the storage
     * request, by starting the background scan.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean bNtfResult = LayoutUtils.allGranted(grantResults);
        if (!bNtfResult) {
            return;
        }

        switch (requestCode) {
            case LayoutUtils.REQUEST_STORAGE:
                startBackgroundInit();
                break;

            default:
                break;

        }
    }

    /**
     * Set in onCreate and cleared on the first onResume, so the policy check and SDK setup run
     * once per activity instance.
     */
    public boolean firstResume;

    /**
     * Copies assets/media/<name> into the app cache directory and returns whether the file is in
     * place; a cached file longer than 10 bytes counts as already copied.
     */
    public final boolean copyAssetToCache(String name) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File cacheDir = getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File outFile = new File(cacheDir, name);
            if (!outFile.exists()) {
                if (!outFile.createNewFile()) {
                    return false;
                }
            } else {
                long len = outFile.length();
                // A 0-byte file left by createNewFile or by an earlier failed run is at most 10
                // bytes, so it is copied again; a file of 11 bytes or more returns true at once.
                if (len > 10) {
                    return true;
                }
            }

            // copied beside it and renamed when complete: an interrupted copy is never taken for the file
            File partFile = new File(cacheDir, name + ".part");
            is = getAssets().open("media/" + name);
            fos = new FileOutputStream(partFile);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
            is.close();
            fos.close();
            // The result of the rename is the result of the whole copy, so false also covers a
            // rename that did not happen.
            return partFile.renameTo(outFile);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the handler that the add and view buttons set to null before leaving this
        // screen.
        AppContext.handler = _uiHandler;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters both launchers before the activity is destroyed.
        startupLauncher.unregister();
        clearLogsLauncher.unregister();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // runOnUiThread is called on the main thread here, so the Runnable runs immediately and
        // not later.
        super.onResume();

        if (firstResume) {
            firstResume = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any order status other than 2 turns ads on; this value is also read by
                    // startupLauncher after the guide returns.
                    AppContext.adsEnabled = AppContext.orderStore.getStatus(MainActivity.getStoragePath()) != 2;

                    String needPrivate;
                    SharedPreferences pref = getSharedPreferences("First.ini", MODE_PRIVATE);
                    // A missing key reads as "yes", so the policy guide is shown until that
                    // preference is changed, and the remaining setup then waits for the guide's
                    // result.
                    needPrivate = pref.getString("NeedShowPrivatePolicy", "yes");
                    if (needPrivate.compareTo("yes") == 0) {
                        AppContext.policyAccepted = false;
                        openUserGuide();
                        return;
                    } else {
                        AppContext.policyAccepted = true;
                    }

                    if (AppContext.adsEnabled) {
                        try {
                            MobileAds.initialize(HomeActivity.this, new OnInitializationCompleteListener() {
                                @Override
                                public void onInitializationComplete(InitializationStatus status) {

                                }
                            });
                        } catch (Exception e) {
                            LogDatabase logDatabase = AppContext.logDatabase;
                            e.getLocalizedMessage();
                            Objects.requireNonNull(logDatabase);
                        }
                    }
                    if (!UMConfigure.isInit) {
                        UMConfigure.init(HomeActivity.this, MainActivity.getUmengAppKey(), "huawei", UMConfigure.DEVICE_TYPE_PHONE, "");
                        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
                    }
                    if (LayoutUtils.hasStoragePermission(HomeActivity.this))
                        startBackgroundInit();
                    else
                        LayoutUtils.requestStoragePermission(HomeActivity.this);
                }
            });
        }
    }

    /**
     * Releases AppContext.handler and marks the screen destroyed so that queued messages are
     * dropped, then finishes with RESULT_OK and an empty Intent.
     */
    @Override
    public void onBackPressed() {
        AppContext.handler = null;
        mDestroy = true;
        setResult(RESULT_OK, new Intent());
        finish();
    }
}

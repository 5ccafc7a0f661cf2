/*
 * Runs the preview-and-export screen for the current project: it plays the timeline into a GL
 * surface, lets the user choose output size, transition style, transition time and layout through
 * three slide-in menus, and starts the export. All playback and export progress comes back through
 * one main-thread Handler that onCreate publishes as AppContext.handler. onStart puts it back, and
 * prepareExit and onDestroy take it down. Playback goes through
 * AppContext.mediaImporter.changeListener, where stopAndWait is called before any setting or
 * layout change and toggleState is called afterwards. An export finishes only once both the video
 * and the audio track report done, and then the file is published to the gallery.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.nortedex.chenyang.videopad.MainActivity;
import com.nortedex.chenyang.videopad.R;
import com.umeng.analytics.MobclickAgent;

import app.common.AppContext;
import app.common.LayoutUtils;

import java.util.HashMap;
import java.util.Objects;

import app.preview.PreviewAdEventTracker;
import app.preview.LayoutMenuListener;
import app.preview.PreviewAdLoadCallback;
import app.preview.OutputMenuListener;
import app.preview.TransMenuListener;

import app.timeline.Timeline;

public class PreviewProductActivity extends AppCompatActivity {
    /**
     * Log tag built in onCreate from the runtime simple class name, prefixed with "cyVP ".
     */
    public String tag;

    // 选择输出格式的弹出菜单
    public ScrollView outputMenu; // 输出类型栏
    /**
     * Each of the three menus slides in from the right. When hidden it is left INVISIBLE rather
     * than GONE, so it keeps its measured width for the next slide-in.
     */
    public ScrollView transMenu; // 切换类型
    public ScrollView layoutMenu; // 布局菜单
    // 输出格式选择按钮
    public Button outputButton1;
    public Button outputButton2;
    public Button outputButton3;
    public Button outputButton4;
    public Button outputButton5;
    public Button outputButton6;
    public Button outputButton7;
    public Button outputButton8;
    public Button outputButton9;
    public Button outputButton10;
    /**
     * Button whose background was last set to b3_9_d. onClickListOutput resets it to b3_9 before
     * it highlights the button for the current outputSize.
     */
    public Button selectedOutputButton; // 当前选中的输出格式样式按钮
    //切换样式按钮
    public Button transButton1;
    public Button transButton2;
    public Button transButton3;
    public Button transButton4;
    public Button transButton5;
    public Button transButton6;
    public Button transButton7;
    public Button transButton8;
    public Button transButton9;
    public Button selectedTransButton; // 当前选中的切换样式按钮
    /**
     * Set only by prepareExit. The export-complete handler checks it so that a file is not
     * published after the user has left.
     */
    public boolean stopped; // 当前Activity是否已停止
    /**
     * Once true, handleMessage drops every message and the delayed applyOutputSize in onPostResume
     * is skipped.
     */
    public boolean finishing; // 界面正在关闭，不再处理消息

    /**
     * Created on the main looper, so export and playback threads can post to it and all view
     * updates run on the UI thread.
     */
    public Handler playHandler; // 播放回调处理(随界面销毁)

    public GLSurfaceView playView; // 播放器视图(真实内容绘制在本控件上)
    // 进度条
    public TextView exportText; // 导出阶段后视频的百分比文本
    public ProgressBar exportProgress; // 导出阶段后视频的百分比进度条
    public ViewGroup exportArea; // 导出阶段视图根目录

    public TextView exportText2; // 导出阶段后音频的百分比文本
    public ProgressBar exportProgress2; // 导出阶段后音频的百分比进度条
    /**
     * Stays false if onCreate returns early, so onPostResume then takes its later-resume branch
     * instead of the delayed layout pass.
     */
    public boolean firstResume; // 为了跳过第一次的启动事件
    public AdLoader adLoader; // 广告加载器
    public NativeAdView nativeAdView; // 广告视图句柄(一个广告独一个句柄)
    public NativeAd nativeAd; // 已加载的广告
    public FrameLayout adContainer; // 广告显示层
    // 保存的导出文件路径
    public String outputPath;
    /**
     * Filled by OnClickedRightButton on Android Q and later. exportId is the numeric last path
     * segment of the Uri, or -1 when that segment is not a number.
     */
    public Uri exportUri; // 导出文件的Uri(Android Q+)
    public int exportId; // 导出文件的Id(Android Q+)

    /**
     * Two children of exportArea: one shown while the export runs and one shown after a successful
     * export when ads are enabled.
     */
    public ViewGroup exportingPhase;
    public ViewGroup exportedPhase;

    public String videoLabel = "Video";
    public String audioLabel = "Audio";
    /**
     * Per-track flags reset before each export. The done pair gates publishing, and the started
     * pair lets only the first start message reveal the export area.
     */
    public boolean videoDone = false;
    public boolean audioDone = false;
    public boolean videoStarted = false;
    public boolean audioStarted = false;

    /**
     * Builds the screen in a fixed order: tag and export state, portrait lock, layout and action
     * bar, a check that the project still exists, the seek bar, the message handler, surface
     * binding, menu buttons and finally the optional native ad loader. Each early return leaves
     * the later fields null. Handlers that can still run check the fields they need, for example
     * onPostResume tests exportArea for null.
     */
    @SuppressLint({"HandlerLeak", "SetTextI18n", "SourceLockedOrientationActivity"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        {
            // 获得编译输出的类名(编译器决定，防止拼写错误)
            String className = this.getClass().getName();
            // Strips the package part, so "a.b.PreviewProductActivity" becomes
            // "PreviewProductActivity". When there is no dot, lastIndexOf returns -1 and the name
            // is kept whole.
            int index = className.lastIndexOf('.');
            if (index >= 0)
                className = className.substring(index + 1);

            tag = "cyVP " + className;
        }

        // 开始准备导出到用户文件系统，初始化文件属性为全无
        exportUri = null;
        outputPath = null;
        exportId = -1;

        // 锁定显示旋转
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Returns before inflating anything. The rest of setup runs only on a pass where
            // portrait is already the requested orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }

        // Keeps the display awake during long playback or exports.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_preview_product);

        // The custom bar view holds preview_product_bar_100003, which is disabled and enabled
        // together with the content during exports and time editing.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0.0F);
            actionBar.setCustomView(R.layout.activity_preview_product_action_bar);
        }

        // 预防内存不足导致项目被销毁
        if (AppContext.mediaImporter == null)
            return;

        // Both checks guard the later dereferences of mediaImporter.timeline and changeListener.
        // Without a project the screen stays empty and no handler is installed.
        if (AppContext.mediaImporter.changeListener == null)
            return;

        // Reset here because the same object's onBackPressed path sets it to true.
        stopped = false;

        // The export area is looked up through RootArea. The handler and the export button assume
        // that all of these views exist.
        exportArea = findViewById(R.id.RootArea).findViewById(R.id.ExportProgressArea);
        exportText = exportArea.findViewById(R.id.ExportProgressText);
        exportProgress = exportArea.findViewById(R.id.export_ProgressBar);

        exportText2 = exportArea.findViewById(R.id.ExportProgressText2);
        exportProgress2 = exportArea.findViewById(R.id.export_ProgressBar2);

        transMenu = findViewById(R.id.PopMeunAreaForTrans);
        outputMenu = findViewById(R.id.PopMeunAreaForOutput);
        layoutMenu = findViewById(R.id.PopMeunAreaForLayout);

        videoLabel = getString(R.string.video_text);
        audioLabel = getString(R.string.audio_text);
        // Labels come from resources so that the progress text reads like "Video:42%" in the
        // user's language.
        videoDone = audioDone = videoStarted = audioStarted = false;

        TextView timeView = findViewById(R.id.played_time);
        timeView.setText(formatTime(0));
        timeView = findViewById(R.id.video_time);
        // totalDuration is passed to formatTime, which treats its argument as milliseconds.
        timeView.setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));

        // 初始化播放拖条事件
        ((SeekBar)findViewById(R.id.play_ProgressBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only the drag release seeks, so moving the thumb does not trigger a seek for every
            // progress step.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // 停止拖动时的百分比
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final long duration = AppContext.mediaImporter.timeline.videoTrack.totalDuration;
                // Converts the percentage into the same units as getPosition()/1000 used by the
                // skip buttons. For example, a duration of 90000 at progress 50 gives 90 * 50 /
                // 100 = 45. Dividing by 1000 first truncates, so fractions of a unit are dropped.
                int nDuration = (int)((duration / 1000L) * seekBar.getProgress() / 100L);

                AppContext.mediaImporter.changeListener.seekTo(nDuration);

            }
        });

        // Must be false before the handler is installed, otherwise its first messages would be
        // ignored.
        finishing = false;

        // 将消息句柄映射到全局，播放和导出的回调都发到这里
        AppContext.handler = playHandler = new Handler(Looper.getMainLooper()) {
            // Message protocol: what is 0 for export start, 1 for export done, 2 for progress
            // (arg1 is the percent), 3 for playback end, 4 for playback stop (arg1 is the
            // position), 5 for playback progress (arg1 is the position) and 6 for export failure.
            // For the export codes, arg2 selects the track: 0 updates the video bar and 5 updates
            // the audio bar, and any other arg2 changes no bar.
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                // After prepareExit, messages still queued from the export or playback threads are
                // consumed without touching views.
                if (finishing) {
                    super.handleMessage(msg);
                    return;
                }
                switch (msg.what) {
                    case 0: // 导出开始
                        // Both started flags are false only for the first start message of an
                        // export, so the area is shown once and later start messages do not
                        // re-toggle the phases.
                        if (!videoStarted && !audioStarted) {
                            exportArea.setVisibility(View.VISIBLE);
                            exportingPhase.setVisibility(View.VISIBLE);
                            exportedPhase.setVisibility(View.GONE);
                        }
                        // The same arg2 test is used in cases 0, 1 and 2, which keeps each track
                        // on its own bar and text.
                        if (0 == msg.arg2)
                        {
                            exportProgress.setProgress(0);
                            exportText.setText(videoLabel + ":0%");
                            videoStarted = true;
                        }
                        else if (5 == msg.arg2)
                        {
                            exportProgress2.setProgress(0);
                            exportText2.setText(audioLabel + ":0%");
                            audioStarted = true;
                        }
                        break;
                    case 1: // 导出完成
                        if (0 == msg.arg2)
                        {
                            exportProgress.setProgress(100);
                            exportText.setText(videoLabel + ":100%");
                            videoDone = true;
                        }
                        else if (5 == msg.arg2)
                        {
                            exportProgress2.setProgress(100);
                            exportText2.setText(audioLabel + ":100%");
                            audioDone = true;
                        }

                        // Publishing waits for both tracks. If only one has finished, the message
                        // updates its bar and nothing else happens.
                        if (videoDone && audioDone && !stopped)
                        {
                            // 插入到相册里面
                            try
                            {
                                // 分区存储机制
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                {
                                    // From Android Q the file was created through a content Uri in
                                    // OnClickedRightButton, so that Uri and its id are used. Older
                                    // versions scan the plain file path instead.
                                    LayoutUtils.publishVideo(exportId, exportUri, PreviewProductActivity.this);
                                }
                                else
                                {
                                    LayoutUtils.scanVideo(outputPath, PreviewProductActivity.this, 0); // Video
                                }
                            }
                            catch (Exception e) {
                                e.getLocalizedMessage();
                                Objects.requireNonNull(AppContext.logDatabase);
                                // Re-enters this same handler as case 6 on a later loop turn. The
                                // break skips the success dialog and the analytics event.
                                sendEmptyMessage(6); // 没进相册，按导出失败处理
                                break;
                            }
                            // 无广告的时候仍要提示导出成功
                            if (!AppContext.adsEnabled) {
                                // Without ads there is no exported phase to show, so the area is
                                // hidden and a dialog confirms success. The controls are
                                // re-enabled right away.
                                exportArea.setVisibility(View.GONE);

                                AlertDialog.Builder builder = new AlertDialog.Builder(PreviewProductActivity.this);
                                builder.setMessage(getString(R.string.exporting_complete_text));
                                builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                                enableControls();
                            } else {
                                // With ads, the exported phase stays on screen, and its buttons
                                // (onClickedIKnownButton and onClickedRemoveAd) re-enable the
                                // controls later.
                                exportedPhase.setVisibility(View.VISIBLE);

                                // Remove Ad Button
                                if (AppContext.adsEnabled) {
                                    // This branch is reached only when adsEnabled is true, so the
                                    // first arm is the one that runs here.
                                    PreviewProductActivity.this.
                                            exportedPhase.findViewById(R.id.remove_ad_btn).setVisibility(View.VISIBLE);
                                }
                                else {
                                    PreviewProductActivity.this.
                                            exportedPhase.findViewById(R.id.remove_ad_btn).setVisibility(View.GONE);
                                }
                                exportingPhase.setVisibility(View.GONE);
                            }

                            Objects.requireNonNull(AppContext.logDatabase);
                            // Counts each successful export with the position label
                            // "PreviewProduct".
                            HashMap<String, Object> countEvent = new HashMap<>();
                            countEvent.put("pos", "PreviewProduct");
                            MobclickAgent.onEventObject(PreviewProductActivity.this, "export_video", countEvent);
                        }
                        break;
                    case 2: // 导出进度
                        if (0 == msg.arg2)
                        {
                            // arg1 goes straight to setProgress, so the sender is expected to
                            // report 0 to 100.
                            exportProgress.setProgress(msg.arg1);
                            exportText.setText(videoLabel + ":" + msg.arg1 + "%");
                        }
                        else if (5 == msg.arg2)
                        {
                            exportProgress2.setProgress(msg.arg1);
                            exportText2.setText(audioLabel + ":" + msg.arg1 + "%");
                        }
                        break;
                    case 3: // 播放结束
                        ((TextView)findViewById(R.id.played_time)).setText("00:00:00");
                        ((TextView)findViewById(R.id.video_time)).setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
                        ((SeekBar)findViewById(R.id.play_ProgressBar)).setProgress(0);
                        ((Button)findViewById(R.id.play_button)).setBackground(
                                ContextCompat.getDrawable(PreviewProductActivity.this,
                                        R.drawable.b5_14));
                        break;
                    case 4: // 播放停止
                        ((TextView)findViewById(R.id.played_time)).setText(formatTime(msg.arg1));
                        ((TextView)findViewById(R.id.video_time)).setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
                        ((SeekBar)findViewById(R.id.play_ProgressBar)).setProgress(100);
                        ((Button)findViewById(R.id.play_button)).setBackground(
                                ContextCompat.getDrawable(PreviewProductActivity.this,
                                        R.drawable.b5_11));
                        break;
                    case 5: // 播放进度
                        ((TextView)findViewById(R.id.played_time)).setText(formatTime(msg.arg1));
                        ((TextView)findViewById(R.id.video_time)).setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));

                        // Playback position is turned into a percentage of the video track, or of
                        // the overlay track when the video track is 1 or shorter. For example,
                        // arg1 = 30000 with a total of 60000 gives 100 * 30000 / 60000 = 50. When
                        // both tracks are 1 or shorter the bar is left unchanged.
                        SeekBar progressBar = findViewById(R.id.play_ProgressBar);

                        Timeline timeline = AppContext.mediaImporter.timeline;
                        if (timeline.videoTrack.totalDuration > 1L)
                            progressBar.setProgress((int)(100 * msg.arg1 / timeline.videoTrack.totalDuration));
                        else if (timeline.overlayTrack.totalDuration > 1L)
                            progressBar.setProgress((int)(100 * msg.arg1 / timeline.overlayTrack.totalDuration));
                        break;
                    case 6: // 导出失败
                    {
                        // Failure undoes what OnClickedRightButton did: the export area is hidden
                        // and the same content and action-bar item are re-enabled, as in
                        // enableControls.
                        exportArea.setVisibility(View.GONE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(PreviewProductActivity.this);
                        builder.setMessage(getString(R.string.exporting_failed_text));
                        builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        ViewGroup current = findViewById(R.id.preview_product_activity_100001);
                        if (null != current)
                            LayoutUtils.enableViews(current);

                        ActionBar bar = PreviewProductActivity.this.getSupportActionBar();
                        if (null != bar) {
                            bar.getCustomView().findViewById(R.id.preview_product_bar_100003).
                                    setEnabled(true);
                        }

                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // 绑定到GL播放视图
        playView = findViewById(R.id.play_view);
        // Hands the GL view to the playback listener, which draws the preview into it.
        // onPostResume later re-points it at the same view.
        AppContext.mediaImporter.changeListener.setSurfaceView(playView);

        // 设置Trans的按钮事件
        if (null == transMenu)
        	return;

        // Cached so that onClickListTrans can highlight the button that matches transType. Each
        // button's index is transType + 1.
        transButton1 = transMenu.findViewById(R.id.text_trans_1);
        transButton2 = transMenu.findViewById(R.id.text_trans_2);
        transButton3 = transMenu.findViewById(R.id.text_trans_3);
        transButton4 = transMenu.findViewById(R.id.text_trans_4);
        transButton5 = transMenu.findViewById(R.id.text_trans_5);
        transButton6 = transMenu.findViewById(R.id.text_trans_6);
        transButton7 = transMenu.findViewById(R.id.text_trans_7);
        transButton8 = transMenu.findViewById(R.id.text_trans_8);
        transButton9 = transMenu.findViewById(R.id.text_trans_9);

        // 获得输出类型按钮
        outputMenu = findViewById(R.id.PopMeunAreaForOutput);
        if (null == outputMenu)
        	return;

        // Button k corresponds to outputSize k - 1, both when highlighting in onClickListOutput
        // and when selecting in onClickedSelectOutputButton.
        outputButton1 = outputMenu.findViewById(R.id.text_output_1);
        outputButton2 = outputMenu.findViewById(R.id.text_output_2);
        outputButton3 = outputMenu.findViewById(R.id.text_output_3);
        outputButton4 = outputMenu.findViewById(R.id.text_output_4);
        outputButton5 = outputMenu.findViewById(R.id.text_output_5);
        outputButton6 = outputMenu.findViewById(R.id.text_output_6);
        outputButton7 = outputMenu.findViewById(R.id.text_output_7);
        outputButton8 = outputMenu.findViewById(R.id.text_output_8);
        outputButton9 = outputMenu.findViewById(R.id.text_output_9);
        outputButton10 = outputMenu.findViewById(R.id.text_output_10);
        // 当前没有选中，交给OnClick事件
        selectedOutputButton = selectedTransButton = null;

        // 为了跳过第一次的启动事件
        firstResume = true;

        // 默认不请求广告
        nativeAd = null;
        // Ad objects stay null unless ads are enabled. removeAdViews and onDestroy check them for
        // null first.
        nativeAdView = null;
        adContainer = null;
        adLoader = null;

        // Looked up before the ad block because the handler switches between these two phases.
        exportingPhase = exportArea.findViewById(R.id.exporting_phase);
        exportedPhase = exportArea.findViewById(R.id.exported_phase);

        // The ad view is inflated and wired with its asset views now, but no ad is requested until
        // an export actually starts.
        if (AppContext.adsEnabled) {
            adContainer = findViewById(R.id.fl_adplaceholder);
            nativeAdView = (NativeAdView) getLayoutInflater()
                    .inflate(R.layout.ad_unified, null);

            // Set the media view. Media content will be automatically populated in the media view once
            // the ad has been loaded.
            nativeAdView.setMediaView((MediaView) nativeAdView.findViewById(R.id.ad_media));

            // Set other ad assets.
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
            nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
            nativeAdView.setPriceView(nativeAdView.findViewById(R.id.ad_price));
            nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
            nativeAdView.setStoreView(nativeAdView.findViewById(R.id.ad_store));
            nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));

            try {
                // 视频广告不静音
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();

                // Load results go to PreviewAdLoadCallback and ad events go to
                // PreviewAdEventTracker, both given this activity. A failure while building leaves
                // adLoader null, and the export button then skips the ad request.
                adLoader = new AdLoader.Builder(this, AppContext.nativeAdUnitId)
                        .forNativeAd(new PreviewAdLoadCallback(this))
                        .withAdListener(new PreviewAdEventTracker(this))
                        .withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(videoOptions).build())
                        .build();
            } catch (Exception e) {
                e.getLocalizedMessage();
                Objects.requireNonNull(AppContext.logDatabase);
            }
        }
    }

    /**
     * adContainer is non-null only when ads were enabled in onCreate, so without ads this does
     * nothing.
     */
    public final void removeAdViews() {
        if (null != adContainer)
            adContainer.removeAllViews();
    }

    // 重新启用界面控件
    public void enableControls()
    {
        // Reverses the disabling done by OnClickedRightButton. It is called by the success path
        // without ads, by the I-know button and by the remove-ad button.
        ViewGroup current = findViewById(R.id.preview_product_activity_100001);
        if (null != current)
            LayoutUtils.enableViews(current);

        ActionBar bar = getSupportActionBar();
        if (null != bar)
            bar.getCustomView().findViewById(R.id.preview_product_bar_100003).setEnabled(true);
    }

    // 修改完属性，现在开始实际执行配置
    public final void applyOutputSize()
    {
        // Skipped when onCreate returned before the play view was found.
        if (null == playView)
            return;

        // Playback is stopped before the output dimensions change, so the surface is resized while
        // nothing is being drawn.
        AppContext.mediaImporter.changeListener.stopAndWait();

        // Even codes are landscape and odd codes are the same size turned portrait, for example 4
        // gives 1280x720 and 5 gives 720x1280. Codes outside 0 to 9 leave the previous AppContext
        // dimensions in place.
        switch (AppContext.mediaImporter.outputSize)
        {
            // 3:4
            case 0:
            AppContext.outputWidth = 640;
            AppContext.outputHeight = 480;
            break;
            case 1:
            AppContext.outputWidth = 480;
            AppContext.outputHeight = 640;
            break;

            // 16:9 (1080)
            case 6:
            AppContext.outputWidth = 1920;
            AppContext.outputHeight = 1080;
            break;
            case 7:
            AppContext.outputWidth = 1080;
            AppContext.outputHeight = 1920;
            break;

            // 16:9 (720)

            case 4:
            AppContext.outputWidth = 1280;
            AppContext.outputHeight = 720;
            break;
            case 5:
            AppContext.outputWidth = 720;
            AppContext.outputHeight = 1280;
            break;

            // 16:9 (540)

            case 2:
            AppContext.outputWidth = 960;
            AppContext.outputHeight = 540;
            break;
            case 3:
            AppContext.outputWidth = 540;
            AppContext.outputHeight = 960;
            break;

            // 16:9 (1440)

            case 8:
            AppContext.outputWidth = 2560;
            AppContext.outputHeight = 1440;
            break;
            case 9:
            AppContext.outputWidth = 1440;
            AppContext.outputHeight = 2560;
            break;
        }

        ViewGroup displayArea = findViewById(R.id.PlayArea);
        // Sizes the play view inside PlayArea for the chosen output aspect. A null result leaves
        // the old layout and playback stays stopped.
        ViewGroup.LayoutParams rootParam = LayoutUtils.computeLayoutParams(displayArea, playView, AppContext.outputWidth, AppContext.outputHeight);
        if (rootParam == null)
        {
            return;
        }
        playView.setLayoutParams(rootParam);
        // 播放按钮切换
        View playButton = findViewById(R.id.play_button);
        if (null == playButton)
            return;

        // Playback is toggled after the resize. Unless the returned state is 1, the button gets
        // b5_11, and for state 1 it gets b5_14, the same mapping used everywhere the button is
        // refreshed.
        if (1 != AppContext.mediaImporter.changeListener.toggleState()) {
            playButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
        } else {
            playButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_14));
        }
    }

    /**
     * Raises fontRatio, which is shown and applied as the transition time in seconds, by 0.1 up to
     * a cap of 10. The value is stored and saved via updateProjectInfo, but the timeline is
     * recalculated only in onClickedEditTimeOKBtn.
     */
    @SuppressLint("SetTextI18n")
    public void OnClickedAddTimeButton(View view)
    {
        double newValue = AppContext.mediaImporter.fontRatio;
        // At 9.95, adding 0.1 would pass 10, so the value is clamped to exactly 10.0.
        if (newValue + 0.1F > 10.0F)
            newValue = 10.0F;
        else
            newValue += 0.1F;
        // Rounding removes the float error of 0.1F. For example, 0.5 + 0.1F is about 0.6000000015,
        // which becomes 0.6 so that the text reads "0.6S".
        newValue = Math.round(newValue * 10) / 10.0; // in steps of 0.1 s, shown as such

        AppContext.mediaImporter.fontRatio = newValue;
        AppContext.mediaImporter.updateProjectInfo();

        EditText timeText = findViewById(R.id.text_time_set_length);
        timeText.setText(newValue + "S");
    }

    /**
     * Skips back by 10 units of getPosition()/1000, the same units the seek bar uses.
     */
    public void OnClickedBackwardButton(View view) {
        // 快退 10 秒
        AppContext.mediaImporter.changeListener.seekTo((int)(AppContext.mediaImporter.changeListener.getPosition() / 1000L - 10L));
    }

    @SuppressLint("SetTextI18n")
    public void OnClickedDecTimeButton(View view)
    {
        double newValue = AppContext.mediaImporter.fontRatio;
        // Any result below 0.01 snaps to 0. For example, 0.1 - 0.1F is slightly negative and
        // becomes 0.0, and at 0 the value stays at 0.
        if (newValue - 0.1F < 0.01F)
            newValue = 0.0F;
        else
            newValue -= 0.1F;
        newValue = Math.round(newValue * 10) / 10.0; // in steps of 0.1 s, shown as such

        AppContext.mediaImporter.fontRatio = newValue;
        AppContext.mediaImporter.updateProjectInfo();

        EditText timeText = findViewById(R.id.text_time_set_length);
        timeText.setText(newValue + "S");
    }

    /**
     * Skips forward by 10 units of getPosition()/1000.
     */
    public void OnClickedForwardButton(View view) {
        AppContext.mediaImporter.changeListener.seekTo((int)(AppContext.mediaImporter.changeListener.getPosition() / 1000L + 10L));
    }
    // 切换正在播放的状态
    public void OnClickedPlayButton(View view) {
        // The state returned by toggleState decides the button drawable, so the icon follows the
        // actual state rather than a local flag.
        if (1 != AppContext.mediaImporter.changeListener.toggleState()) {
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
        } else {
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_14));
        }
    }

    /**
     * Both exit paths share prepareExit, so playback and export are stopped and the handler is
     * detached before finish.
     */
    public void OnClickedLeftButton(View view)
    {
        prepareExit();
        finish();
    }

    @Override
    public void onBackPressed() {
        prepareExit();
        finish();
    }
    // 关闭界面前停止导出和播放
    public void prepareExit() {
        // Both flags are set before anything else, so any message already queued on the main
        // looper is dropped once this method returns.
        stopped = true;

        finishing = true;

        // The muxer writer is stopped only when a project exists. That is the same condition
        // onCreate used before starting anything.
        if (AppContext.mediaImporter != null) {
            AppContext.muxerWriter.stopAndWait();
            AppContext.mediaImporter.changeListener.stopAndWait();
        }

        // Cleared so that background threads stop posting to this screen. onDestroy clears it
        // again only if it still points to this handler.
        AppContext.handler = null;

        // Always reports RESULT_OK, with an empty intent, to the caller.
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
    }
    /**
     * Stops playback and replaces this screen with the full preview. prepareExit is not called, so
     * onDestroy is what clears the handler.
     */
    public void OnClickedPreviewButton(View view) {
        AppContext.mediaImporter.changeListener.stopAndWait();
        startActivity(new Intent(this, PreviewProductFullActivity.class));
        finish();
    }

    // 右上角导出按钮
    public void OnClickedRightButton(View view)
    {
        // A nonzero playState means playback is active, so it is stopped and the button gets the
        // stopped drawable before export begins.
        if (0 != AppContext.mediaImporter.changeListener.playState) {
            AppContext.mediaImporter.changeListener.stopAndWait();
            view = findViewById(R.id.play_button);
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
        }

        // A null or blank title falls back to "videoNotepad" as the base file name.
        String fileName = AppContext.mediaImporter.title;
        if (fileName == null || LayoutUtils.isBlank(fileName))
            fileName = "videoNotepad";

        // On Android Q and later only a name is produced, and the Uri is created below. Older
        // versions get a full path. A null result ends the method with nothing disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            outputPath = LayoutUtils.makeOutputName(fileName);
        }
        else
        {
            outputPath = LayoutUtils.makeOutputPath(this, fileName);
        }
        if (outputPath == null)
        {
            // 用户点击取消，什么也不用管
            return;
        }

        // 复位标识量
        videoDone = audioDone = videoStarted = audioStarted = false;
        // 禁用界面
        {
            // status stays false unless a recording start call runs and returns true. The branch
            // below re-enables everything in that case.
            boolean status = false;
            ViewGroup content = findViewById(R.id.preview_product_activity_100001);
            if (null != content) {
                LayoutUtils.disableViews(content);
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                View optionView = actionBar.getCustomView();
                optionView.findViewById(R.id.preview_product_bar_100003).setEnabled(false);
            }

            // A null Uri leaves status false and clears the Uri and id, so a later publish cannot
            // use stale values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri dest = LayoutUtils.createVideoUri(outputPath, 0); // Video
                if (null != dest) {
                    // A Uri whose last segment is not a number, or is missing, gives an id of -1
                    // rather than aborting the export.
                    try {
                        // 记录图像ID
                        exportId = Integer.parseInt(dest.getLastPathSegment());
                    } catch (Exception e) {
                        exportId = -1;
                    }
                    exportUri = dest;
                    // Both start calls use the dimensions last set by applyOutputSize, so the
                    // export matches the size shown in the preview.
                    status = AppContext.muxerWriter.startRecordingToUri(dest, AppContext.outputWidth, AppContext.outputHeight);
                } else {
                    exportUri = null;
                    exportId = -1;
                }
            } else {
                status = AppContext.muxerWriter.startRecording(outputPath, AppContext.outputWidth, AppContext.outputHeight);
            }

            // On failure the controls come back at once. On success they stay disabled until
            // handler case 1 or 6, or the buttons of the exported phase, re-enable them.
            if (!status) {
                if (null != content) {
                    LayoutUtils.enableViews(content);
                }

                if (actionBar != null) {
                    View optionView = actionBar.getCustomView();
                    optionView.findViewById(R.id.preview_product_bar_100003).setEnabled(true);
                }
            } else
            {
                // 导出开始后请求广告
                if (AppContext.adsEnabled && null != adLoader)
                {
                    // The ad is requested only after recording has started, so it can load while
                    // the export runs. Load errors are caught and the export continues.
                    try {
                        adLoader.loadAd(new AdRequest.Builder().build());
                    } catch (Exception e2) {
                        e2.getLocalizedMessage();
                        Objects.requireNonNull(AppContext.logDatabase);
                    }
                }
            }
        }
    }

    /**
     * Opens the transition-time editor: the trans menu is hidden, the field is filled from
     * fontRatio, playback is paused and every other child of RootArea plus the action-bar item is
     * disabled until onClickedEditTimeOKBtn.
     */
    @SuppressLint("SetTextI18n")
    public void onClickedTransSettingButton(View view)
    {
        hideTransMenu();
        // Without the edit area nothing is disabled, so the screen cannot be left locked.
        ViewGroup content = findViewById(R.id.EditTransTimeArea);
        if (null == content)
            return;
        // 补全 : S
        EditText timeText = content.findViewById(R.id.text_time_set_length);
        // Shows the value with an "S" suffix, for example 2.5 becomes "2.5S", as the +/- buttons
        // do.
        timeText.setText(AppContext.mediaImporter.fontRatio + "S");

        content.setVisibility(View.VISIBLE);

        // 开始编辑时，如果正在播放，暂停
        if (0 != AppContext.mediaImporter.changeListener.playState)
        {
            // Playback is stopped while the time is edited, so the timeline is not playing when it
            // is recalculated on OK.
            AppContext.mediaImporter.changeListener.stopAndWait();

            view = findViewById(R.id.play_button);
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.b5_11));
        }

        // 禁用除编辑区以外的控件
        ViewGroup current = findViewById(R.id.RootArea);
        if (current != null) {
            // Only direct children of RootArea are visited. The edit area is skipped so that its
            // own +/-/OK buttons stay usable.
            for (int i = 0; i < current.getChildCount(); ++i) {
                view = current.getChildAt(i);
                if (view.getId() == R.id.EditTransTimeArea)
                    continue;

                // 单独处理List的点击事件
                if (view instanceof ViewGroup)
                {
                    // Spinner and ListView are ViewGroups too, but they are disabled as a whole
                    // instead of being walked with disableViews.
                    if (view instanceof Spinner)
                    {
                        ((Spinner)view).setClickable(false);
                        ((Spinner)view).setEnabled(false);
                        continue;
                    }

                    if (view instanceof ListView)
                    {
                        view.setClickable(false);
                        view.setEnabled(false);
                        continue;
                    }

                    // Other groups have their children disabled through LayoutUtils.disableViews.
                    // Plain views are only disabled, and EditText and Button also lose
                    // clickability.
                    view.setClickable(false);
                    LayoutUtils.disableViews((ViewGroup) view);
                }
                else if (view instanceof EditText || view instanceof Button)
                {
                    view.setEnabled(false);
                    view.setClickable(false);
                }
                else
                {
                    view.setEnabled(false);
                }
            }
        }

        // The action-bar item lives outside RootArea, so it is disabled separately.
        ActionBar mainBar = getSupportActionBar();
        if (mainBar != null) {
            view = mainBar.getCustomView();
            view.findViewById(R.id.preview_product_bar_100003).setEnabled(false);
        }
    }

    /**
     * Closes the editor, copies fontRatio into the video track's transitionSeconds, recalculates
     * the timeline and shows the new total, then re-enables RootArea and the action-bar item.
     */
    public void onClickedEditTimeOKBtn(View view)
    {
        ViewGroup area;
        area = findViewById(R.id.EditTransTimeArea);
        area.setVisibility(View.GONE);

        // The +/- buttons change only fontRatio. This line is where the new time reaches the
        // timeline, and recalculate must follow it for totalDuration to change.
        AppContext.mediaImporter.timeline.videoTrack.transitionSeconds = AppContext.mediaImporter.fontRatio;

        // 实时刷新时间轨道
        AppContext.mediaImporter.timeline.recalculate();

        // 时间变了，刷新总时长
        TextView timeView;
        // Refreshed after recalculate, because the transition time changes the total duration.
        timeView = findViewById(R.id.video_time);
        timeView.setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));

        // 启用按钮
        area = findViewById(R.id.RootArea);
        // enableViews on RootArea undoes the per-child disabling done in
        // onClickedTransSettingButton.
        if (area != null)
            LayoutUtils.enableViews(area);

        ActionBar mainBar = getSupportActionBar();
        if (mainBar != null) {
            View optionView = mainBar.getCustomView();
            optionView.findViewById(R.id.preview_product_bar_100003).setEnabled(true);
        }
    }

    // 切换样式设置
    public void onClickListTrans(View view) {
        // Toggles the transition menu. Opening it first hides the other two menus, so at most one
        // slides in at a time.
        if (null == transMenu)
            return;

        if (View.VISIBLE == transMenu.getVisibility()) {
            hideTransMenu();
        } else {
            // These checks read outputMenu and layoutMenu without a null test, so they rely on
            // onCreate having found them.
            if (View.VISIBLE == outputMenu.getVisibility()) {
                hideOutputMenu();
            }

            if (View.VISIBLE == layoutMenu.getVisibility()) {
                hideLayoutMenu();
            }

            if (null == transMenu)
            	return;

            // The menu is first placed just past the right edge, at the root width, and made
            // visible, then animated left by its own width.
            ViewGroup root = findViewById(R.id.RootArea);
            transMenu.setTranslationX(root.getWidth());
            transMenu.setVisibility(View.VISIBLE);

            // With three values the animator reaches the target at the middle of the 1000 ms and
            // holds it for the rest. For example, with a root of 1080 and a menu of 400,
            // translationX goes from 1080 to 680 and stays there.
            float startX = transMenu.getTranslationX();
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(transMenu, "translationX",
                    startX, startX - transMenu.getWidth(), startX - transMenu.getWidth());
            animator1.setDuration(1000);

            animator1.setInterpolator(new AccelerateDecelerateInterpolator());

            // Fades in over the same keyframes, so opacity reaches 1 when the slide ends.
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(transMenu, "alpha", 0.0f, 1.0f, 1.0f);
            animator2.setDuration(1000);

            animator2.setInterpolator(new AccelerateDecelerateInterpolator());

            // Both animators run together, and TransMenuListener receives the set's lifecycle
            // callbacks.
            AnimatorSet set = new AnimatorSet();
            set.addListener(new TransMenuListener(this));
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.play(animator1).with(animator2);
            set.start();

            // 先把之前选中的按钮恢复成普通背景
            Button selected;
            // Clears the old highlight first, so only one button keeps the b3_9_d background.
            if (null != (selected = selectedTransButton))
                selected.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9));

            // 按照当前的切换模式高亮按钮
            switch (AppContext.mediaImporter.transType) {
                // transType k highlights transButton(k + 1), the same mapping
                // onClickedSelectTransButton uses in reverse.
                case 0:
                    transButton1.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = transButton1;
                    break;
                case 1:
                    transButton2.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = transButton2;
                    break;
                case 2:
                    transButton3.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = transButton3;
                    break;
                case 3:
                    transButton4.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = transButton4;
                    break;
                case 4:
                    transButton5.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = transButton5;
                    break;
                case 5:
                    transButton6.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = transButton6;
                    break;
                case 6:
                    transButton7.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = transButton7;
                    break;
                case 7:
                    transButton8.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = transButton8;
                    break;
                case 8:
                    transButton9.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = transButton9;
                    break;
                // For a transType outside 0 to 8 no button is highlighted and selectedTransButton
                // keeps the button that was just reset.
                default:
                    return;
            }

            selectedTransButton = selected;
        }
    }

    // 导出设置
    public void onClickListOutput(View view) {
        // Toggles the output-size menu, using the same slide and fade as the transition menu, with
        // OutputMenuListener on the set.
        final ScrollView outputView = findViewById(R.id.PopMeunAreaForOutput);
        if (null == outputView)
            return;

        if (View.VISIBLE == outputView.getVisibility()) {
            hideOutputMenu();
        } else {
            if (View.VISIBLE == layoutMenu.getVisibility()) {
                hideLayoutMenu();
            }

            if (View.VISIBLE == transMenu.getVisibility()) {
                hideTransMenu();
            }

            // The visibility test uses the view just found by id, and the animation uses the
            // cached field. Both refer to the same PopMeunAreaForOutput view.
            if (null == outputMenu)
            	return;

            ViewGroup root = findViewById(R.id.RootArea);
            // Starts off-screen at the root width, as in onClickListTrans.
            outputMenu.setTranslationX(root.getWidth());
            outputMenu.setVisibility(View.VISIBLE);

            float startX = outputMenu.getTranslationX();
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(outputMenu, "translationX",
                    startX, startX - outputMenu.getWidth(), startX - outputMenu.getWidth());
            animator1.setDuration(1000);

            animator1.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator animator2 = ObjectAnimator.ofFloat(outputMenu, "alpha", 0.0f, 1.0f, 1.0f);
            animator2.setDuration(1000);

            animator2.setInterpolator(new AccelerateDecelerateInterpolator());

            AnimatorSet set = new AnimatorSet();
            set.addListener(new OutputMenuListener(this));
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.play(animator1).with(animator2);
            set.start();

            // 按照当前的输出模式高亮按钮
            Button selected;
            // Resets the previous selection, then highlights the button for the current
            // outputSize.
            if (null != (selected = selectedOutputButton))
                selected.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_9));

            switch (AppContext.mediaImporter.outputSize) {
                case 0:
                    outputButton1.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton1;
                    break;
                case 1:
                    outputButton2.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton2;
                    break;
                case 2:
                    outputButton3.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton3;
                    break;
                case 3:
                    outputButton4.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton4;
                    break;
                case 4:
                    outputButton5.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton5;
                    break;
                case 5:
                    outputButton6.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton6;
                    break;
                case 6:
                    outputButton7.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton7;
                    break;
                case 7:
                    outputButton8.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton8;
                    break;
                case 8:
                    outputButton9.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton9;
                    break;
                case 9:
                    outputButton10.setBackground
                            (ContextCompat.getDrawable(this, R.drawable.b3_9_d));
                    selected = outputButton10;
                    break;
                // For an outputSize outside 0 to 9, selectedOutputButton keeps the button that was
                // just reset.
                default:
                	return;
            }

            selectedOutputButton = selected;
        }
    }

    /**
     * Toggles the layout menu with the same slide and fade. No button is highlighted for it, and
     * the set reports to LayoutMenuListener.
     */
    public void onClickListLayout(View view) {
        final ScrollView layoutView = findViewById(R.id.PopMeunAreaForLayout);
        if (null == layoutView)
            return;

        if (View.VISIBLE == layoutView.getVisibility()) {
            hideLayoutMenu();
        } else {
            if (View.VISIBLE == outputMenu.getVisibility()) {
                hideOutputMenu();
            }

            if (View.VISIBLE == transMenu.getVisibility()) {
                hideTransMenu();
            }

            // The slide-in reads layoutMenu's width, which is why hidden menus are left INVISIBLE
            // rather than GONE.
            if (null == layoutMenu)
            	return;

            ViewGroup root = findViewById(R.id.RootArea);
            layoutMenu.setTranslationX(root.getWidth());
            layoutMenu.setVisibility(View.VISIBLE);

            float startX = layoutMenu.getTranslationX();
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(layoutMenu, "translationX",
                    startX, startX - layoutMenu.getWidth(), startX - layoutMenu.getWidth());
            animator1.setDuration(1000);

            animator1.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator animator2 = ObjectAnimator.ofFloat(layoutMenu, "alpha", 0.0f, 1.0f, 1.0f);
            animator2.setDuration(1000);

            animator2.setInterpolator(new AccelerateDecelerateInterpolator());

            AnimatorSet set = new AnimatorSet();
            set.addListener(new LayoutMenuListener(this));
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.play(animator1).with(animator2);
            set.start();
        }
    }

    /**
     * Slides the layout menu from its current offset back to the root width while fading it out,
     * then makes it INVISIBLE when the set ends.
     */
    public final void hideLayoutMenu() {
        final ViewGroup root = findViewById(R.id.RootArea);

        // Starting from the current translation means a menu that is still sliding in reverses
        // from where it is.
        float startX = layoutMenu.getTranslationX();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(layoutMenu, "translationX",
                startX, root.getWidth(), root.getWidth());
        animator1.setDuration(1000);
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(layoutMenu, "alpha", 1.0f, 0.0f, 0.0f);
        animator2.setDuration(1000);

        animator2.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility changes only at the end, so the fade stays visible. Until then the
                // toggles still see the menu as VISIBLE.
                layoutMenu.setVisibility(View.INVISIBLE);
            }
        });
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(animator1).with(animator2);
        set.start();
    }

    /**
     * Same slide-out and fade as hideLayoutMenu, applied to the output menu.
     */
    public final void hideOutputMenu() {
        final ViewGroup root = findViewById(R.id.RootArea);

        float startX = outputMenu.getTranslationX();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(outputMenu, "translationX",
                startX, root.getWidth(), root.getWidth());
        animator1.setDuration(1000);
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(outputMenu, "alpha", 1.0f, 0.0f, 0.0f);
        animator2.setDuration(1000);

        animator2.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                outputMenu.setVisibility(View.INVISIBLE);
            }
        });
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(animator1).with(animator2);
        set.start();
    }

    /**
     * Same slide-out and fade, applied to the transition menu. It is also called when selecting a
     * style and when opening the time editor.
     */
    public final void hideTransMenu() {
        final ViewGroup root = findViewById(R.id.RootArea);

        float startX = transMenu.getTranslationX();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(transMenu, "translationX",
                startX, root.getWidth(), root.getWidth());
        animator1.setDuration(1000);
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(transMenu, "alpha", 1.0f, 0.0f, 0.0f);
        animator2.setDuration(1000);

        animator2.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                transMenu.setVisibility(View.INVISIBLE);
            }
        });
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(animator1).with(animator2);
        set.start();
    }

    // 毫秒转换成 hh:mm:ss
    public final String formatTime(long millis) {
        // Integer division drops the milliseconds. For example, 3725000 becomes 3725 s, which is 1
        // h, 2 min and 5 s, giving "01:02:05".
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        long secs = seconds % 60L;
        // Each field is padded to two digits only when it is below 10, so 100 hours or more prints
        // with three digits.
        String text = (hours < 10L ? "0" + hours : String.valueOf(hours)) + ":";
        text = (minutes < 10L ? text + "0" : text) + minutes + ":";
        return (secs < 10L ? text + "0" : text) + secs;
    }

    /**
     * The back buttons inside each menu only slide their own menu out, without changing any
     * setting.
     */
    public void onClickedBackButtonFromListLayout(View view) {
        hideLayoutMenu();
    }

    public void onClickedBackButtonFromListTrans(View view) {
        hideTransMenu();
    }

    public void onClickedBackButtonFromListOutput(View view) {
        hideOutputMenu();
    }

    /**
     * Maps trans button k to transType k - 1 and saves it. Any other id changes nothing, and the
     * menu is hidden in every case.
     */
    @SuppressLint("NonConstantResourceId")
    public void onClickedSelectTransButton(View view) {
        switch (view.getId()) {
            case R.id.text_trans_1:
                AppContext.mediaImporter.transType = 0;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_trans_2:
                AppContext.mediaImporter.transType = 1;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_trans_3:
                AppContext.mediaImporter.transType = 2;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_trans_4:
                AppContext.mediaImporter.transType = 3;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_trans_5:
                AppContext.mediaImporter.transType = 4;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_trans_6:
                AppContext.mediaImporter.transType = 5;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_trans_7:
                AppContext.mediaImporter.transType = 6;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_trans_8:
                AppContext.mediaImporter.transType = 7;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_trans_9:
                AppContext.mediaImporter.transType = 8;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            default:
                break;
        }

        hideTransMenu();
    }

    /**
     * Maps output button k to outputSize k - 1 and saves it, hides the menu and then applies the
     * size.
     */
    @SuppressLint("NonConstantResourceId")
    public void onClickedSelectOutputButton(View view) {
        switch (view.getId()) {
            case R.id.text_output_1:
                AppContext.mediaImporter.outputSize = 0;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_output_2:
                AppContext.mediaImporter.outputSize = 1;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_output_3:
                AppContext.mediaImporter.outputSize = 2;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_output_4:
                AppContext.mediaImporter.outputSize = 3;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_output_5:
                AppContext.mediaImporter.outputSize = 4;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_output_6:
                AppContext.mediaImporter.outputSize = 5;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_output_7:
                AppContext.mediaImporter.outputSize = 6;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_output_8:
                AppContext.mediaImporter.outputSize = 7;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_output_9:
                AppContext.mediaImporter.outputSize = 8;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            case R.id.text_output_10:
                AppContext.mediaImporter.outputSize = 9;
                AppContext.mediaImporter.updateProjectInfo();
                break;
            default:
                break;
        }

        // applyOutputSize runs even for an unknown id, in which case it reapplies the current
        // outputSize and toggles playback.
        hideOutputMenu();
        // 修改完属性，现在开始实际执行配置
        applyOutputSize();
    }

    /**
     * Two layout buttons each ask whether to overwrite. Adaptive gives layout type 2 on yes and 0
     * on no, and full gives 3 on yes and 1 on no. Other ids open no dialog.
     */
    @SuppressLint("NonConstantResourceId")
    public void onClickedSelectLayoutButton(View view) {
        // 保存布局状态前要停止播放
        AppContext.mediaImporter.changeListener.stopAndWait();
        // Playback has already stopped here. Each dialog button calls toggleState after
        // setLayoutType, so playback resumes only once a choice has been made.
        AlertDialog.Builder builder;
        // The two tests are exclusive, because a view has only one id.
        boolean adaptChosen = view.getId() == R.id.layout_set_adp;
        final boolean fullChosen = view.getId() == R.id.layout_set_full;
        if (adaptChosen) {
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.confirm_to_overwrite_text));
            builder.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Runs later, on the dialog click, after hideLayoutMenu below has already
                    // started the slide-out.
                    AppContext.mediaImporter.setLayoutType(2);

                    View view = findViewById(R.id.play_button);
                    if (null != view) {
                        if (1 != AppContext.mediaImporter.changeListener.toggleState()) {
                            view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_11));
                        } else {
                            view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_14));
                        }
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining still sets a layout type (0 here, and 1 for full), so both answers
                    // change the layout.
                    AppContext.mediaImporter.setLayoutType(0);

                    View view = findViewById(R.id.play_button);
                    if (null != view) {
                        if (1 != AppContext.mediaImporter.changeListener.toggleState()) {
                            view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_11));
                        } else {
                            view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_14));
                        }
                    }
                }
            });
            builder.show();
        } else if (fullChosen) {
            // Same dialog flow as the adaptive branch, using layout types 3 and 1.
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.confirm_to_overwrite_text));
            builder.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppContext.mediaImporter.setLayoutType(3);

                    View view = findViewById(R.id.play_button);
                    if (null != view) {
                        if (1 != AppContext.mediaImporter.changeListener.toggleState()) {
                            view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_11));
                        } else {
                            view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_14));
                        }
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppContext.mediaImporter.setLayoutType(1);

                    View view = findViewById(R.id.play_button);
                    if (null != view) {
                        if (1 != AppContext.mediaImporter.changeListener.toggleState()) {
                            view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_11));
                        } else {
                            view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_14));
                        }
                    }
                }
            });
            builder.show();
        }

        // Called straight after show(), because the dialog does not block, so the menu slides out
        // behind the dialog.
        hideLayoutMenu();
    }

    /**
     * Closes the exported phase after a successful export with ads: the loaded ad's views are
     * removed, the controls re-enabled and the export area hidden.
     */
    public void onClickedIKnownButton(View view) {
        removeAdViews();

        enableControls();
        exportArea.setVisibility(View.GONE);
    }

    /**
     * Logs the tap, then opens BuyProductActivity unless orderStore reports status 2 for the
     * storage path, in which case ads are turned off directly.
     */
    public void onClickedRemoveAd(View view) {
        HashMap<String, Object> countEvent = new HashMap<>();
        countEvent.put("pos", "PreviewProject");
        MobclickAgent.onEventObject(this, "remove_ad", countEvent);
        // The purchase screen is opened without waiting for a result. onResume later removes the
        // ad if adsEnabled has become false.
        if (AppContext.orderStore.getStatus(MainActivity.getStoragePath()) != 2) {
            startActivity(new Intent(this, BuyProductActivity.class));
        } else {
            AppContext.adsEnabled = false;
        }
        // The export area is closed whichever branch ran.
        removeAdViews();
        enableControls();
        exportArea.setVisibility(View.GONE);
    }

    // 移动到后台时暂停播放
    @Override
    public void onPause(){
        // Reads AppContext.playbackController rather than mediaImporter.changeListener. When its
        // playState is 1, toggleState is called and the button gets b5_11.
        if (null != AppContext.playbackController && 1 == AppContext.playbackController.playState)
        {
            AppContext.playbackController.toggleState();

            View view = findViewById(R.id.play_button);
            if (null != view) {
                view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_11));
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // destroy前要关闭广告内容
        if (null != nativeAd)
        {
            // The loaded native ad is destroyed before the activity goes away, and the field is
            // nulled so onResume cannot use it again.
            nativeAd.destroy();
            nativeAd = null;
        }

        // 全局消息句柄不再指向已销毁的界面
        if (AppContext.handler == playHandler)
            AppContext.handler = null;

        // AppContext.handler is cleared only if it is still this screen's handler, because another
        // screen's onStart may have replaced it.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called on the main thread, so runOnUiThread runs the block at once. Ads switched off
        // while away, for example by onClickedRemoveAd, are cleared on return.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 已不显示广告时清除广告内容
                if (!AppContext.adsEnabled) {
                    removeAdViews();
                    if (null != nativeAd) {
                        nativeAd.destroy();
                        nativeAd = null;
                    }
                }
            }
        });
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        // 为了跳过第一次的启动事件
        if (firstResume)
        {
            // On the first resume, applyOutputSize is delayed by AppContext.delayMillis,
            // presumably so the play area has a size by then. The finishing check skips it if the
            // user has already left.
            firstResume = false;
            // postDelayed reads delayMillis before the cap below, so this first run still uses the
            // uncapped value.
            playHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PreviewProductActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!finishing)
                                applyOutputSize();
                        }
                    });
                }
            }, AppContext.delayMillis);

            // Caps the stored delay at 250 ms and saves the config, so a larger value is used on
            // at most one resume.
            if (AppContext.delayMillis > 250) {
                AppContext.delayMillis = 250; // 最多250ms
                LayoutUtils.saveConfig(this);
            }
        }
        else
        {
            // 导出界面未显示时，停止播放并重新绑定播放视图
            if (null != exportArea && View.VISIBLE != exportArea.getVisibility()) {
                // On later resumes, while no export area is showing, playback is stopped, the
                // listener's surfaceView is re-pointed at this play view and then toggled. This
                // skips the step while an export is in progress.
                AppContext.mediaImporter.changeListener.stopAndWait();

                if (playView != null)
                    AppContext.mediaImporter.changeListener.surfaceView = playView;

                View view = findViewById(R.id.play_button);
                if (null != view) {
                    if (1 != AppContext.mediaImporter.changeListener.toggleState()) {
                        view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_11));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(PreviewProductActivity.this, R.drawable.b5_14));
                    }
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        // 返回当前界面时，重新刷新一下消息句柄，因为有可能已经被替换过了
        AppContext.handler = playHandler;
        // AppContext.handler is reassigned on every start, because another screen may have
        // installed its own handler while this one was hidden.
        super.onStart();
    }
}

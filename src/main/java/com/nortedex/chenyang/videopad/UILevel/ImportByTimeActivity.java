/*
 * Lets the user pick a start and end date-time, lists every image and video in the shared media
 * library whose date-added time falls in that range, and imports the items the user checks. Any
 * change to the range, and the first resume, runs startSearch, which filters the library on a
 * worker thread and installs a new PhotoGridAdapter on the UI thread. Check boxes in the grid and
 * in the full-screen pager all feed onCheckedChanged, which keeps
 * AppContext.selectionState.selectedItems capped at 99 and mirrors its size on the right
 * action-bar button. OnClickedRightButton imports the selection on a worker thread, reports
 * progress through an in-app broadcast that progressReceiver shows, then sets the activity result
 * and finishes.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nortedex.chenyang.videopad.R;

import app.common.AppContext;
import app.common.LayoutUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is its own listener for every check box and for the header back button, so those
 * views share one selection handler and one click switch.
 */
public class ImportByTimeActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * The range bounds are kept as separate fields; months are stored 1-based (1 to 12) and hours
     * on a 24-hour clock (0 to 23), and only converted to the 0-based month that the pickers and
     * Calendar expect at the point of use.
     */
    public int startYear, endYear, startMonth, endMonth, startDay, endDay, startHour, endHour, startMinute, endMinute;
    public VideoPadTextView startDateText, endDateText;
    public static final int defaultIndex = 0;
    public List<MediaLibrary.MediaItem> mediaItems;
    public String titleTag;
    public GridView thumbnailGrid;
    public ViewGroup searchOperationArea;
    public ViewGroup pagerArea;
    public ViewPager viewPager;
    public TextView photoCountText;
    public ImageView backButton;
    public CheckBox headerCheckBox;
    public ViewGroup headerBar;
    public PhotoGridAdapter gridAdapter;
    /**
     * Set under the activity lock by startSearch and cleared on the UI thread when results arrive;
     * while set, a second search is refused and select-all or select-none only show a wait toast.
     */
    public boolean isSearching;//是否正在搜索
    /**
     * Keeps its default false if onCreate returns early for the orientation change, so onResume
     * only starts a search once setup has finished.
     */
    public boolean needsSearchOnResume;

    /**
     * Null until onCreate reaches its end, which is why onDestroy checks it before unregistering.
     */
    public BroadcastReceiver progressReceiver;

    @SuppressLint("SetTextI18n")
    public final void updateEndDateText() {
        endDateText.setText(endYear + "/" + endMonth + "/" + endDay + " " + endHour + ":" + endMinute);
    }

    @SuppressLint("SetTextI18n")
    public final void updateStartDateText() {
        startDateText.setText(startYear + "/" + startMonth + "/" + startDay + " " + startHour + ":" + startMinute);
    }

    /**
     * Opens a date picker seeded with the current start values, then chains a 24-hour time picker;
     * a new search runs only once a time is chosen, so cancelling the time picker keeps the new
     * date but does not search.
     */
    public void getStartDate(android.view.View view) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                startYear = year;
                // DatePicker reports months 0 to 11; adding 1 keeps the field 1-based, matching
                // the startMonth - 1 passed back when the dialog is opened.
                startMonth = month + 1;
                startDay = dayOfMonth;
                TimePickerDialog timePickerDialog = new TimePickerDialog(ImportByTimeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        startHour = hourOfDay;
                        startMinute = minute;
                        updateStartDateText();
                        // The search is started here, after both date and time are set, rather
                        // than in onDateSet.
                        OnClickedSearchButton(null);
                    }
                }, startHour, startMinute, true);
                timePickerDialog.show();
                // Refreshes the label at once with the new date and the old time, before the time
                // picker is answered.
                updateStartDateText();
            }
        }, startYear, startMonth - 1, startDay);
        datePickerDialog.show();
    }

    /**
     * Mirror of getStartDate for the end bound: date first, then time, then a new search.
     */
    public void getEndDate(android.view.View view) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                endYear = year;
                endMonth = month + 1;
                endDay = dayOfMonth;
                TimePickerDialog timePickerDialog = new TimePickerDialog(ImportByTimeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endHour = hourOfDay;
                        endMinute = minute;
                        updateEndDateText();
                        // Changing the end bound also replaces the grid contents and clears the
                        // selection, because startSearch empties selectedItems.
                        OnClickedSearchButton(null);
                    }
                }, endHour, endMinute, true);
                timePickerDialog.show();

                updateEndDateText();
            }
        }, endYear, endMonth - 1, endDay);
        datePickerDialog.show();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the requested orientation is not already portrait, the call requests portrait and
        // returns without inflating the layout, so no view fields, receiver or search flag are set
        // on that pass.
        super.onCreate(savedInstanceState);
        //设成竖屏
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        setContentView(R.layout.activity_import_by_time);

        //初始化ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //显示自定义View
            int options = ActionBar.DISPLAY_SHOW_CUSTOM;
            // DISPLAY_SHOW_CUSTOM alone replaces the normal title and home elements with the
            // custom view whose mid_title, left_button and right_button are looked up throughout
            // the class.
            actionBar.setDisplayOptions(options);
            actionBar.setElevation(0.0F);

            //指定自定义View的Layout文件
            actionBar.setCustomView(R.layout.activity_action_bar_custom_view_next);

            //设置自定义View中文字内容
            View customView = actionBar.getCustomView();
            TextView midTitleLabel = (TextView) customView.findViewById(R.id.mid_title);
            midTitleLabel.setText(getString(R.string.import_by_time_nav));
            TextView rightBtnLabel = (TextView) customView.findViewById(R.id.right_button);
            rightBtnLabel.setText(getString(R.string.OK_btn));
        }
        // include my VideoPad tag.
        titleTag = getClass().getName();
        // Keeps only the simple class name, giving "cyVP ImportByTimeActivity" after the prefix.
        titleTag = titleTag.substring(titleTag.lastIndexOf('.') + 1);
        titleTag = "cyVP " + titleTag;
        searchOperationArea = (ViewGroup) findViewById(R.id.search_operation_area);
        thumbnailGrid = (GridView) findViewById(R.id.thumail_grid_view);
        pagerArea = (ViewGroup) findViewById(R.id.album_item_view_pager_area);
        viewPager = (ViewPager) findViewById(R.id.album_item_view_pager);
        photoCountText = (TextView) findViewById(R.id.header_bar_photo_count);
        viewPager.addOnPageChangeListener(pageChangeListener);
        backButton = (ImageView) findViewById(R.id.header_bar_photo_back);
        headerBar = (ViewGroup) findViewById(R.id.album_item_header_bar);
        headerCheckBox = (CheckBox) findViewById(R.id.header_bar_checkbox);
        headerCheckBox.setOnCheckedChangeListener(this);

        backButton.setOnClickListener(this);

        isSearching = false;
        gridAdapter = null;
        mediaItems = null;
        needsSearchOnResume = true;

        startDateText = (VideoPadTextView) findViewById(R.id.dialog_tv_date);
        endDateText = (VideoPadTextView) findViewById(R.id.dialog_tv_end_date);
        startDateText.setFocusable(false);
        endDateText.setFocusable(false);

        Calendar calendar;
        calendar = Calendar.getInstance();
        calendar.setTimeZone(java.util.TimeZone.getDefault());
        // The default range ends at the current local time; start and end begin in the same year
        // and month.
        startYear = endYear = calendar.get(Calendar.YEAR);
        startMonth = endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The start is set one day back on the same month only; on the first day, startDay becomes
        // 0 and the branch below moves it back to the same day.
        startDay = endDay - 1;
        // Calendar.HOUR is 0 to 11, so adding 12 in the afternoon gives a 24-hour value; for
        // example 3 PM gives 3 + 12 = 15.
        endHour = (calendar.get(Calendar.AM_PM) == Calendar.AM) ? calendar.get(Calendar.HOUR) : calendar.get(Calendar.HOUR) + 12;
        endMinute = calendar.get(Calendar.MINUTE);
        // Worked case: on day 1, startDay is 0, so the start becomes 00:00 of day 1 (startMinute
        // keeps its default 0); on day 15 at 14:30 the start is day 14 at 14:30.
        if (startDay < 1) {
            startDay = endDay;
            startHour = 0;
        } else {
            startHour = endHour;
            startMinute = endMinute;
        }
        updateStartDateText();
        updateEndDateText();
        //以下代码接收搜索及导入进度的信号
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both the search (type 1) and the import (type 2) report through this one action;
                // any other type leaves the text unchanged, and the lookup returns early if the
                // layout lacks process_text.
                int rate = intent.getIntExtra("rate", 0);
                int type = intent.getIntExtra("type", 0);
                TextView progressText = (TextView) findViewById(R.id.process_text);
                if (progressText == null)
                    return;
                if (1 == type)
                    progressText.setText(getString(R.string.it_is_searching_text) + "[" + rate + "%]");
                else if (2 == type)
                    progressText.setText(getString(R.string.it_is_importing_text) + "[" + rate + "%]");
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("Location Collecting Progress");
        // From API 33 a dynamically registered receiver must state whether it is exported;
        // NOT_EXPORTED limits it to in-app broadcasts, which the import thread targets with
        // setPackage.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(progressReceiver, filter);
    }

    /**
     * 执行返回键功能，根据当前显示的操作区域判断返回键功能
     */
    public void handleBackPress() {
        // Back first closes the full-screen preview; only from the grid view does it cancel and
        // finish.
        boolean pagerVisible = (pagerArea.getVisibility() == ViewGroup.VISIBLE);
        if (pagerVisible)
            hidePhotoPreview();
        else {
            //定义返回码,返回原来的activity
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * The synchronized check-and-set makes only one caller win while a search is running; it
     * returns false without doing anything for the others.
     */
    public synchronized boolean startSearch() {
        //如果正至执行搜索,则退出
        if (isSearching) return false;
        // The flag is set before any UI work is posted, so calls arriving while the UI runnable is
        // still queued are already refused.
        isSearching = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    View customView = actionBar.getCustomView();
                    if (customView != null) {
                        TextView rightBtnLabel = customView.findViewById(R.id.right_button);
                        // Resets the right button to the plain OK label, dropping any "(n)" count,
                        // because the selection is cleared below.
                        rightBtnLabel.setText(getString(R.string.OK_btn));
                    }
                }
                //显示进度条图片
                ImageView image = (ImageView) findViewById(R.id.progress_image);
                ViewGroup layout = (ViewGroup) findViewById(R.id.import_by_time_activity_10000);
                actionBar = getSupportActionBar();
                if (actionBar == null) return;
                {
                    LayoutUtils.showProgress(ImportByTimeActivity.this, image, layout, actionBar.getCustomView().findViewById(R.id.left_button), actionBar.getCustomView().findViewById(R.id.right_button));
                }

                //允许点击返回键
                View leftButton = (View) actionBar.getCustomView().findViewById(R.id.left_button);
                // The left button is re-enabled after showProgress so back still works during a
                // search, which onBackPressed relies on.
                leftButton.setEnabled(true);
                // Clearing here means results from a previous range never stay selected in the new
                // grid.
                AppContext.selectionState.selectedItems.clear();
                //以下代码实现多线程调用
                new Thread(new Runnable() {
                    // The worker waits in 500 ms steps while the library reports scanning, so it
                    // never reads the bucket maps mid-scan; interruptions are swallowed and the
                    // wait simply continues.
                    @Override
                    public void run() {
                        //等待媒体库空闲
                        while (AppContext.selectionState.scanning == true)
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                        // Setting five fields leaves seconds and milliseconds at the current clock
                        // values, so both bounds carry the same sub-minute offset from the moment
                        // of the search.
                        Calendar calendar;
                        calendar = Calendar.getInstance();
                        calendar.setTimeZone(java.util.TimeZone.getDefault());
                        //设置起止时间
                        calendar.set(startYear, startMonth - 1, startDay, startHour, startMinute);
                        Date startDate = calendar.getTime();
                        calendar.set(endYear, endMonth - 1, endDay, endHour, endMinute);
                        Date endDate = calendar.getTime();
                        MediaLibrary library = AppContext.selectionState;
                        //保存时间区域内的媒体项目
                        final List<MediaLibrary.MediaItem> foundItems = new ArrayList<MediaLibrary.MediaItem>();
                        // Images and videos from every bucket are tested against the same
                        // inclusive range and collected into one list, which is then sorted with a
                        // TimeComparator built on the library before being handed to the UI
                        // thread.
                        for (Iterator<String> bucketIt = library.imagesByBucket.keySet().iterator(); bucketIt.hasNext(); ) {
                            String bucket = (String) bucketIt.next();
                            List<MediaLibrary.MediaItem> items = library.imagesByBucket.get(bucket);
                            for (int i = 0; i < items.size(); ++i) {
                                MediaLibrary.MediaItem item = items.get(i);
                                // Both ends are inclusive: an item added exactly at startDate or
                                // endDate is kept.
                                if ((item.getDateAddedMillis() <= endDate.getTime()) && (item.getDateAddedMillis() >= startDate.getTime()))
                                    foundItems.add(item);

                            }

                        }
                        //保存视频
                        for (Iterator<String> bucketIt = library.videosByBucket.keySet().iterator(); bucketIt.hasNext(); ) {
                            String bucket = (String) bucketIt.next();
                            List<MediaLibrary.MediaItem> items = library.videosByBucket.get(bucket);
                            for (int i = 0; i < items.size(); ++i) {
                                MediaLibrary.MediaItem item = items.get(i);
                                if ((item.getDateAddedMillis() <= endDate.getTime()) && (item.getDateAddedMillis() >= startDate.getTime()))
                                    foundItems.add(item);

                            }

                        }
                        //排序
                        foundItems.sort(new TimeComparator(library));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The found list replaces mediaItems and gets a fresh adapter, so
                                // the grid and any later pager both index the same list.
                                mediaItems = foundItems;
                                gridAdapter = new PhotoGridAdapter(mediaItems);
                                //停止显示进度条图片
                                ImageView image = (ImageView) findViewById(R.id.progress_image);
                                ViewGroup layout = (ViewGroup) findViewById(R.id.import_by_time_activity_10000);
                                ActionBar actionBar = getSupportActionBar();
                                if (actionBar == null) return;
                                {
                                    LayoutUtils.hideProgress(ImportByTimeActivity.this, image, layout, actionBar.getCustomView().findViewById(R.id.left_button), actionBar.getCustomView().findViewById(R.id.right_button));
                                }
                                thumbnailGrid.setAdapter(gridAdapter);
                                // Cleared last, after the new adapter is attached, so select-all
                                // never runs against a half-installed result.
                                isSearching = false;
                            }
                        });

                    }
                }).start();

            }
        });
        return true;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(android.view.View v) {
        // Only the header back button is handled here; any other view routed to this listener does
        // nothing.
        switch (v.getId()) {
            case R.id.header_bar_photo_back:
                hidePhotoPreview();
                break;
        }
    }

    public void OnClickedLeftButton(View v) {
        handleBackPress();
    }

    public void OnClickedSearchButton(View v) {
        startSearch();
    }

    @Override
    public void onBackPressed() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        View leftButton = (View) actionBar.getCustomView().findViewById(R.id.left_button);
        // Back is ignored while the left action-bar button is disabled, which keeps the user on
        // this screen while that button is off.
        if (!leftButton.isEnabled()) return;

        handleBackPress();
    }

    /**
     * 点击选择全部按钮
     */
    @SuppressLint("SetTextI18n")
    public void OnClickedSelectAllButton(View v) {
        // Blocked during a search because mediaItems is about to be replaced.
        if (isSearching) {
            Toast.makeText(this, getString(R.string.it_is_searching_wait), Toast.LENGTH_SHORT).show();
            return;
        }
        // Items already selected are skipped, so repeated presses add nothing; adding stops at 99
        // selected items, for example with 95 already chosen only the next 4 unselected items are
        // added before the toast.
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaLibrary.MediaItem item = mediaItems.get(i);
            if (!AppContext.selectionState.selectedItems.contains(item)) {
                if (AppContext.selectionState.selectedItems.size() >= 99) {
                    Toast.makeText(this, getString(R.string.select_too_many_item_text) + "(" + getString(R.string.max_text) + ":" + 99 + ")", Toast.LENGTH_SHORT).show();
                    break;
                }
                AppContext.selectionState.selectedItems.add(item);
            }
        }
        // Redraws the grid so each check box picks up the new selection state through getView.
        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getCustomView() != null) {
                TextView rightButton = (TextView) actionBar.getCustomView().findViewById(R.id.right_button);
                rightButton.setText(getString(R.string.OK_btn) + "(" + AppContext.selectionState.selectedItems.size() + ")");
            }
        }
    }

    /**
     * 点击取消选择全部按钮
     */
    @SuppressLint("SetTextI18n")
    public void OnClickedSelectNoneButton(View v) {
        if (isSearching) {
            Toast.makeText(this, getString(R.string.it_is_searching_wait), Toast.LENGTH_SHORT).show();
            return;
        }
        // Clears the whole shared selection, not only items in the current result list.
        AppContext.selectionState.selectedItems.clear();
        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getCustomView() != null) {
                TextView rightButton = (TextView) actionBar.getCustomView().findViewById(R.id.right_button);
                rightButton.setText(getString(R.string.OK_btn) + "(" + AppContext.selectionState.selectedItems.size() + ")");
            }
        }
    }

    /**
     * 点击完成按钮
     */
    public void OnClickedRightButton(View v) {
        //要求选择的个数至少为1个

        if (AppContext.selectionState.selectedItems.size() < 1) {
            Toast.makeText(this, getString(R.string.no_select_element_text), Toast.LENGTH_SHORT).show();
            return;
        }
        //显示进度条图片
        {
            // Shows the importing text at 0 before the first progress broadcast updates it with a
            // percentage.
            TextView process_text = (TextView) findViewById(R.id.process_text);
            process_text.setText(getString(R.string.it_is_importing_text));

            ImageView image = (ImageView) findViewById(R.id.progress_image);
            ViewGroup layout = (ViewGroup) findViewById(R.id.import_by_time_activity_10000);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) return;
            LayoutUtils.showProgress(ImportByTimeActivity.this, image, layout, actionBar.getCustomView().findViewById(R.id.left_button), actionBar.getCustomView().findViewById(R.id.right_button));
        }

        // The import runs off the UI thread; the activity finishes only from the UI runnable
        // posted at the end, after progress is hidden.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                boolean failed = false;
                try {
                    int i = 0;
                    // The total is read once, so the loop covers the selection as it stood when
                    // the import began.
                    int totalCount = AppContext.selectionState.selectedItems.size();
                    int preRate = 0;
                    for (i = 0; i < totalCount; ++i) {
                        MediaLibrary.MediaItem mediaItem = AppContext.selectionState.selectedItems.get(i);
                        // mediaType 3 is imported as an image and 0 as a video; items of any other
                        // type are passed over but still counted in the progress.
                        if (mediaItem.mediaType == 3) {
                            //图片项目
                            AppContext.mediaImporter.addImage(mediaItem);
                        } else if (mediaItem.mediaType == 0) {
                            //视频项目
                            AppContext.mediaImporter.addVideo(mediaItem);

                        }
                        // A broadcast goes out only when the rate has grown by more than 5 points
                        // since the last one sent; with 40 items the rates 7, 15, 22 and so on are
                        // sent, and 100 is sent only if it clears that gap.
                        int curRate = 100 * (i + 1) / totalCount;
                        //每5%,通知界面UI更新进度条
                        if (curRate - preRate > 5) {
                            Intent mIntent = new Intent();
                            mIntent.putExtra("rate", curRate);
                            mIntent.putExtra("type", 2);
                            mIntent.setAction("Location Collecting Progress");
                            mIntent.setPackage(getPackageName());
                            sendBroadcast(mIntent);
                            preRate = curRate;
                        }

                    }
                    // The selection is cleared and the timeline flushed only when every item
                    // imported without an exception.
                    AppContext.selectionState.selectedItems.clear();
                    AppContext.mediaImporter.timeline.flushTracks();
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
                // Any exception in the loop or the flush turns the result into RESULT_CANCELED;
                // otherwise RESULT_OK is returned to the caller.
                final int resultCode = failed ? RESULT_CANCELED : RESULT_OK;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ImageView image = (ImageView) findViewById(R.id.progress_image);
                        ViewGroup layout = (ViewGroup) findViewById(R.id.import_by_time_activity_10000);
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar == null) return;
                        LayoutUtils.hideProgress(ImportByTimeActivity.this, image, layout, actionBar.getCustomView().findViewById(R.id.left_button), actionBar.getCustomView().findViewById(R.id.right_button));

                        Intent data = new Intent();
                        setResult(resultCode, data);
                        finish();
                    }
                });

            }
        });
        thread.start();

    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every check box carries its MediaItem as its tag; unchecking removes that item, and
        // removing an item not in the list changes nothing.
        if (!isChecked) {
            AppContext.selectionState.selectedItems.remove(buttonView.getTag());
        } else {
            // The contains test keeps the list free of duplicates when getView re-checks a
            // recycled box for an item already selected.
            if (!AppContext.selectionState.selectedItems.contains(buttonView.getTag())) {
                if (AppContext.selectionState.selectedItems.size() >= 99) {
                    Toast.makeText(this, getString(R.string.select_too_many_item_text) + "(" + getString(R.string.max_text) + ":" + 99 + ")", Toast.LENGTH_SHORT).show();
                    // Unchecking the box re-enters this handler with isChecked false, which
                    // removes nothing because the item was never added.
                    buttonView.setChecked(false);
                    return;
                }
                AppContext.selectionState.selectedItems.add((MediaLibrary.MediaItem) buttonView.getTag());
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getCustomView() != null) {
                TextView rightButton = (TextView) actionBar.getCustomView().findViewById(R.id.right_button);
                rightButton.setText(getString(R.string.OK_btn) + "(" + AppContext.selectionState.selectedItems.size() + ")");
            }
        }
    }

    /**
     * Keeps the header counter and the header check box in step with the page the user swipes to.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            if (viewPager.getAdapter() != null) {
                String countText = (position + 1) + "/" + viewPager.getAdapter().getCount();
                photoCountText.setText(countText);
                // The tag is set before setChecked so the change callback acts on the item now
                // shown, not the one from the previous page.
                headerCheckBox.setTag(mediaItems.get(position));
                headerCheckBox.setChecked(AppContext.selectionState.selectedItems.contains(mediaItems.get(position)));
            } else {
                photoCountText.setText("0/0");
            }
        }
    };

    /**
     * 隐藏图片预览区域，显示缩略图及操作区域
     */
    public final void hidePhotoPreview() {
        // Reverses showPhotoPreview: the grid and search area return and the pager area fades and
        // shrinks from full size to 90% over 200 ms.
        pagerArea.setVisibility(ViewGroup.GONE);
        searchOperationArea.setVisibility(ViewGroup.VISIBLE);
        thumbnailGrid.setVisibility(ViewGroup.VISIBLE);
        headerBar.setVisibility(ViewGroup.VISIBLE);
        AnimationSet animSet = new AnimationSet(true);
        ScaleAnimation animationScale = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
                pagerArea.getWidth() / 2.0f, pagerArea.getHeight() / 2.0f);
        animationScale.setDuration(200);
        animSet.addAnimation(animationScale);
        // 设置渐变
        AlphaAnimation animationAlpha = new AlphaAnimation(1.0f, 0.0f);
        animationAlpha.setDuration(200);
        animSet.addAnimation(animationAlpha);
        pagerArea.startAnimation(animSet);

        // Refreshes grid check boxes so selections made with the header check box in the pager
        // show up in the grid.
        BaseAdapter adapter = (BaseAdapter) thumbnailGrid.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Null when onCreate returned early for the orientation change, in which case nothing was
        // registered.
        if (null != progressReceiver)
            unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the first search once, on the first resume after a full setup; later resumes keep
        // the existing results.
        if (needsSearchOnResume) {
            needsSearchOnResume = false;
            startSearch();
        }
    }

    /**
     * 以网格平铺图片的缩略图
     */
    public class PhotoGridAdapter extends BaseAdapter {
        /**
         * Holds the list given at construction; startSearch builds a new adapter for each result
         * rather than changing this one.
         */
        public final List<MediaLibrary.MediaItem> items;
        public final DisplayImageOptions imageOptions;
        public final DisplayMetrics metrics;

        /**
         * Items are cached in memory only, decoded as RGB_565 with EXIF rotation applied, and a
         * placeholder drawable is shown while loading, for an empty URI and on failure.
         */
        public PhotoGridAdapter(List<MediaLibrary.MediaItem> items) {
            this.items = items;
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(false);
            builder.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
            builder.showImageOnFail(R.drawable.dangkr_no_picture_small);
            builder.showImageOnLoading(R.drawable.dangkr_no_picture_small);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.considerExifParams(true);
            builder.displayer(new SimpleBitmapDisplayer());

            imageOptions = builder.build();

            // Screen size is read once; thumbnails are requested at a quarter of its width and
            // height.
            metrics = new DisplayMetrics();
            ImportByTimeActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Every row reports id 0, so callers cannot tell items apart by id.
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Builds a holder the first time a row view is made and reuses it afterwards; the
            // check box listener is attached only once per view.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.list_album_detail_item, null);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.imageView);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.checkbox);
                holder.playButton = (Button) convertView.findViewById(R.id.list_note_play_btn);
                holder.timeText = (TextView) convertView.findViewById(R.id.list_note_item_time);
                holder.checkBox.setOnCheckedChangeListener(ImportByTimeActivity.this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ImageView imageView = holder.imageView;
            MediaLibrary.MediaItem item = items.get(position);
            //如果是android 10以上版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the content resolver's loadThumbnail is used with the item path
                // parsed as a URI; an IOException shows the placeholder, while a NoSuchMethodError
                // leaves the image view as it was.
                try {


                    Bitmap bitmap = AppContext.context.getContentResolver().loadThumbnail(Uri.parse(item.path), new Size(metrics.widthPixels / 4, metrics.heightPixels / 4), null);
                    holder.imageView.setImageBitmap(bitmap);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    holder.imageView.setImageResource(R.drawable.dangkr_no_picture_small);
                } catch (NoSuchMethodError e2) {
                    //若无loadThumbnail函数时，抛出异常
                    e2.printStackTrace();


                }


            } else {
                // Below Android 10 the stored orientation is applied as a view rotation, and the
                // loader reads thumbnailUri when it has text, otherwise the full path, at
                // quarter-screen size.
                imageView.setRotation(item.orientation);
                if (LayoutUtils.hasText(item.thumbnailUri))
                    ImageLoader.getInstance().displayImage(item.thumbnailUri,
                            new ImageViewAware(holder.imageView), imageOptions, new ImageSize(metrics.widthPixels / 4, metrics.heightPixels / 4)
                            , new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String d_imageUri, View d_v,
                                              Bitmap d_loadedImage) {
                                }

                                @Override
                                public void onLoadingFailed(String d_imageUri, View d_v,
                                              FailReason d_failType) {

                                }

                            }, null);


                else
                    ImageLoader.getInstance().displayImage(item.path, new ImageViewAware(holder.imageView),
                            imageOptions, new ImageSize(metrics.widthPixels / 4, metrics.heightPixels / 4), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String d_imageUri, View d_v,
                                              Bitmap d_loadedImage) {
                                }

                                @Override
                                public void onLoadingFailed(String d_imageUri, View d_v,
                                              FailReason d_failType) {

                                }

                            }, null);


            }
            // The tag must be set before setChecked: setChecked fires onCheckedChanged, which
            // reads the tag to decide which item to add or remove.
            holder.checkBox.setTag(item);
            holder.checkBox.setChecked(AppContext.selectionState.selectedItems.contains(item));
            holder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ImportByTimeActivity.showPhotoPreview(ImportByTimeActivity.this, position);
                }
            });
            // Only videos (mediaType 0) get a visible play button and a duration label; both
            // tapping the image and tapping play open the preview at this position.
            if (item.mediaType == 0) //如果是视频
            {
                //通过播放按钮来
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImportByTimeActivity.showPhotoPreview(ImportByTimeActivity.this, position);

                    }
                });
                holder.playButton.setVisibility(View.VISIBLE);
                //显示时间
                long videoTime = item.duration;
                int minute = 0;
                int second = 0;
                // The duration is turned into minutes and seconds from milliseconds; for example
                // 125000 gives 125 seconds, shown as "02:05", and a zero or negative duration
                // shows "00:00".
                if (videoTime > 0) {
                    second = (int) videoTime / 1000;
                    minute = second / 60;
                    second = second % 60;
                }
                String timeText = String.format("%02d:%02d", minute, second);
                holder.timeText.setText(timeText);
            } else
                holder.playButton.setVisibility(View.GONE);

            holder.timeText.setVisibility(item.mediaType == 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        public class ViewHolder {
            public ImageView imageView;
            public CheckBox checkBox;
            public Button playButton;
            public TextView timeText;
        }
    }

    /**
     * Swaps the grid for the full-screen pager, building a new pager adapter over the current
     * mediaItems each time it opens.
     */
    public static void showPhotoPreview(ImportByTimeActivity v, int position) {
        v.searchOperationArea.setVisibility(ViewGroup.GONE);
        v.thumbnailGrid.setVisibility(ViewGroup.GONE);
        v.pagerArea.setVisibility(ViewGroup.VISIBLE);
        v.backButton.setVisibility(View.VISIBLE);

        // The adapter is replaced before the position is set so setCurrentItem indexes the current
        // result list.
        v.viewPager.setAdapter(v.new PhotoPagerAdapter(v.mediaItems));
        v.viewPager.setCurrentItem(position);
        String countText = (position + 1) + "/" + v.mediaItems.size();
        v.photoCountText.setText(countText);
        // For position 0 the pager is already on page 0, so onPageSelected does not fire and the
        // header check box must be set here; for other positions that callback sets it.
        if (position == 0) {
            v.headerCheckBox.setTag(v.mediaItems.get(position));
            v.headerCheckBox.setChecked(AppContext.selectionState.selectedItems.contains(v.mediaItems.get(position)));
        }
        // 开始动画。 包括（缩放动画和渐变动画）
        AnimationSet animSet = new AnimationSet(true);
        // The pager area grows from 90% to full size over 300 ms while fading in from 10% opacity
        // over 200 ms.
        ScaleAnimation animationScale = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
                v.pagerArea.getWidth() / 2.0f, v.pagerArea.getHeight() / 2.0f);
        animationScale.setDuration(300);
        animSet.addAnimation(animationScale);
        AlphaAnimation animationAlpha = new AlphaAnimation(0.1f, 1.0f);
        animationAlpha.setDuration(200);
        animSet.addAnimation(animationAlpha);
        v.pagerArea.startAnimation(animSet);
    }

    /**
     * Each page is a freshly inflated view keyed by itself; getItemPosition returning
     * POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data change.
     */
    public class PhotoPagerAdapter extends PagerAdapter {
        public final List<MediaLibrary.MediaItem> items;
        public final DisplayImageOptions imageOptions;
        public final DisplayMetrics metrics;

        /**
         * Uses the same cache and placeholder settings as the grid, but loads images at full
         * screen size.
         */
        public PhotoPagerAdapter(List<MediaLibrary.MediaItem> items) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(false);
            builder.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
            builder.showImageOnFail(R.drawable.dangkr_no_picture_small);
            builder.showImageOnLoading(R.drawable.dangkr_no_picture_small);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.considerExifParams(true);
            builder.displayer(new SimpleBitmapDisplayer());

            imageOptions = builder.build();
            this.items = items;
            metrics = new DisplayMetrics();
            ImportByTimeActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflated view is added to the container and returned, and isViewFromObject
            // matches it by identity; items with a mediaType other than 3 or 0 keep the layout as
            // inflated.
            View view = getLayoutInflater().inflate(R.layout.album_item_view_pager, null);
            container.addView(view);
            MediaLibrary.MediaItem item = this.items.get(position);
            if (item.mediaType == 3) {
                ImageView imageView = (ImageView) view.findViewById(R.id.album_item_image);
                Button playButton = (Button) view.findViewById(R.id.list_note_play_btn);
                TextView timeText = (TextView) view.findViewById(R.id.list_note_item_time);
                playButton.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                //旋转方向调整
                imageView.setRotation(this.items.get(position).orientation);
                ImageLoader.getInstance().displayImage(this.items.get(position).path,
                        new ImageViewAware(imageView), imageOptions, new ImageSize(metrics.widthPixels, metrics.heightPixels), null, null);
            } else if (item.mediaType == 0) {
                ImageView imageView = (ImageView) view.findViewById(R.id.album_item_image);
                Button playButton = (Button) view.findViewById(R.id.list_note_play_btn);
                TextView timeText = (TextView) view.findViewById(R.id.list_note_item_time);
                playButton.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                //旋转方向调整
                imageView.setRotation(this.items.get(position).orientation);
                ImageLoader.getInstance().displayImage(this.items.get(position).path,
                        new ImageViewAware(imageView), imageOptions, new ImageSize(metrics.widthPixels, metrics.heightPixels), null, null);

                long videoTime = item.duration;
                int minute = 0;
                int second = 0;
                if (videoTime > 0) {
                    second = (int) videoTime / 1000;
                    minute = second / 60;
                    second = second % 60;
                }
                timeText.setText(String.format("%02d:%02d", minute, second));

                // The path travels on the button tag so the shared click listener can launch
                // PreviewVideoFullActivity with it as the VideoUri extra.
                playButton.setTag(this.items.get(position).path);

                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String path = (String) v.getTag();

                        Intent intent = new Intent(ImportByTimeActivity.this,
                                PreviewVideoFullActivity.class);
                        intent.putExtra("VideoUri", path);
                        ImportByTimeActivity.this.startActivity(intent);
                    }
                });

            }
            return view;
        }

        /**
         * 销毁预加载以外的view对象, 会把需要销毁的对象的索引位置传进来就是position
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view returned by instantiateItem for this position.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so no page view survives a data-set change.
            return PagerAdapter.POSITION_NONE;
        }
    }

}

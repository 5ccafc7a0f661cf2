/*
 * Lets the user pick photos and videos whose stored coordinates fall within a typed radius of
 * AppContext's latitude and longitude, then hands the chosen ones to AppContext.mediaImporter. The
 * first onResume starts searchNearby, which waits on a background thread until the shared library
 * scan ends and filters every bucket by distance. It then fills a thumbnail grid through
 * AlbumDetailAdapter and can open a full-size ViewPager preview. Selection lives in the shared
 * AppContext.selectionState.selectedItems list and is capped at 99. Both the search and the import
 * run on worker threads and post UI changes back with runOnUiThread. The import thread reports its
 * progress to the progress label through a package-local broadcast.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nortedex.chenyang.videopad.MainActivity;
import com.nortedex.chenyang.videopad.R;
import com.nortedex.chenyang.videopad.UILevel.MediaLibrary.MediaItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import app.common.AppContext;
import app.common.LayoutUtils;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;


/**
 * Activity for importing media by location
 * User can select photos and videos taken near a location to import
 */
public class ImportByLocationActivity
        extends AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public static final int ZERO_INDEX = 0;

    // Overview UI variables
    public ViewGroup searchArea;
    public GridView gridView;
    public ViewGroup pagerArea;
    public ViewPager pager;
    public TextView photoCountView;
    public ImageView backButton;
    public ViewGroup headerBar;
    public CheckBox headerCheckBox;

    /**
     * Turns "Location Collecting Progress" broadcasts into the progress label text; created and
     * registered in onCreate, unregistered in onDestroy.
     */
    public BroadcastReceiver progressReceiver;
    public EditText distanceInput;

    /**
     * Set in onCreate and cleared by the first onResume, so only the first resume of an instance
     * starts a search on its own.
     */
    public boolean pendingSearch;
    /**
     * True from the start of searchNearby until its results are applied on the UI thread; the
     * import, select-all and select-none handlers refuse to act while it is set.
     */
    public boolean searching;
    /**
     * Search radius passed to MainActivity.distance; it starts at 20 and readDistanceInput keeps
     * it at 1.0 or more.
     */
    public double searchDistance;
    public double originLatitude;
    public double originLongitude;
    public AlbumDetailAdapter albumAdapter;
    /**
     * Results of the last search, sorted by DateComparator; null until the first search completes,
     * and shared by the grid adapter, the preview pager and the header checkbox.
     */
    public List<MediaItem> nearbyItems;
    public String title;

    public void OnClickedLeftButton(View v) {
        handleBack();
    }
    /**
     * Runs the import on a worker thread over the shared selection, then finishes the activity
     * with RESULT_OK, or with RESULT_CANCELED if any exception escapes the loop.
     */
    public void OnClickedRightButton(View v) {

        // Importing while a search runs would read a selection that searchNearby clears, so the
        // tap is ignored.
        if(searching)return;

        // check for choose a picture

        if(AppContext.selectionState.selectedItems.size()<1){
            Toast.makeText(this,getString(R.string.no_select_element_text),Toast.LENGTH_SHORT).show();
            return;
        }

        // The label is set before the worker starts, so it shows the importing text even before
        // the first progress broadcast arrives.
        TextView processText = (TextView)findViewById(R.id.process_text);
        processText.setText(getString(R.string.it_is_importing_text));

        ImageView imageView = findViewById(R.id.progress_image);
        ViewGroup layout = findViewById(R.id.import_by_location_activity_10000);
        ActionBar actionBar = getSupportActionBar();
        // Without the action bar the buttons passed to LayoutUtils cannot be found, so the import
        // is not started.
        if(actionBar==null)return;
        View leftButton = actionBar.getCustomView().findViewById(R.id.left_button);
        View rightButton = actionBar.getCustomView().findViewById(R.id.right_button);
        LayoutUtils.showProgress(this,imageView,layout,leftButton,rightButton);

        Activity activity = this;
        // The worker reads AppContext.selectionState.selectedItems directly, so the list must not
        // change until the worker clears it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean failed = false;
                try{
                    // The size is read once up front. It is at least 1 because of the check above,
                    // so the percentage below never divides by zero.
                    int totalNumber = AppContext.selectionState.selectedItems.size();
                    int finishedNumber = 0;
                    int lastRate = 0;
                    int progress;

                    // Items whose mediaType is neither 3 nor 0 are skipped, but they still count
                    // toward finishedNumber and the percentage.
                    for(int i=0;i<totalNumber;i++){
                        MediaItem mediaItem = AppContext.selectionState.selectedItems.get(i);
                        // 3: image, 0: video
                        if(mediaItem.mediaType==3){
                            AppContext.mediaImporter.addImage(mediaItem);
                        }else if(mediaItem.mediaType==0){
                            AppContext.mediaImporter.addVideo(mediaItem);
                        }
                        finishedNumber++;
                        // Integer percentage of items done. For example, 7 of 20 gives 700/20 =
                        // 35.
                        progress = (finishedNumber * 100)/totalNumber;

                        // A broadcast is sent only when progress is more than 5 points past the
                        // last one sent. With 20 items each step adds 5, so reports go out at 10,
                        // 20, and so on up to 100.
                        if(progress - lastRate > 5){
                            Intent intent = new Intent();
                            intent.putExtra("rate",progress);
                            intent.putExtra("type",2);
                            intent.setAction("Location Collecting Progress");
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                            lastRate = progress;
                        }
                    }

                    // The selection is cleared and the timeline flushed only after every item was
                    // handed to the importer; an exception skips both and marks the run as failed.
                    AppContext.selectionState.selectedItems.clear();
                    AppContext.mediaImporter.timeline.flushTracks();
                }catch (Exception e){
                    e.printStackTrace();
                    failed = true;
                }
                // Computed into a final local so the UI-thread runnable below can capture it.
                final int resultCode = failed ? Activity.RESULT_CANCELED : Activity.RESULT_OK;

                // Hiding the progress, setting the result and finishing must run on the UI thread,
                // and they run only after the whole import loop has ended.
                ImportByLocationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView imageView = findViewById(R.id.progress_image);
                        ViewGroup layout = findViewById(R.id.import_by_location_activity_10000);
                        ActionBar actionBar = getSupportActionBar();
                        if(actionBar==null)return;
                        View leftButton = actionBar.getCustomView().findViewById(R.id.left_button);
                        View rightButton = actionBar.getCustomView().findViewById(R.id.right_button);
                        LayoutUtils.hideProgress(ImportByLocationActivity.this,imageView,layout,
                                leftButton,rightButton);
                        Intent returnIntent = new Intent();
                        // The returned Intent carries no extras; the caller sees only the result
                        // code.
                        setResult(resultCode, returnIntent);
                        finish();
                    }
                });
            }
        }).start();

    }
    /**
     * Adds every search result not yet selected, stopping with a toast once the selection holds 99
     * items. Afterwards it refreshes the grid checkboxes and the count shown on the OK button.
     */
    @SuppressLint("SetTextI18n")
    public void OnClickedSelectAllButton(View v) {

        if(searching){
            String str = getString(R.string.it_is_searching_text);
            Toast.makeText(this,str,Toast.LENGTH_SHORT).show();
            return;
        }

        // Items already selected are skipped, so no duplicates are added; with 95 selected and 10
        // new results, 4 are added before the limit toast appears.
        for(int i=0;i<nearbyItems.size();i++){
            MediaItem item = nearbyItems.get(i);
            if(AppContext.selectionState.selectedItems.contains(item)){
                continue;
            }else{
                // The check runs before each add, so the list never grows beyond 99 entries.
                if(AppContext.selectionState.selectedItems.size()<99){
                    AppContext.selectionState.selectedItems.add(item);
                }else{
                    Toast.makeText(this,getString(R.string.select_too_many_item_text) + "(" + getString(R.string.max_text) + ":99)",Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
        // Redraws the grid so each recycled checkbox picks up the new selection state in getView.
        albumAdapter.notifyDataSetChanged();
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null&&actionBar.getCustomView()!=null){
            TextView button = (TextView)actionBar.getCustomView().findViewById(R.id.right_button);
            // Show selected item number to user
            button.setText(getString(R.string.OK_btn)+"("+AppContext.selectionState.selectedItems.size()+")");
        }
    }

    /**
     * Empties the whole shared selection, including items picked outside the current results, then
     * refreshes the grid and the OK button count.
     */
    @SuppressLint("SetTextI18n")
    public void OnClickedSelectNoneButton(View v) {

        if(searching){
            String str = getString(R.string.it_is_searching_wait);
            Toast.makeText(this,str,Toast.LENGTH_SHORT).show();
            return;
        }

        AppContext.selectionState.selectedItems.clear();
        // albumAdapter stays null until the first search finishes, so a tap before that only
        // clears the list.
        if(albumAdapter!=null){
            albumAdapter.notifyDataSetChanged();
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null&&actionBar.getCustomView()!=null){
            TextView button = (TextView)actionBar.getCustomView().findViewById(R.id.right_button);
            // Show selected item number to user
            button.setText(getString(R.string.OK_btn)+"("+AppContext.selectionState.selectedItems.size()+")");
        }
    }

    /**
     * Shared listener for every grid checkbox and the preview header checkbox; each box's tag must
     * hold the MediaItem it stands for.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

        // Behaviors when a check box being changed
        if(!checked){
            // remove is harmless when the item is absent, so an uncheck that follows a refused
            // check only refreshes the count.
            AppContext.selectionState.selectedItems.remove(compoundButton.getTag());
        }else if (!AppContext.selectionState.selectedItems.contains(compoundButton.getTag())) {
            // Limit selected item max number
            if (AppContext.selectionState.selectedItems.size() < 99) {
                // The contains check above keeps rebinding in getView or onPageSelected from
                // adding the same item twice.
                AppContext.selectionState.selectedItems.add((MediaItem) compoundButton.getTag());
            } else {
                String str = getString(R.string.select_too_many_item_text);
                Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
                // Unchecking calls this listener again with checked false, which removes nothing
                // and rewrites the button text; the return then skips a second update.
                compoundButton.setChecked(false);
                return;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null&&actionBar.getCustomView()!=null){
            TextView button = (TextView)actionBar.getCustomView().findViewById(R.id.right_button);
            // Show selected item number to user
            button.setText(getString(R.string.OK_btn)+"("+AppContext.selectionState.selectedItems.size()+")");
        }

    }

    /**
     * Locks the screen to portrait, builds the custom action bar, binds the views, sets the
     * default radius and registers the progress receiver. The first search is deferred to
     * onResume.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forbid the change of orientation
        if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            // Setup stops here whenever portrait is not yet requested, so views, listeners and the
            // receiver are only set up in an onCreate that runs with portrait already in force.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }

        setContentView(R.layout.activity_import_by_location);

        // Builds a tag from the simple class name, e.g. "cyVP ImportByLocationActivity".
        int i = this.getClass().getName().lastIndexOf('.');
        title = this.getClass().getName().substring(i + 1);
        title = "cyVP " + title;

        // Custom action bar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){

            // Option set (show custom view)
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // Eliminate shadow
            actionBar.setElevation(0.0F);

            // Custom view
            actionBar.setCustomView(R.layout.activity_action_bar_custom_view_next);
            TextView midTitleTextView = (TextView)actionBar.getCustomView().findViewById(R.id.mid_title);
            midTitleTextView.setText(getString(R.string.import_by_location_nav));

            // Set right button
            TextView button = (TextView)actionBar.getCustomView().findViewById(R.id.right_button);
            button.setText(getString(R.string.OK_btn));
        }

        // The default radius of 20 is written into the distance box below, so the first search
        // uses it unless the user edits the box first.
        searching = false;
        searchDistance = 20;

        distanceInput = findViewById(R.id.search_distance_value);
        // The origin is copied once here, so a later change to AppContext.latitude or longitude
        // does not move this screen's search center.
        originLatitude = AppContext.latitude;
        originLongitude = AppContext.longitude;
        albumAdapter = null;
        searchArea = findViewById(R.id.search_operation_area);
        gridView = findViewById(R.id.thumail_grid_view);
        pagerArea = findViewById(R.id.album_item_view_pager_area);
        pager = findViewById(R.id.album_item_view_pager);
        photoCountView = findViewById(R.id.header_bar_photo_count);
        // The page listener keeps the "n/total" label and the header checkbox in step with the
        // page being shown.
        pager.addOnPageChangeListener(pageListener);
        backButton = findViewById(R.id.header_bar_photo_back);
        headerBar = findViewById(R.id.album_item_header_bar);
        headerCheckBox = findViewById(R.id.header_bar_checkbox);
        // The header checkbox uses the same selection listener as the grid, so toggling in the
        // preview edits the shared selection.
        headerCheckBox.setOnCheckedChangeListener(this);
        backButton.setOnClickListener(this);

        // Shows the radius as a double, e.g. "20.0".
        distanceInput.setText(""+searchDistance);

        // Deferred so that searchNearby, which touches action-bar views and progress UI, first
        // runs once the activity is resumed.
        pendingSearch = true;

        // Runs on the main thread, so it can update the label directly; it stops when the progress
        // label is not in the layout.
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to 0, which matches neither branch below, so such
                // broadcasts leave the text unchanged.
                int rate = intent.getIntExtra("rate",0);
                int type = intent.getIntExtra("type",0);

                TextView processText = (TextView)findViewById(R.id.process_text);
                if(processText == null)return;

                // Type 1 gets the searching prefix and type 2 the importing prefix, each followed
                // by the rate, e.g. "[40%]".
                if(1 == type){
                    // Show progress in UI text
                    String text = getString(R.string.it_is_searching_text)+ "["+rate+"%]";
                    processText.setText(text);
                }else if(2 == type){
                    // Show progress in UI text
                    String text = getString(R.string.it_is_importing_text)+ "["+rate+"%]";
                    processText.setText(text);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Location Collecting Progress");
        // From API 33 a runtime receiver must state whether it is exported. NOT_EXPORTED admits
        // only app-internal broadcasts, which matches the setPackage call in the import thread.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(progressReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(progressReceiver,intentFilter);
        }
    }

    /**
     * Back first closes an open preview. Only from the grid does it leave, with RESULT_CANCELED
     * and an empty Intent.
     */
    public void handleBack() {
        if (pagerArea.getVisibility() == View.VISIBLE) {
            hidePreview();
        } else {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Blocks system back while the left action-bar button is disabled, so leaving follows the same
     * rule as that button.
     */
    @Override
    public void onBackPressed() {
        // 如果有管理台的左键处于disable状态，则导致当前页面不能够返回
        ActionBar actionBar = getSupportActionBar();
        if(actionBar==null){
            return;
        }
        View leftButton = actionBar.getCustomView().findViewById(R.id.left_button);
        if(!leftButton.isEnabled()){
            return;
        }
        handleBack();
    }

    /**
     * Updates the page counter and rebinds the header checkbox to the item on the selected page.
     */
    public final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) { }

        @SuppressLint("SetTextI18n")
        @Override
        public void onPageSelected(int position) {
            // The header tag is set before setChecked so the change listener sees the item of the
            // new page; nearbyItems is indexed by pager position, and both come from the same
            // list.
            if (pager.getAdapter() != null) {
                int count = pager.getAdapter().getCount();
                String countString = (position +1) + "/" + count;
                photoCountView.setText(countString);
                headerCheckBox.setTag(nearbyItems.get(position));
                headerCheckBox.setChecked(AppContext.selectionState.selectedItems.contains(nearbyItems.get(position)));
            } else {
                photoCountView.setText("0/0");
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) { }
    };

    /**
     * Returns from the preview to the grid with a 200 ms shrink-and-fade on the pager area. It
     * then refreshes the grid so checkboxes reflect any toggles made in the preview header.
     */
    public final void hidePreview() {
        pagerArea.setVisibility(View.GONE);
        searchArea.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);
        headerBar.setVisibility(View.VISIBLE);

        // Scales from 100% to 90% about the pager area's center while alpha falls from 1 to 0,
        // both over 200 ms.
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
                pagerArea.getWidth()/2f, pagerArea.getHeight()/2f);
        scaleAnimation.setDuration(200);
        set.addAnimation(scaleAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.0f);
        alphaAnimation.setDuration(200);
        set.addAnimation(alphaAnimation);
        pagerArea.startAnimation(set);

        ((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Only the preview's back arrow is handled; it closes the preview just as handleBack does when
     * the pager is visible.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_bar_photo_back: {
                hidePreview();
            } break;
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers the onCreate that returned early for orientation and never created
        // the receiver.
        if(progressReceiver!=null){
            unregisterReceiver(progressReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before searching, so later resumes, e.g. after returning from the
        // full-screen video, keep the current results.
        if(pendingSearch){
            pendingSearch = false;
            searchNearby();
        }
    }

    // Read current media from MediaLibrary and compare them with current search distance
    // and current origin location and then add them to a list
    public synchronized boolean searchNearby() {
        // Returns false without starting when a search is already running; otherwise it returns
        // true at once, before any results exist.
        if (searching) {
            return false;
        }
        searching = true;
        // The radius typed into the box is read here, on the caller's thread, before the worker
        // thread copies it.
        readDistanceInput();

        // Progress UI and the selection clear are posted to the UI thread, so this method can be
        // called from any thread.
        ImportByLocationActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ImageView imageView = findViewById(R.id.progress_image);
                final ViewGroup layout = findViewById(R.id.import_by_location_activity_10000);
                ActionBar actionBar = getSupportActionBar();
                if(actionBar==null)return;
                LayoutUtils.showProgress(ImportByLocationActivity.this,imageView,layout,
                        actionBar.getCustomView().findViewById(R.id.left_button),
                        actionBar.getCustomView().findViewById(R.id.right_button));
                View leftButton = actionBar.getCustomView().findViewById(R.id.left_button);
                // Clearing the selection here means any picks made before a new search are
                // dropped.
                leftButton.setEnabled(true); // 避免一直等待，留一个强制退出机制
                // This clear happens before the worker is started, so the import never sees
                // selections made against old results.
                AppContext.selectionState.selectedItems.clear();

                // Read media library in background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Waits in 500 ms steps while the shared library scan runs, so the bucket
                        // maps are read only after the scan has finished.
                        while(AppContext.selectionState.scanning){
                            try {
                                Thread.sleep(500);
                            }catch (Exception e){

                            }
                        }

                        // Snapshots taken so the whole scan uses one origin and radius, even if
                        // the fields change meanwhile.
                        double testLatitude = originLatitude ;
                        double testLongitude = originLongitude ;
                        double testDistance = searchDistance ;

                        List<MediaItem> photoItemDate;
                        List<MediaItem> videoItemDate;

                        // Built off the UI thread and handed over whole, so the adapter never sees
                        // a half-filled list.
                        final List<MediaItem> foundItems = new ArrayList<MediaItem>();

                        // check images
                        for(String key: AppContext.selectionState.imagesByBucket.keySet()){
                            photoItemDate = AppContext.selectionState.imagesByBucket.get(key);
                            for(int i=0;i<photoItemDate.size();i++){
                                MediaItem item = photoItemDate.get(i);
                                // Images are skipped only when both coordinates are within 0.001
                                // of zero; an image at latitude 0.0005, longitude 10 is still
                                // tested.
                                if(Math.abs(item.latitude)<0.001&&Math.abs(item.longitude)<0.001){
                                    continue;
                                }
                                double temp = MainActivity.distance(
                                        testLatitude,testLongitude,
                                        item.latitude, item.longitude);
                                // Strictly less than the radius, so an item exactly at the radius
                                // is left out.
                                if(temp<testDistance){
                                    foundItems.add(item);
                                }
                            }
                        }

                        //check videos
                        for(String key:AppContext.selectionState.videosByBucket.keySet()){
                            videoItemDate = AppContext.selectionState.videosByBucket.get(key);
                            for(int i=0;i<videoItemDate.size();i++){
                                MediaItem item = videoItemDate.get(i);
                                // Videos need both coordinates nonzero; a video at latitude 0,
                                // longitude 10 is skipped, unlike the image rule above.
                                if(!(Math.abs(item.latitude)>0.0&&Math.abs(item.longitude)>0.0)){
                                    continue;
                                }
                                double temp = MainActivity.distance(
                                        testLatitude,testLongitude,
                                        item.latitude, item.longitude);
                                if(temp<testDistance){
                                    foundItems.add(item);
                                }
                            }
                        }

                        // Order by date
                        foundItems.sort(new DateComparator(AppContext.selectionState));

                        // Before this post the found list is sorted with DateComparator over the
                        // shared selection state; the UI thread then takes it over.
                        ImportByLocationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter receives this same list object, so the grid, the
                                // preview and nearbyItems always index the same items.
                                nearbyItems = foundItems;
                                albumAdapter = new AlbumDetailAdapter(nearbyItems);

                                final ImageView imageView = findViewById(R.id.progress_image);
                                final ViewGroup layout = findViewById(R.id.import_by_location_activity_10000);
                                ActionBar actionBar = getSupportActionBar();
                                if(actionBar==null)return;
                                LayoutUtils.hideProgress(ImportByLocationActivity.this,imageView,layout,
                                        actionBar.getCustomView().findViewById(R.id.left_button),
                                        actionBar.getCustomView().findViewById(R.id.right_button));

                                gridView.setAdapter(albumAdapter);
                                // Cleared only after the new adapter is in place, so select-all
                                // cannot act on a stale list.
                                searching = false;
                            }
                        });
                    }
                }).start();
            }
        });

        return true;
    }

    // Take the radius typed into the distance box, if it is a number (at least 1)
    public void readDistanceInput() {
        // The value in the box replaces searchDistance only if it parses; the result is then
        // raised to at least 1.0.
        if(distanceInput==null)return;
        try{
            // "7.5" sets 7.5, while text that does not parse leaves the old radius in place.
            searchDistance = Double.parseDouble(distanceInput.getText().toString().trim());
        }catch (NumberFormatException e){
            // keep the last radius
        }
        // Values under 1 are raised, so "0.4" becomes 1.0.
        if(searchDistance<1.0){
            searchDistance = 1.0;
        }
    }

    /**
     * Steps the radius up by one from whatever the box now holds; "5" becomes 6.0 and shows as
     * "6.0". A search starts only on the search button.
     */
    public void OnClickedAddDistanceButton(View v) {
        readDistanceInput();
        searchDistance = searchDistance + 1.0;
        if(this.distanceInput!=null){
            distanceInput.setText(""+searchDistance);
        }
    }

    /**
     * Steps the radius down by one with a floor of 1.0; "1.5" gives 0.5, which is raised to 1.0.
     */
    public void OnClickedDecDistanceButton(View v) {
        readDistanceInput();
        searchDistance = searchDistance - 1.0;
        if(searchDistance<1.0){
            searchDistance = 1.0;
        }
        if(this.distanceInput!=null){
            distanceInput.setText(""+searchDistance);
        }
    }

    public void OnClickedSearchButton(View v) {
        searchNearby();
    }

    /**
     * Grid adapter over one search result list. It loads quarter-screen thumbnails, binds each
     * checkbox to its item, and shows play button and duration only for mediaType 0.
     */
    public class AlbumDetailAdapter extends BaseAdapter {

        public final List<MediaItem> items;
        public final DisplayMetrics metrics;
        public final DisplayImageOptions displayOptions;

        /**
         * The list is held by reference, not copied, and is the same object as nearbyItems.
         */
        public AlbumDetailAdapter(List<MediaItem> items) {
            this.items = items;

            DisplayImageOptions.Builder builder1 = new DisplayImageOptions.Builder();
            // Thumbnails are cached in memory only, with a placeholder for loading, empty-URI and
            // failed images, and RGB_565 bitmaps that take half the memory of ARGB_8888.
            builder1.cacheInMemory(true);
            builder1.cacheOnDisk(false);
            builder1.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
            builder1.showImageOnFail(R.drawable.dangkr_no_picture_small);
            builder1.showImageOnLoading(R.drawable.dangkr_no_picture_small);
            builder1.bitmapConfig(Bitmap.Config.RGB_565);
            builder1.considerExifParams(true);
            builder1.displayer(new SimpleBitmapDisplayer());
            displayOptions = builder1.build();

            // Screen size is read once per adapter, so thumbnail sizes stay fixed until a new
            // search builds a new adapter.
            metrics = new DisplayMetrics();
            ImportByLocationActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        /**
         * Holds the child views found in a cell, so a recycled cell skips the findViewById
         * lookups.
         */
        public class ViewHolder {
            public ImageView thumbnail;
            public CheckBox checkBox;
            public Button playButton;
            public TextView timeText;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @SuppressLint("DefaultLocale")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // check is the view been inflated
            if (convertView == null || convertView.getTag() == null) {
                // A new cell is inflated when there is no view to recycle, or when the recycled
                // one carries no holder tag.
                holder = new ViewHolder();
                convertView = ImportByLocationActivity.this.getLayoutInflater().inflate(R.layout.list_album_detail_item, null);
                holder.thumbnail = convertView.findViewById(R.id.imageView);
                holder.checkBox = convertView.findViewById(R.id.checkbox);
                holder.playButton = convertView.findViewById(R.id.list_note_play_btn);
                holder.timeText = convertView.findViewById(R.id.list_note_item_time);

                // Every grid checkbox reports to the activity's onCheckedChanged, which reads the
                // item from the box's tag.
                holder.checkBox.setOnCheckedChangeListener(ImportByLocationActivity.this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ImageView thumbnail = holder.thumbnail;
            MediaItem nearbyItem = items.get(position);
            // From API 29 the item's path is parsed as a content URI and loaded as a thumbnail
            // through ContentResolver.loadThumbnail. Any IOException or NoSuchMethodError shows
            // the placeholder instead.
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    ContentResolver cr = AppContext.context.getContentResolver();
                    Bitmap b = cr.loadThumbnail(Uri.parse(nearbyItem.path), new Size(metrics.widthPixels / 4,metrics.heightPixels / 4),null);
                    holder.thumbnail.setImageBitmap(b);
                } catch (IOException | NoSuchMethodError e) {
                    e.printStackTrace();
                    holder.thumbnail.setImageResource(R.drawable.dangkr_no_picture_small);
                }
            } else {
                // Load picture
                thumbnail.setRotation(items.get(position).orientation);
                // The older path prefers thumbnailUri and falls back to the item's full path when
                // it has no text, for both media types.
                String target = items.get(position).thumbnailUri;
                if (!LayoutUtils.hasText(target)) {
                    if (nearbyItem.mediaType == 3) {
                        target = items.get(position).path;
                    } else {
                        target = items.get(position).path;
                    }
                }
                // The image is requested at a quarter of the screen width and height through the
                // image loader, with the adapter's display options.
                ImageLoader.getInstance().displayImage(target, new ImageViewAware(holder.thumbnail), displayOptions, new ImageSize(metrics.widthPixels / 4, metrics.heightPixels / 4), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }
                }, null);
            }

            // The tag is set before setChecked, so the change listener fired by rebinding acts on
            // this cell's item and not on the item the recycled view showed before.
            holder.checkBox.setTag(nearbyItem);
            // The check state comes from the shared selection on every bind, so recycled cells
            // show the right state.
            holder.checkBox.setChecked(AppContext.selectionState.selectedItems.contains(nearbyItem));

            // Press event of thumbnail image
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreview(ImportByLocationActivity.this, position);
                }
            });

            // For player button and image behavior
            if(nearbyItem.mediaType== 0) {
                // Only mediaType 0 cells get a play button, which opens the same preview as the
                // thumbnail tap.
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPreview(ImportByLocationActivity.this,position);
                    }
                });

                // Set button is visible
                holder.playButton.setVisibility(View.VISIBLE);
                // The duration is treated as milliseconds and shown as mm:ss; 125000 gives minute
                // 2 and sec 5, shown as "02:05". A value of 0 or less shows "00:00".
                int sec= 0;
                int minute= 0;
                long time = nearbyItem.duration;
                if(time>0){
                    minute = (int)time/1000/60;
                    sec = (int)time/1000%60;
                }
                String text = String.format("%02d:%02d",minute,sec);
                holder.timeText.setText(text);
                // Set time is visible
                holder.timeText.setVisibility(View.VISIBLE);
            }else{
                holder.timeText.setVisibility(View.GONE);
                // Hide play button
                holder.playButton.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * Swaps the grid for the preview pager, opens it at the tapped position and sets the "n/total"
     * label, then plays a 300 ms grow with a 200 ms fade-in. A new pager adapter is built over
     * nearbyItems on every call.
     */
    public static void showPreview(ImportByLocationActivity activity, int position){

        activity.searchArea.setVisibility(View.GONE);
        activity.gridView.setVisibility(View.GONE);
        activity.pagerArea.setVisibility(View.VISIBLE);
        activity.backButton.setVisibility(View.VISIBLE);

        // nearbyItems must be set, i.e. a search must have completed, before a preview can open.
        PreviewPagerAdapter previewPagerAdapter = activity.new PreviewPagerAdapter(activity.nearbyItems);
        activity.pager.setAdapter(previewPagerAdapter);
        // Moving to a new position fires onPageSelected, which binds the header checkbox for that
        // page.
        activity.pager.setCurrentItem(position);

        // initialize bottom count text
        int count = activity.nearbyItems.size();
        String countString = (position +1) + "/" + count;
        activity.photoCountView.setText(countString);

        // At position 0 the pager reports no page change, so pageListener does not run and the
        // header checkbox is bound here instead.
        if(position == 0){
            activity.headerCheckBox.setTag(activity.nearbyItems.get(position));
            activity.headerCheckBox.setChecked(AppContext.selectionState.selectedItems.contains(activity.nearbyItems.get(position)));
        }

        // Grows from 90% to 100% over 300 ms about the pager area's center while fading in from
        // 0.1 to 1 over 200 ms.
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1f,0.9f,1f,
                activity.pagerArea.getWidth()/2f, activity.pagerArea.getHeight()/2f);
        scaleAnimation.setDuration(300);
        set.addAnimation(scaleAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1f);
        alphaAnimation.setDuration(200);
        set.addAnimation(alphaAnimation);
        activity.pagerArea.startAnimation(set);
    }

    /**
     * Preview pager adapter that inflates one full-screen page per item. Images are shown at
     * screen size; videos also get a duration label and a play button that opens
     * PreviewVideoFullActivity.
     */
    public class PreviewPagerAdapter extends PagerAdapter {

        public final List<MediaItem> items;
        public final DisplayMetrics metrics;
        public final DisplayImageOptions displayOptions;

        /**
         * Uses the same caching and placeholder options as the grid, but pages are requested at
         * the full screen width and height.
         */
        public PreviewPagerAdapter(List<MediaItem> items) {
            DisplayImageOptions.Builder builder1 = new DisplayImageOptions.Builder();
            builder1.cacheInMemory(true);
            builder1.cacheOnDisk(false);
            builder1.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
            builder1.showImageOnFail(R.drawable.dangkr_no_picture_small);
            builder1.showImageOnLoading(R.drawable.dangkr_no_picture_small);
            builder1.bitmapConfig(Bitmap.Config.RGB_565);
            builder1.considerExifParams(true);
            builder1.displayer(new SimpleBitmapDisplayer());
            displayOptions = builder1.build();

            this.items = items;
            metrics = new DisplayMetrics();
            ImportByLocationActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the inflated page itself, so the view and the key object are
            // one and the same.
            return view == o;
        }

        @SuppressLint("ClickableViewAccessibility")
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            // The page is added to the container here, and destroyItem removes the same view.
            View view = ImportByLocationActivity.this.getLayoutInflater().inflate(R.layout.album_item_view_pager,null);
            container.addView(view);

            MediaItem item = this.items.get(position);
            // The image branch hides the play button and time text. Pages of any mediaType other
            // than 3 or 0 are added but left unfilled.
            if(item.mediaType==3) {
                ImageView image = view.findViewById(R.id.album_item_image);

                Button playButton = view.findViewById(R.id.list_note_play_btn);
                TextView timeText = view.findViewById(R.id.list_note_item_time);
                // Hide play button in image item
                playButton.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);

                image.setVisibility(View.VISIBLE);
                image.setRotation(items.get(position).orientation);
                ImageLoader.getInstance().displayImage(items.get(position).path, new ImageViewAware(image), displayOptions, new ImageSize(metrics.widthPixels, metrics.heightPixels), null, null);
            }else if(item.mediaType== 0){
                // Video pages load their image from the item's full path, with the item's
                // orientation applied as rotation.
                ImageView image = view.findViewById(R.id.album_item_image);
                Button playButton = view.findViewById(R.id.list_note_play_btn);
                TextView timeText = view.findViewById(R.id.list_note_item_time);

                playButton.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);

                image.setVisibility(View.VISIBLE);
                image.setRotation(items.get(position).orientation);
                ImageLoader.getInstance().displayImage(items.get(position).path, new ImageViewAware(image), displayOptions, new ImageSize(metrics.widthPixels, metrics.heightPixels), null, null);
                // Time text

                long time = item.duration;
                // The mm:ss value is worked out just as in the grid, e.g. 61000 gives "01:01".
                int minute = 0;
                int sec = 0;
                if(time>0){
                    minute = (int) time/1000/60;
                    sec = (int) time/1000%60;
                }
                String text = String.format("%02d:%02d",minute,sec);
                timeText.setText(text);

                // The path is stored on the button so the click listener can read it from the
                // view, without capturing the position.
                playButton.setTag(items.get(position).path);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open the video in full screen
                        String uri = (String)v.getTag();
                        // The video path travels to the full-screen player as the "VideoUri"
                        // string extra.
                        Intent intent = new Intent(ImportByLocationActivity.this, PreviewVideoFullActivity.class);
                        intent.putExtra("VideoUri",uri);
                        ImportByLocationActivity.this.startActivity(intent);
                    }
                });
            }

            return view;
        }
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            // Removes the page view added in instantiateItem; the object passed in is that view.
            container.removeView((View) object);

        }
        /**
         * Returning POSITION_NONE makes the pager drop and re-create every page whenever
         * notifyDataSetChanged is called.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            // position none
            return PagerAdapter.POSITION_NONE;
        }

    }
}

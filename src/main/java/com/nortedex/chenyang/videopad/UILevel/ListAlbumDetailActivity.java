/*
 * Shows the images or videos of one media folder as a thumbnail grid and lets the user tick items
 * into the shared selection held in AppContext.selectionState. Tapping a thumbnail swaps the grid
 * for a full-screen ViewPager over the same items list, and the header checkbox there edits the
 * same selection. Both views index the activity's items field, which is filled by a task posted to
 * the UI thread from onCreate. The confirm button passes each selected item to
 * AppContext.mediaImporter on a worker thread. That thread reports progress through a
 * package-targeted broadcast, which progressReceiver writes into the progress text. The activity
 * then finishes with RESULT_OK, or with RESULT_CANCELED if the import threw.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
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
import java.util.List;

/**
 * Acts as the checked-change listener for every grid row checkbox and for the pager header
 * checkbox, and as the click listener for the header back button.
 */
public class ListAlbumDetailActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public GridView thumbnailGrid;
    public String folderName;
    public int mediaType;
    public CheckBox selectCheckBox;
    public ViewPager viewPager;
    public ViewGroup pagerArea;
    public ViewGroup headerBar;
    public VideoPadTextView photoCountText;
    public ImageView backButton;
    /**
     * Set by the task posted from onCreate and read by position in showItemInPager and
     * onPageSelected; it stays null if the bucket lookup returns null.
     */
    public List<MediaLibrary.MediaItem> items;
    /**
     * Created and registered near the end of onCreate and unregistered in onDestroy; it stays null
     * when onCreate returns early.
     */
    public BroadcastReceiver progressReceiver;
    public final static int DEFAULT_VALUE = 0;

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_album_detail);
        // When extras exist, a missing folder name or missing shared selection ends setup right
        // after the layout is set, so no listeners, adapter or receiver are attached. Without
        // extras the folder defaults to Camera.
        if(getIntent().getExtras() != null ){
            folderName = getIntent().getExtras().getString("PhotoFolder");
            if(folderName == null){
                return;
            }
            if(AppContext.selectionState == null){
                return;
            }
        } else {
            folderName = "Camera";
        }
        // media type 3 (images) unless the intent says otherwise
        mediaType = getIntent().getExtras() == null ? 3 : getIntent().getExtras().getInt("MediaType", 3);
        ActionBar actionBarHelper = getSupportActionBar();
        if(actionBarHelper != null){
            actionBarHelper.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBarHelper.setCustomView(R.layout.activity_action_bar_custom_view);
            TextView midTitle = actionBarHelper.getCustomView().findViewById(R.id.mid_title);
            midTitle.setText(folderName);
            TextView rightButton = actionBarHelper.getCustomView().findViewById(R.id.right_button);
            // The confirm label starts with a count of zero; onCheckedChanged rewrites it with the
            // current selection size.
            rightButton.setText(
                    getString(R.string.OK_btn)
                    +"(0)"
            );
        }
        thumbnailGrid = findViewById(R.id.thumail_grid_view);
        pagerArea = findViewById(R.id.album_item_view_pager_area);
        viewPager = findViewById(R.id.album_item_view_pager);
        photoCountText = findViewById(R.id.header_bar_photo_count);
        // This fixed text is replaced with the real position and count by showItemInPager and
        // onPageSelected.
        photoCountText.setText("100/1000");

        // pageChangeListener is a field initializer, so it already exists when onCreate runs.
        viewPager.addOnPageChangeListener(pageChangeListener);



        backButton = findViewById(R.id.header_bar_photo_back);
        headerBar = findViewById(R.id.album_item_header_bar);

        selectCheckBox = findViewById(R.id.header_bar_checkbox);
        selectCheckBox.setOnCheckedChangeListener(this);

        backButton.setOnClickListener(this);

        // The thread only posts back to the UI thread, so the bucket query and adapter setup run
        // on the main thread after onCreate has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // media type 0 is video
                        items = mediaType == 0?
                                AppContext.selectionState.getVideosByBucket(folderName)
                                : AppContext.selectionState.getImagesByBucket(folderName);
                        // A null result leaves the grid without an adapter, so nothing is shown.
                        if(items == null){
                            return;
                        }
                        BaseAdapter thumbnailAdapter = new ListAlbumDetailActivity.ThumbnailAdapter(items);
                        GridView thumbnailGrid = findViewById(R.id.thumail_grid_view);
                        thumbnailGrid.setAdapter(thumbnailAdapter);
                    }
                });
            }
        }).start();

        // Type 1 shows the searching text and type 2 the importing text, each followed by the
        // percent. Any other type leaves the text unchanged. For example, rate 40 with type 2
        // gives the importing text followed by [40%].
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int rate = intent.getIntExtra("rate", 0);
                int type = intent.getIntExtra("type", 0);
                TextView processText = findViewById(R.id.process_text);
                // The progress text view may be absent from the layout, in which case the
                // broadcast is ignored.
                if(processText == null){
                    return;
                }
                if(1 == type){
                    processText.setText(getString(R.string.it_is_searching_text) + "[" + rate + "%]");
                } else if(2 == type){
                    processText.setText(getString(R.string.it_is_importing_text) + "[" + rate + "%]");

                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("Location Collecting Progress");
        // On API 33 and later the receiver is registered as not exported, so it receives
        // broadcasts sent from inside the app, such as the one the import thread addresses to this
        // package.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(progressReceiver, filter);
    }

    @Override
    public void onDestroy(){
        // The receiver is null when onCreate returned early, and unregistering a receiver that was
        // never registered would throw.
        if(this.progressReceiver != null) {
            unregisterReceiver(this.progressReceiver);
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked){
            // Unchecking removes the item by its tag; removing an item that is not in the list
            // changes nothing.
            AppContext.selectionState.selectedItems.remove(buttonView.getTag());
        } else {
            if(!AppContext.selectionState.selectedItems.contains(buttonView.getTag())){
                // With 99 items already selected, a new check is refused: a toast is shown and the
                // box is unchecked. Unchecking re-enters this method with isChecked false, which
                // removes nothing because the item was never added.
                if(AppContext.selectionState.selectedItems.size() >= 99){
                    Toast tooManyHint = Toast.makeText(ListAlbumDetailActivity.this,
                            getString(R.string.select_too_many_item_text)
                                    +"("+
                                    getString(R.string.max_text)+
                                    ":"
                                    +99
                                    +")"
                            ,Toast.LENGTH_SHORT);
                    tooManyHint.show();
                    buttonView.setChecked(false);
                    return;
                }
                AppContext.selectionState.selectedItems.add((MediaLibrary.MediaItem)buttonView.getTag());
            }

        }
        // With three items selected, for example, the label becomes the OK text followed by (3).
        ActionBar actionBarHelper = getSupportActionBar();
        if(actionBarHelper != null) {
            if(actionBarHelper.getCustomView() != null){

                TextView rightButton = actionBarHelper.getCustomView().findViewById(R.id.right_button);
                rightButton.setText(
                        getString(R.string.OK_btn)
                                +"("
                                +AppContext.selectionState.selectedItems.size()
                                +")"
                );
            }
        }
    }

    /**
     * Back first closes the pager if it is showing. Only from the grid does it finish with
     * RESULT_CANCELED, and the shared selection is left as it is.
     */
    public void handleBack(){
        if(pagerArea != null && pagerArea.getVisibility() == View.VISIBLE){
            hideItemPager();

        } else {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }
    /**
     * Hides the pager and shows the grid and header at once, then plays a 200 ms shrink-and-fade
     * on the pager area. It notifies the grid adapter so that row checkboxes reflect any changes
     * made through the pager header.
     */
    public final void hideItemPager(){
        pagerArea.setVisibility(View.GONE);
        thumbnailGrid.setVisibility(View.VISIBLE);
        headerBar.setVisibility(View.VISIBLE);
        AnimationSet exitAnimationSet = new AnimationSet(true);
        // The scale pivot is the centre of the pager area, taken from its current size.
        ScaleAnimation scalingSmaller = new ScaleAnimation( 1, (float) 0.9, 1, (float) 0.9, pagerArea.getWidth()/2.0f, pagerArea.getHeight()/2.0f );
        scalingSmaller.setDuration(200);
        exitAnimationSet.addAnimation(scalingSmaller);
        AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(200);
        exitAnimationSet.addAnimation(hideAnimation);
        pagerArea.startAnimation(exitAnimationSet);
        ((BaseAdapter)thumbnailGrid.getAdapter()).notifyDataSetChanged();
    }
    /**
     * Behaves the same as the system back key.
     */
    public void OnClickedLeftButton(View view) {

        handleBack();
    }
    @Override
    public void onBackPressed(){
        handleBack();
    }

    //events
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Only the header back button is handled. It closes the pager without finishing the
        // activity.
        switch (v.getId()){
            case R.id.header_bar_photo_back:
                hideItemPager();
                break;
        }
    }

    /**
     * Keeps the header counter and checkbox in step with the page shown; for example, position 4
     * in a 12-item adapter shows 5/12.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if(viewPager.getAdapter() != null){
                String photoCount = position+1 + "/" + viewPager.getAdapter().getCount();
                photoCountText.setText(photoCount);

                // The tag is set before setChecked because setChecked fires onCheckedChanged,
                // which reads the tag. This way the selection change applies to the newly shown
                // item.
                selectCheckBox.setTag(items.get(position));
                selectCheckBox.setChecked(AppContext.selectionState.selectedItems.contains(items.get(position)));

            } else {
                photoCountText.setText("100/1000");
            }

        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };
    /**
     * Creates a fresh ItemPagerAdapter over the activity's items on every call, jumps to the
     * tapped position and plays a grow-and-fade-in on the pager area.
     */
    public static void showItemInPager(ListAlbumDetailActivity context, int position){
        context.thumbnailGrid.setVisibility(View.GONE);
        context.pagerArea.setVisibility(View.VISIBLE);
        ItemPagerAdapter itemPagerAdapter = context.new ItemPagerAdapter(context.items);
        context.viewPager.setAdapter(itemPagerAdapter);
        context.viewPager.setCurrentItem(position);
        String photoCount = position+1 + "/" + context.items.size();
        context.photoCountText.setText(photoCount);
        // Position 0 binds the header checkbox here. For other positions it is bound in
        // onPageSelected when setCurrentItem moves the pager.
        if(position == 0){
            context.selectCheckBox.setTag(context.items.get(position));
            context.selectCheckBox.setChecked(AppContext.selectionState.selectedItems.contains(context.items.get(position)));
        }

        AnimationSet showAnimationSet = new AnimationSet(true);
        // The scale runs from 0.9 to 1 over 300 ms, and alpha runs from 0.1 to 1 over 200 ms, both
        // centred on the pager area.
        ScaleAnimation scalingBigger = new ScaleAnimation( (float) 0.9, 1, (float) 0.9, 1, context.pagerArea.getWidth()/2.0f, context.pagerArea.getHeight()/2.0f );
        scalingBigger.setDuration(300);
        showAnimationSet.addAnimation(scalingBigger);
        AlphaAnimation showingAnimation = new AlphaAnimation((float) 0.1, 1);
        showingAnimation.setDuration(200);
        showAnimationSet.addAnimation(showingAnimation);
        context.pagerArea.startAnimation(showAnimationSet);

    }

    /**
     * Builds one page per item. Image and video pages share one layout and differ only in whether
     * the play button and duration label are shown.
     */
    public class ItemPagerAdapter extends PagerAdapter {
        public final List<MediaLibrary.MediaItem> items;
        public final DisplayImageOptions imageOptions;
        public final DisplayMetrics metrics;

        public ItemPagerAdapter(List<MediaLibrary.MediaItem> items){
            DisplayImageOptions.Builder ImageOptionsBuilder = new DisplayImageOptions.Builder();
            ImageOptionsBuilder.cacheInMemory(true);
            ImageOptionsBuilder.cacheOnDisk(false);
            ImageOptionsBuilder.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
            ImageOptionsBuilder.showImageOnFail(R.drawable.dangkr_no_picture_small);
            ImageOptionsBuilder.showImageOnLoading(R.drawable.dangkr_no_picture_small);
            ImageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
            ImageOptionsBuilder.considerExifParams(true);
            ImageOptionsBuilder.displayer(new SimpleBitmapDisplayer());
            imageOptions = ImageOptionsBuilder.build();
            this.items = items;
            metrics = new DisplayMetrics();

            // The screen size read here is passed as the target size for every page image.
            ListAlbumDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.album_item_view_pager, null);
            container.addView(view);
            MediaLibrary.MediaItem item = items.get(position);


            if(item.mediaType == 3){ // image
                ImageView imageView = view.findViewById(R.id.album_item_image);
                Button playBtn = view.findViewById(R.id.list_note_play_btn);
                TextView note = view.findViewById(R.id.list_note_item_time);

                playBtn.setVisibility(View.GONE);
                note.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // Each page is rotated by the item's stored orientation before its image loads.
                imageView.setRotation(items.get(position).orientation);
                ImageSize imageSize = new ImageSize(metrics.widthPixels, metrics.heightPixels);
                ImageLoader.getInstance().displayImage(items.get(position).path, new ImageViewAware(imageView), imageOptions, imageSize, null, null);
            } else if(item.mediaType == 0){ // video
                ImageView imageView = view.findViewById(R.id.album_item_image);
                Button playButton = view.findViewById(R.id.list_note_play_btn);
                TextView note = view.findViewById(R.id.list_note_item_time);

                playButton.setVisibility(View.VISIBLE);
                note.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setRotation(items.get(position).orientation);
                ImageSize imageSize = new ImageSize(metrics.widthPixels, metrics.heightPixels);
                ImageLoader.getInstance().displayImage(items.get(position).path, new ImageViewAware(imageView), imageOptions, imageSize, null, null);

                int second = 0;
                int minute = 0;
                // Duration is in milliseconds. For example, 125000 gives 125 seconds, which is
                // minute 2 and second 5, shown as 02:05; zero or a negative duration shows 00:00.
                if(item.duration > 0){
                    second = (int) item.duration/1000;
                    minute = second/60;
                    second %= 60;
                }
                String timeStamp = String.format("%02d:%02d", minute, second);
                note.setText(timeStamp);
                // The play button carries the item path, which its click handler sends to
                // PreviewVideoFullActivity as the VideoUri extra.
                playButton.setTag(items.get(position).path);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String videoPath = (String)v.getTag();
                        Intent intent = new Intent(ListAlbumDetailActivity.this, PreviewVideoFullActivity.class);
                        intent.putExtra("VideoUri", videoPath);
                        startActivity(intent);
                    }
                });
            }

            return view;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity, because instantiateItem returns the page view itself
            // as the key object.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            //手动添加刷新
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Binds grid rows, each showing a thumbnail, a selection checkbox, and, for videos, a play
     * button and duration label.
     */
    public class ThumbnailAdapter extends BaseAdapter {

        public final List<MediaLibrary.MediaItem> items;
        public final DisplayImageOptions imageOptions;
        public final DisplayMetrics metrics;

        public ThumbnailAdapter(List<MediaLibrary.MediaItem> items) {
            this.items = items;
            DisplayImageOptions.Builder ImageOptionsBuilder = new DisplayImageOptions.Builder();
            ImageOptionsBuilder.cacheInMemory(true);
            ImageOptionsBuilder.cacheOnDisk(false);
            ImageOptionsBuilder.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
            ImageOptionsBuilder.showImageOnFail(R.drawable.dangkr_no_picture_small);
            ImageOptionsBuilder.showImageOnLoading(R.drawable.dangkr_no_picture_small);
            ImageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
            ImageOptionsBuilder.considerExifParams(true);
            ImageOptionsBuilder.displayer(new SimpleBitmapDisplayer());
            imageOptions = ImageOptionsBuilder.build();

            metrics = new DisplayMetrics();

            ListAlbumDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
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

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {




            ViewHolder holder;
            View view;
            // Only rows inflated here carry a ViewHolder tag, so a recycled view is reused and
            // anything else is replaced with a new inflation.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            } else {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.list_album_detail_item, null);
                holder.thumbnail = view.findViewById(R.id.imageView);
                holder.checkBox = view.findViewById(R.id.checkbox);
                holder.playButton = view.findViewById(R.id.list_note_play_btn);
                holder.durationText = view.findViewById(R.id.list_note_item_time);
                // The checked listener is attached once per row view. Rebinding only changes the
                // tag and checked state.
                holder.checkBox.setOnCheckedChangeListener(ListAlbumDetailActivity.this);
                view.setTag(holder);
            }
            ImageView image = holder.thumbnail;

            MediaLibrary.MediaItem item = items.get(position);


            // On Android 10 and later the path is parsed as a content Uri and loaded through
            // ContentResolver.loadThumbnail at a quarter of the screen size; for example, a
            // 1080x2340 screen requests 270x585.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                try{
                    Uri uri = Uri.parse(item.path);
                    ContentResolver resolver = AppContext.context.getContentResolver();
                    Bitmap thumbnail = resolver.loadThumbnail(uri, new Size(metrics.widthPixels/4, metrics.heightPixels/4), null);
                    holder.thumbnail.setImageBitmap(thumbnail);
                }catch(IOException | NoSuchMethodError e){
                    e.printStackTrace();
                    holder.thumbnail.setImageResource(R.drawable.dangkr_no_picture_small);
                }

            }else {
                image.setRotation(items.get(position).orientation);
                // When the item has no thumbnail URI text, the full media path is loaded at the
                // quarter-screen size instead.
                String uri = item.thumbnailUri;
                if(!LayoutUtils.hasText(uri)){
                    uri = item.path;
                }

                ImageSize imageSize = new ImageSize(metrics.widthPixels/4, metrics.heightPixels/4);

                ImageLoader.getInstance().displayImage(uri, new ImageViewAware(holder.thumbnail), imageOptions, imageSize, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                }, null);
            }

            // The tag is set before setChecked because setChecked fires onCheckedChanged, which
            // reads the tag. In the reverse order, a recycled row would add or remove its previous
            // item.
            holder.checkBox.setTag(item);
            holder.checkBox.setChecked(AppContext.selectionState.selectedItems.contains(item));

            // The click handler is reassigned on every bind so that its captured position matches
            // the row's current item.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemInPager(ListAlbumDetailActivity.this, position);
                }
            });
            if(item.mediaType == 0){ // video
                // On the grid, the video play button opens the pager at that item. Playback starts
                // from the pager page's own play button.
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemInPager(ListAlbumDetailActivity.this, position);
                    }
                });

                holder.playButton.setVisibility(View.VISIBLE);
                int second = 0;
                int minute = 0;
                if(item.duration > 0){
                    second = (int) item.duration/1000;
                    minute = second/60;
                    second %= 60;
                }
                String timeStamp = String.format("%02d:%02d", minute, second);
                holder.durationText.setText(timeStamp);

            } else {
                holder.playButton.setVisibility(View.GONE);
            }
            // The duration label is shown only for video items, so a recycled video row does not
            // leave its label on an image row.
            holder.durationText.setVisibility(item.mediaType == 0 ? View.VISIBLE : View.GONE);
            return view;
        }

        /**
         * Cached child views of one row, stored as that row view's tag.
         */
        public class ViewHolder{
            public ImageView thumbnail;
            public CheckBox checkBox;
            public Button playButton;
            public TextView durationText;
        }
    }

    /**
     * Requires at least one selected item. It then shows the progress overlay and imports the
     * selection on a background thread.
     */
    public void OnClickedRightButton(View view) {
        if(AppContext.selectionState.selectedItems.size() < 1){
            Toast tooFewHint = Toast.makeText(ListAlbumDetailActivity.this,
                    getString(R.string.no_select_element_text)
                    ,Toast.LENGTH_SHORT);
            tooFewHint.show();
            return;
        }
        TextView processText = findViewById(R.id.process_text);
        processText.setText(getString(R.string.it_is_importing_text));

        ImageView progressImage = findViewById(R.id.progress_image);
        ViewGroup rootLayout = findViewById(R.id.list_album_datail_100000);
        ActionBar actionBarHelper = getSupportActionBar();
        // Without an action bar the method returns after setting the text, so neither the progress
        // overlay nor the import is started.
        if(actionBarHelper == null){
            return;
        }
        LayoutUtils.showProgress(ListAlbumDetailActivity.this,
                progressImage,
                rootLayout,
                actionBarHelper.getCustomView().findViewById(R.id.action_bar_custom10001),
                actionBarHelper.getCustomView().findViewById(R.id.right_button)
        );
        Thread importThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean failed = false;
                try{
                    // The item count is read once before the loop, and items are then read from
                    // the shared selection list by index.
                    int importingTask = AppContext.selectionState.selectedItems.size();
                    int doneTask = 0;
                    int lastRate = 0;

                    for(int i=0;i<importingTask;i++){
                        MediaLibrary.MediaItem item = AppContext.selectionState.selectedItems.get(i);
                        if(item.mediaType == 3){ // image
                            AppContext.mediaImporter.addImage(item);

                        } else if(item.mediaType == 0) { // video
                            AppContext.mediaImporter.addVideo(item);
                        }
                        ++doneTask;
                        // A progress broadcast is sent only when the rate rises by more than 5
                        // points since the last one sent. With 20 items, for example, the rates 5,
                        // 10, 15 are reached in turn, but only 10, 20, 30 and so on are sent. The
                        // final 100 percent can be skipped when the last step is small.
                        int currentRate = doneTask*100 / importingTask;
                        if(currentRate - lastRate > 5){
                            Intent intent = new Intent();
                            intent.putExtra("rate", currentRate);
                            intent.putExtra("type", 2);
                            intent.setAction("Location Collecting Progress");
                            // Limiting the broadcast to this package lets it reach the receiver,
                            // which is registered as not exported on API 33 and later.
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                            lastRate = currentRate;
                        }
                    }

                    // The selection is cleared and the tracks are flushed only after every item
                    // was added. If the import throws, the selection is kept and the result is
                    // RESULT_CANCELED.
                    AppContext.selectionState.selectedItems.clear();
                    AppContext.mediaImporter.timeline.flushTracks();
                } catch (Exception e){
                    e.printStackTrace();
                    failed = true;
                }
                final int resultCode = failed ? RESULT_CANCELED : RESULT_OK;
                // The progress overlay is hidden and the activity finished on the UI thread,
                // because these calls touch views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView progressImage = findViewById(R.id.progress_image);
                        ViewGroup rootLayout = findViewById(R.id.list_album_datail_100000);
                        ActionBar actionBarHelper = getSupportActionBar();
                        if(actionBarHelper == null){
                            return;
                        }
                        LayoutUtils.hideProgress(ListAlbumDetailActivity.this,
                                progressImage,
                                rootLayout,
                                actionBarHelper.getCustomView().findViewById(R.id.action_bar_custom10001),
                                actionBarHelper.getCustomView().findViewById(R.id.right_button)
                        );
                        Intent intent = new Intent();
                        setResult(resultCode, intent);
                        finish();
                    }
                });
            };
        });
        importThread.start();
    }
}

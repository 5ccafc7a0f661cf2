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

import androidx.viewpager.widget.ViewPager;

import com.nortedex.chenyang.videopad.R;

import common.AppContext;
import common.LayoutUtils;

import e.a_2;
import e.e_2;

import e3.hh0;

import java.io.IOException;
import java.util.List;

import k0.l_2;

import z4.c_2;
import z4.d_2;

public class ListAlbumDetailActivity extends e_2 implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public GridView thumbnailGrid;
    public String folderName;
    public int mediaType;
    public CheckBox selectCheckBox;
    public ViewPager viewPager;
    public ViewGroup pagerArea;
    public ViewGroup headerBar;
    public VideoPadTextView photoCountText;
    public ImageView backButton;
    public List<MediaLibrary.MediaItem> items;
    public BroadcastReceiver progressReceiver;
    public final static int DEFAULT_VALUE = 0;

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_album_detail);
        if(getIntent().getExtras() != null ){
            folderName = getIntent().getExtras().getString("PhotoFolder");
            if(folderName == null){
                return;
            }
            if(AppContext.selection == null){
                return;
            }
        } else {
            folderName = "Camera";
        }
        // media type 3 (images) unless the intent says otherwise
        mediaType = getIntent().getExtras() == null ? 3 : getIntent().getExtras().getInt("MediaType");
        a_2 actionBarHelper = D();
        if(actionBarHelper != null){
            actionBarHelper.g(16);
            actionBarHelper.e(R.layout.activity_action_bar_custom_view);
            TextView midTitle = actionBarHelper.b().findViewById(R.id.mid_title);
            midTitle.setText(folderName);
            TextView rightButton = actionBarHelper.b().findViewById(R.id.right_button);
            rightButton.setText(
                    getString(R.string.OK_btn)
                    +"(0)"
            );
        }
        thumbnailGrid = findViewById(R.id.thumail_grid_view);
        pagerArea = findViewById(R.id.album_item_view_pager_area);
        viewPager = findViewById(R.id.album_item_view_pager);
        photoCountText = findViewById(R.id.header_bar_photo_count);
        photoCountText.setText("100/1000");

        viewPager.b(pageChangeListener);



        backButton = findViewById(R.id.header_bar_photo_back);
        headerBar = findViewById(R.id.album_item_header_bar);

        selectCheckBox = findViewById(R.id.header_bar_checkbox);
        selectCheckBox.setOnCheckedChangeListener(this);

        backButton.setOnClickListener(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // media type 0 is video
                        items = mediaType == 0?
                                AppContext.selection.getVideosByBucket(folderName)
                                : AppContext.selection.getImagesByBucket(folderName);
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

        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int rate = intent.getIntExtra("rate", 0);
                int type = intent.getIntExtra("type", 0);
                TextView processText = findViewById(R.id.process_text);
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
        registerReceiver(progressReceiver, filter);
    }

    @Override
    public void onDestroy(){
        if(this.progressReceiver != null) {
            unregisterReceiver(this.progressReceiver);
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked){
            AppContext.selection.selectedItems.remove(buttonView.getTag());
        } else {
            if(!AppContext.selection.selectedItems.contains(buttonView.getTag())){
                if(AppContext.selection.selectedItems.size() >= 99){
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
                AppContext.selection.selectedItems.add((MediaLibrary.MediaItem)buttonView.getTag());
            }

        }
        a_2 actionBarHelper = D();
        if(actionBarHelper != null) {
            if(actionBarHelper.b() != null){

                TextView rightButton = actionBarHelper.b().findViewById(R.id.right_button);
                rightButton.setText(
                        getString(R.string.OK_btn)
                                +"("
                                +AppContext.selection.selectedItems.size()
                                +")"
                );
            }
        }
    }

    public void handleBack(){
        if(pagerArea.getVisibility() == View.VISIBLE){
            hideItemPager();

        } else {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }
    public final void hideItemPager(){
        pagerArea.setVisibility(View.GONE);
        thumbnailGrid.setVisibility(View.VISIBLE);
        headerBar.setVisibility(View.VISIBLE);
        AnimationSet exitAnimationSet = new AnimationSet(true);
        ScaleAnimation scalingSmaller = new ScaleAnimation( 1, (float) 0.9, 1, (float) 0.9, pagerArea.getWidth()/2.0f, pagerArea.getHeight()/2.0f );
        scalingSmaller.setDuration(200);
        exitAnimationSet.addAnimation(scalingSmaller);
        AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(200);
        exitAnimationSet.addAnimation(hideAnimation);
        pagerArea.startAnimation(exitAnimationSet);
        ((BaseAdapter)thumbnailGrid.getAdapter()).notifyDataSetChanged();
    }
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
        switch (v.getId()){
            case R.id.header_bar_photo_back:
                hideItemPager();
                break;
        }
    }

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void c(int position) {
            if(viewPager.getAdapter() != null){
                String photoCount = position+1 + "/" + viewPager.getAdapter().b();
                photoCountText.setText(photoCount);

                selectCheckBox.setTag(items.get(position));
                selectCheckBox.setChecked(AppContext.selection.selectedItems.contains(items.get(position)));

            } else {
                photoCountText.setText("100/1000");
            }

        }
        @Override
        public void b(int state) {
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };
    public static void showItemInPager(ListAlbumDetailActivity context, int position){
        context.thumbnailGrid.setVisibility(View.GONE);
        context.pagerArea.setVisibility(View.VISIBLE);
        ItemPagerAdapter itemPagerAdapter = context.new ItemPagerAdapter(context.items);
        context.viewPager.setAdapter(itemPagerAdapter);
        context.viewPager.setCurrentItem(position);
        String photoCount = position+1 + "/" + context.items.size();
        context.photoCountText.setText(photoCount);
        if(position == 0){
            context.selectCheckBox.setTag(context.items.get(position));
            context.selectCheckBox.setChecked(AppContext.selection.selectedItems.contains(context.items.get(position)));
        }

        AnimationSet showAnimationSet = new AnimationSet(true);
        ScaleAnimation scalingBigger = new ScaleAnimation( (float) 0.9, 1, (float) 0.9, 1, context.pagerArea.getWidth()/2.0f, context.pagerArea.getHeight()/2.0f );
        scalingBigger.setDuration(300);
        showAnimationSet.addAnimation(scalingBigger);
        AlphaAnimation showingAnimation = new AlphaAnimation((float) 0.1, 1);
        showingAnimation.setDuration(200);
        showAnimationSet.addAnimation(showingAnimation);
        context.pagerArea.startAnimation(showAnimationSet);

    }

    public class ItemPagerAdapter extends j1.a_2 {
        public final List<MediaLibrary.MediaItem> items;
        public final c_2 imageOptions;
        public final DisplayMetrics metrics;

        public ItemPagerAdapter(List<MediaLibrary.MediaItem> items){
            c_2.b_2 ImageOptionsBuilder = new c_2.b_2();
            ImageOptionsBuilder.h = true;
            ImageOptionsBuilder.i = false;
            ImageOptionsBuilder.b = R.drawable.dangkr_no_picture_small;
            ImageOptionsBuilder.c = R.drawable.dangkr_no_picture_small;
            ImageOptionsBuilder.a = R.drawable.dangkr_no_picture_small;
            ImageOptionsBuilder.a(Bitmap.Config.RGB_565);
            ImageOptionsBuilder.m = true;
            ImageOptionsBuilder.q = new d5.a_2();
            imageOptions = ImageOptionsBuilder.b();
            this.items = items;
            metrics = new DisplayMetrics();

            ListAlbumDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        @Override
        public Object d(ViewGroup container, int position) {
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
                imageView.setRotation(items.get(position).orientation);
                l_2 imageSize = new l_2(metrics.widthPixels, metrics.heightPixels, 4, null);
                d_2.c().b(items.get(position).path, new f5.b_2(imageView), imageOptions, imageSize, null, null);
            } else if(item.mediaType == 0){ // video
                ImageView imageView = view.findViewById(R.id.album_item_image);
                Button playButton = view.findViewById(R.id.list_note_play_btn);
                TextView note = view.findViewById(R.id.list_note_item_time);

                playButton.setVisibility(View.VISIBLE);
                note.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setRotation(items.get(position).orientation);
                l_2 imageSize = new l_2(metrics.widthPixels, metrics.heightPixels, 4, null);
                d_2.c().b(items.get(position).path, new f5.b_2(imageView), imageOptions, imageSize, null, null);

                int second = 0;
                int minute = 0;
                if(item.duration > 0){
                    second = (int) item.duration/1000;
                    minute = second/60;
                    second %= 60;
                }
                String timeStamp = String.format("%02d:%02d", minute, second);
                note.setText(timeStamp);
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
        public int b() {
            return items.size();
        }

        @Override
        public boolean e(View view, Object object) {
            return view == object;
        }

        @Override
        public int c(Object object) {
            //手动添加刷新
            return -2;
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public class ThumbnailAdapter extends BaseAdapter {

        public final List<MediaLibrary.MediaItem> items;
        public final c_2 imageOptions;
        public final DisplayMetrics metrics;

        public ThumbnailAdapter(List<MediaLibrary.MediaItem> items) {
            this.items = items;
            c_2.b_2 ImageOptionsBuilder = new c_2.b_2();
            ImageOptionsBuilder.h = true;
            ImageOptionsBuilder.i = false;
            ImageOptionsBuilder.b = R.drawable.dangkr_no_picture_small;
            ImageOptionsBuilder.c = R.drawable.dangkr_no_picture_small;
            ImageOptionsBuilder.a = R.drawable.dangkr_no_picture_small;
            ImageOptionsBuilder.a(Bitmap.Config.RGB_565);
            ImageOptionsBuilder.m = true;
            ImageOptionsBuilder.d(new d5.a_2());
            imageOptions = ImageOptionsBuilder.b();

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
                holder.checkBox.setOnCheckedChangeListener(ListAlbumDetailActivity.this);
                view.setTag(holder);
            }
            ImageView image = holder.thumbnail;

            MediaLibrary.MediaItem item = items.get(position);


            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                try{
                    Uri uri = Uri.parse(item.path);
                    ContentResolver resolver = AppContext.context.getContentResolver();
                    Bitmap thumbnail = resolver.loadThumbnail(uri, new Size(metrics.widthPixels/4, metrics.heightPixels/4), null);
                    holder.thumbnail.setImageBitmap(thumbnail);
                }catch(IOException | NoSuchMethodError e){
                    e.printStackTrace();
                }

            }else {
                image.setRotation(items.get(position).orientation);
                String uri = item.city;
                if(!LayoutUtils.isUsable(uri)){
                    uri = item.path;
                }

                l_2 imageSize = new l_2(metrics.widthPixels/4, metrics.heightPixels/4, 4, null);

                d_2.c().b(uri, new f5.b_2(holder.thumbnail), imageOptions, imageSize, new hh0(3) {

                    @Override
                    public void b(String imageUri, View view, Bitmap loadedImage) {
                    }
                    @Override
                    public void c(String imageUri, View view, a5.b_2 failReason) {
                    }
                }, null);
            }

            holder.checkBox.setTag(item);
            holder.checkBox.setChecked(AppContext.selection.selectedItems.contains(item));

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemInPager(ListAlbumDetailActivity.this, position);
                }
            });
            if(item.mediaType == 0){ // video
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
            holder.durationText.setVisibility(item.mediaType == 0 ? View.VISIBLE : View.GONE);
            return view;
        }

        public class ViewHolder{
            public ImageView thumbnail;
            public CheckBox checkBox;
            public Button playButton;
            public TextView durationText;
        }
    }

    public void OnClickedRightButton(View view) {
        if(AppContext.selection.selectedItems.size() < 1){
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
        a_2 actionBarHelper = D();
        if(actionBarHelper == null){
            return;
        }
        LayoutUtils.showImportOverlay(ListAlbumDetailActivity.this,
                progressImage,
                rootLayout,
                actionBarHelper.b().findViewById(R.id.action_bar_custom10001),
                actionBarHelper.b().findViewById(R.id.right_button)
        );
        Thread calculator = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    int importingTask = AppContext.selection.selectedItems.size();
                    int doneTask = 0;
                    int lastRate = 0;

                    for(int i=0;i<importingTask;i++){
                        MediaLibrary.MediaItem item = AppContext.selection.selectedItems.get(i);
                        if(item.mediaType == 3){ // image
                            AppContext.importer.importImage(item);

                        } else if(item.mediaType == 0) { // video
                            AppContext.importer.importVideo(item);
                        }
                        ++doneTask;
                        int currentRate = doneTask*100 / importingTask;
                        if(currentRate - lastRate > 5){
                            Intent intent = new Intent();
                            intent.putExtra("rate", currentRate);
                            intent.putExtra("type", 2);
                            intent.setAction("Location Collecting Progress");
                            sendBroadcast(intent);
                            lastRate = currentRate;
                        }
                    }

                    AppContext.selection.selectedItems.clear();
                    AppContext.importer.cache.flush();
                } catch (Exception e){
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView progressImage = findViewById(R.id.progress_image);
                        ViewGroup rootLayout = findViewById(R.id.list_album_datail_100000);
                        a_2 actionBarHelper = D();
                        if(actionBarHelper == null){
                            return;
                        }
                        LayoutUtils.hideImportOverlay(ListAlbumDetailActivity.this,
                                progressImage,
                                rootLayout,
                                actionBarHelper.b().findViewById(R.id.action_bar_custom10001),
                                actionBarHelper.b().findViewById(R.id.right_button)
                        );
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            };
        });
        calculator.start();
    }
}

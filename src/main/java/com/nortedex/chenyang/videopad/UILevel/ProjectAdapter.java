/*
 * Renders each saved project as one list row: its title and a horizontal strip of square
 * thumbnails, one per image or video segment, each a quarter of the screen width wide. Rows are
 * recycled through ViewHolder, but the strip is rebuilt on every getView call. Images load
 * asynchronously through Universal Image Loader using the activity's display options. After the
 * thumbnails, a blank filler cell pads short strips out to the full screen width.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortedex.chenyang.videopad.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import app.common.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Project list item adapter
 */
public class ProjectAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final ListProjectActivity activity;
    public final DisplayMetrics displayMetrics;

    /**
     * Assigned from outside the class; getCount and getView dereference it, so it must be set
     * before the list uses the adapter.
     */
    public List<ProjectItem> projects;

    /**
     * Screen metrics are read once here, so the thumbnail sizes do not follow later rotation or
     * resizing.
     */
    public ProjectAdapter(Context context, ListProjectActivity activity) {
        this.inflater = LayoutInflater.from(context);
        this.activity = activity;

        displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public int getCount() {
        return this.projects.size();
    }

    @Override
    public Object getItem(int position) {
        return this.projects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list contents shift.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ProjectItem project = this.projects.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.list_note_item, null);

            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.container = (ViewGroup) convertView.findViewById(R.id.item_body_container);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row still holds the previous project's thumbnails, and clearing them
            // keeps views from piling up in the strip.
            holder.container.removeAllViews();
        }

        // Title
        holder.title.setText(project.title);

        // Project ID
        holder.container.setTag(project.projectId);

        int segmentCount = 0;
        for (int i = 0; i < project.segments.size(); i++) {
            SegmentItem segment = project.segments.get(i);

            int type = segment.segmentType;
            // Only type 0 (video) and type 3 (image) segments get a cell; other types are ignored
            // and do not count toward the filler.
            if (type == 0 || type == 3) {
                ++segmentCount;
                View view = inflater.inflate(R.layout.list_note_item_image_view, null);
                ImageView item = (ImageView) view.findViewById(R.id.list_note_item_thumnail);

                ViewGroup.LayoutParams layoutParam = item.getLayoutParams();
                // Square cell: on a screen 1080 pixels wide, each side is 1080 / 4 = 270 pixels.
                layoutParam.height = displayMetrics.widthPixels / 4;
                layoutParam.width = displayMetrics.widthPixels / 4;
                item.setLayoutParams(layoutParam);

                // On API 29 and above, the segment's imageUri is loaded directly. Below that, the
                // stored thumbnail is preferred, and imageUri is used only when checkPath rejects
                // the thumbnail path.
                if (Build.VERSION.SDK_INT >= 29) {
                    item.setRotation(segment.rotation);

                    int segmentType = segment.segmentType;
                    String imageUri = segment.imageUri;

                    // The ImageSize hint asks the loader to decode at cell size; the empty
                    // listener adds no behaviour.
                    ImageLoader.getInstance().displayImage(imageUri, new ImageViewAware(item), activity.imageOptions,
                            new ImageSize(displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 4),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String loadedUri, View targetView, Bitmap loadedImage) {
                                }
                            }, null);
                } else {
                    item.setRotation(segment.rotation);
                    String path = segment.thumbnailUri;
                    if (!LayoutUtils.checkPath(path)) {
                        int segmentType = segment.segmentType;
                        String imageUri = segment.imageUri;
                        path = imageUri;
                    }
                    ImageLoader.getInstance().displayImage(path, new ImageViewAware(item), activity.imageOptions,
                            new ImageSize(displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 4),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String loadedUri, View targetView, Bitmap loadedImage) {
                                }
                            }, null);
                }
                // Video
                if (segment.segmentType == 0) {
                    view.findViewById(R.id.list_note_play_btn).setVisibility(View.VISIBLE);
                    TextView lengthText = (TextView) view.findViewById(R.id.list_note_item_time);
                    int length = segment.lengthMs;
                    int minute = 0, seconds = 0;
                    // Lengths of zero or less show as 00:00; 125000 ms gives 2 minutes and 5
                    // seconds, shown as 02:05.
                    if (length > 0) {
                        minute = length / 1000 / 60;
                        seconds = (length / 1000) % 60;
                    }
                    lengthText.setText(String.format("%02d:%02d", minute, seconds));
                    lengthText.setVisibility(View.VISIBLE);
                }
                holder.container.addView(view);
            }
        }

        // With no cells, one blank full-width placeholder of the usual cell height is added
        // instead.
        if (segmentCount < 1) {
            // Fill the rest of the row
            View view = this.inflater.inflate(R.layout.list_note_item_image_view, null);
            ImageView item = (ImageView) view.findViewById(R.id.list_note_item_thumnail);

            ViewGroup.LayoutParams layoutParam = item.getLayoutParams();
            layoutParam.height = this.displayMetrics.widthPixels / 4;
            layoutParam.width = this.displayMetrics.widthPixels;
            item.setLayoutParams(layoutParam);
            holder.container.addView(view);
        } else if (segmentCount < 4) {
            // Fill the rest of the row
            View view = this.inflater.inflate(R.layout.list_note_item_image_view, null);
            ImageView item = (ImageView) view.findViewById(R.id.list_note_item_thumnail);

            ViewGroup.LayoutParams layoutParam = item.getLayoutParams();
            layoutParam.height = this.displayMetrics.widthPixels / 4;
            // Pads the strip to four cells: one segment on a 1080-pixel screen leaves a filler 3 ×
            // 270 = 810 pixels wide. Four or more segments get no filler.
            layoutParam.width = (4 - segmentCount) * (this.displayMetrics.widthPixels / 4);
            item.setLayoutParams(layoutParam);

            holder.container.addView(view);
        }
        return convertView;
    }

    /**
     * Project component
     */
    public static class ProjectItem {
        public String title;    // Title
        public String projectId;  // Project ID

        public List<SegmentItem> segments;  // List of segments

        public ProjectItem() {
            // segments starts out empty, so getView can loop over it even when no segment was
            // added.
            this.segments = new ArrayList<SegmentItem>();
        }
    }

    /**
     * Segment component
     */
    public static class SegmentItem {
        public int segmentType;     // Segment type
        public String thumbnailUri;   // Thumbnail path
        public int lengthMs;        // Segment length
        public String description;  // Segment description
        public int rotation;        // Rotation angle
        public String imageUri;       // Image Uri
    }

    /**
     * ViewHolder
     */
    public static class ViewHolder {
        public TextView title; // Title
        public ViewGroup container;// Container
    }
}

/*
 * Supplies a grid of square segment thumbnails for the add-project screen. The activity assigns
 * items, and the list then calls getView for each position. getView reuses cells through a
 * ViewHolder kept in the view tag and sizes each cell to a third of the usable screen width. It
 * marks the segment whose id matches the activity's selectedIndex and loads the image through
 * Universal Image Loader. Unloaded segments get an empty path and hidden controls. Loaded segments
 * show a play button, and type 0 segments also show a mm:ss duration.
 */
package app.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.timeline.Segment;
import app.common.LayoutUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import com.nortedex.chenyang.videopad.R;
import com.nortedex.chenyang.videopad.UILevel.AddProjectActivity;

import java.util.List;

public class ProjectThumbnailAdapter extends BaseAdapter {
    public final AddProjectActivity activity;
    public final LayoutInflater inflater;
    /**
     * This must be assigned before the adapter is attached, because getCount and getView
     * dereference it directly.
     */
    public List<Segment> items;
    /**
     * Filled once from the default display in the constructor, so the cell size does not follow
     * later rotation.
     */
    public final DisplayMetrics metrics;
    public ProjectThumbnailAdapter(Context context, AddProjectActivity activity) {
        inflater = LayoutInflater.from(context);
        this.activity=activity;
        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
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
        // The row id is just the position, so ids change when items are reordered.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Segment segment = items.get(position);
        ViewHolder viewHolder;
        // The first use inflates the layout and caches its child views in a holder. Recycled views
        // read the holder back from their tag and skip the findViewById calls.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.video_list_item_image_view, null);
            viewHolder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.list_note_item_thumnail);
            viewHolder.selectButton = (Button) convertView.findViewById(R.id
                    .list_note_item_select_button);
            viewHolder.playButton = (Button) convertView.findViewById(R.id
                    .list_note_play_btn);
            viewHolder.timeView = (TextView) convertView
                    .findViewById(R.id.list_note_item_time);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The three dimensions are added as floats, truncated once to int, then doubled. For
        // example, 16 + 16 + 8.5 = 40.5 becomes 40 and then 80 px of total margin.
        int threeImage = (int)(
                activity.getResources().getDimension(R.dimen.fab_margin)+
                        activity.getResources().getDimension(R.dimen.fab_margin_external)
                        +activity.getResources().getDimension(R.dimen.list_note_image_right)
        )*2;
        ViewGroup.LayoutParams layoutParams = viewHolder.thumbnail.getLayoutParams();
        // Side of each square cell. With a width of 1080 px and a margin of 80, (1080 - 80) / 3 =
        // 333 by integer division. The same value is repeated as the decode size below.
        layoutParams.height = (metrics.widthPixels- threeImage) / 3;
        layoutParams.width = (metrics.widthPixels- threeImage) / 3;
        viewHolder.thumbnail.setLayoutParams(layoutParams);
        // Both the thumbnail and the select button carry the segment id, so click handlers can map
        // a tapped view back to its segment.
        viewHolder.thumbnail.setTag(segment.segmentId);

        viewHolder.selectButton.setTag(segment.segmentId);


        // Ids are compared with selectedIndex, not positions. The matching button is also stored
        // in activity.selectedView so the activity can restyle it later. Because views are
        // recycled, that stored reference can later point to a cell showing another segment.
        if (segment.segmentId == activity.selectedIndex) {
            viewHolder.selectButton.setBackground(ContextCompat.getDrawable(
                    activity,R.drawable.b3_4_d));
            activity.selectedView = viewHolder.selectButton;
        } else {
            viewHolder.selectButton.setBackground(ContextCompat.getDrawable(
                    activity, R.drawable.b3_4));
        }

        // A segment that has not finished loading gets no image path, and both its play button and
        // its duration are hidden.
        if (!segment.loaded) {
            ImageLoader.getInstance().displayImage("", new ImageViewAware(
                    viewHolder.thumbnail), activity.imageOptions, new
                    ImageSize((metrics.widthPixels- threeImage) / 3, (metrics.widthPixels-threeImage) / 3)
                    ,null,null);
            viewHolder.playButton.setVisibility(View.GONE);
            viewHolder.timeView.setVisibility(View.GONE);
        } else {
            String path;
            // On Android 10 and above the image URI is displayed directly. Older versions go
            // through the thumbnail path with a fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                viewHolder.thumbnail.setRotation(segment.imageRotate);

                path = segment.imageUri;
                ImageLoader.getInstance().displayImage(path,
                        new ImageViewAware(viewHolder.thumbnail),
                        activity.imageOptions,
                        new ImageSize((metrics.widthPixels- threeImage) / 3,
                                (metrics.widthPixels- threeImage) / 3),null,null);
            } else {
                viewHolder.thumbnail.setRotation(segment.imageRotate);

                // prefer the thumbnail, fall back to the image when it is not usable
                path = segment.thumbnailUri;
                // LayoutUtils.checkPath decides whether the thumbnail path is usable. If it is
                // not, the full image URI is loaded at the same cell size.
                if (!LayoutUtils.checkPath(path)) {
                    path = segment.imageUri;
                }

                ImageLoader.getInstance().displayImage(path,
                        new ImageViewAware(viewHolder.thumbnail),
                        activity.imageOptions,
                        new ImageSize((metrics.widthPixels- threeImage) / 3,
                                (metrics.widthPixels- threeImage) / 3),null,null);
            }

            // type 0 segments get a play button and their duration
            if (segment.type == 0) {
                viewHolder.playButton.setVisibility(View.VISIBLE);
                viewHolder.playButton.setBackground(ContextCompat.getDrawable(
                        activity, R.drawable.b6_1));
                viewHolder.playButton.setTag(segment.segmentId);
                int minutes;
                int second;
                // The length is treated as milliseconds. For example, 125000 gives 125 s, which is
                // 2 min 5 s and shows as "02:05". A length of zero or below shows "00:00", and 100
                // minutes or more prints more than two digits.
                if (segment.getLength() > 0) {
                    minutes = (int) segment.getLength() / 1000 / 60;
                    second = (int) segment.getLength() / 1000 % 60;
                } else {
                    minutes = 0;
                    second = 0;
                }
                String timeStr = String.format("%02d:%02d", minutes, second);
                viewHolder.timeView.setText(timeStr);
                viewHolder.timeView.setVisibility(View.VISIBLE);
            } else {
                // Other segment types still show the play button, with a different drawable, and
                // their duration stays hidden.
                viewHolder.playButton.setVisibility(View.VISIBLE);
                viewHolder.playButton.setTag(segment.segmentId);
                viewHolder.playButton.setBackground(ContextCompat.getDrawable(
                        activity, R.drawable.b3_7_d));
                viewHolder.timeView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Holds a cell's child views so they are looked up only once when the view is inflated.
     */
    public static class ViewHolder {
        public ImageView thumbnail;
        public Button playButton;
        public Button selectButton;
        public TextView timeView;
    }
}

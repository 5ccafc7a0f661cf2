/*
 * Shows the albums of either videos or images from a shared media scan, and opens a detail screen
 * for the album the user taps. onCreate shows a progress view and starts a background thread. That
 * thread clears the shared selection and polls the scanning flag until the scan ends. It then
 * hides the progress view on the UI thread and installs an AlbumAdapter over the matching bucket
 * map. The adapter fills albumKeys in order of item count, largest first, and the click listener
 * uses that order to pick the tapped album. A RESULT_OK from the detail screen is passed back and
 * this screen closes; back and the left button return RESULT_CANCELED.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nortedex.chenyang.videopad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.common.AppContext;
import app.common.LayoutUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ListAlbumActivity extends AppCompatActivity
{
	/**
	 * 存放媒体文件的目录列表
	 */
	public ListView localAlbumList;
	/**
	 * Album names in display order; a list position indexes this list. It stays null until an
	 * AlbumAdapter is built, and each new adapter replaces it.
	 */
	public List<String> albumKeys;
	/**
	 * 0 selects videos; any other value selects images.
	 */
	public int mediaType;

	/**
	 * 重写设置布局页面的方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_album);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.activity_action_bar_custom_view);
			TextView text = (TextView) actionBar.getCustomView().findViewById(R.id.mid_title);
			text.setText(getString(R.string.list_album_nav));
			actionBar.setElevation(0);
			actionBar.getCustomView().findViewById(R.id.right_button)
				.setVisibility(View.GONE);
		}
		// With no extras at all this defaults to 3, meaning images. When extras exist but lack
		// "MediaType", Bundle.getInt returns 0, so videos are shown.
		mediaType = getIntent().getExtras() == null ? 3 : getIntent().getExtras().getInt("MediaType");
		localAlbumList = (ListView) findViewById(R.id.local_album_list);
		ImageView progressImage = (ImageView) findViewById(R.id.progress_image);
		ViewGroup lLayout = (ViewGroup) findViewById(R.id.list_album_100000);
		ActionBar actionBarHelper = getSupportActionBar();
		if (actionBarHelper == null)
		{
			return;
		}
		LayoutUtils.showProgress(this, progressImage, lLayout
			, actionBarHelper.getCustomView().findViewById(R.id.action_bar_custom10001)
			, actionBarHelper.getCustomView().findViewById(R.id.right_button));
		actionBarHelper.getCustomView().findViewById(R.id.action_bar_custom10001).setEnabled(true);
        new Thread(new Runnable()
		{
            @Override
            public void run()
			{
                // Runs off the UI thread, before the wait, so the list starts with an empty
                // selection.
                AppContext.selectionState.selectedItems.clear();
                // 等待媒体扫描结束
                while (AppContext.selectionState.scanning)
				{
                    // An interrupted sleep is ignored, and the loop ends only once scanning turns
                    // false.
                    try
					{
                        Thread.sleep(500);
                    } catch (Exception e)
					{
                    }
                }
                // The adapter and views may only be changed on the UI thread.
                runOnUiThread(new Runnable()
				{
                    @Override
                    public void run()
					{
						ImageView progressImage = (ImageView) findViewById(R.id.progress_image);
						ViewGroup lLayout = (ViewGroup) findViewById(R.id.list_album_100000);
						ActionBar actionBarHelper = getSupportActionBar();
						if (actionBarHelper == null)
						{
							return;
						}
						LayoutUtils.hideProgress(ListAlbumActivity.this, progressImage, lLayout
							, actionBarHelper.getCustomView().findViewById(R.id.action_bar_custom10001)
							, actionBarHelper.getCustomView().findViewById(R.id.right_button));
                        if (mediaType == 0)
						{
                            // The adapter holds the shared map directly, so its counts follow that
                            // map.
                            localAlbumList.setAdapter(new AlbumAdapter(ListAlbumActivity.this, AppContext.selectionState.videosByBucket));
                        } else
						{
                            localAlbumList.setAdapter(new AlbumAdapter(ListAlbumActivity.this, AppContext.selectionState.imagesByBucket));
                        }
                        localAlbumList.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
		// A position here matches the adapter's order, because getView and this handler both read
		// albumKeys.
		localAlbumList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					/**
					 * 查看媒体文件列表
					 */
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
					{
						Intent intent = new Intent(ListAlbumActivity.this, ListAlbumDetailActivity.class);
						intent.putExtra("PhotoFolder", albumKeys.get(position));
						intent.putExtra("MediaType", mediaType);
						// Each launcher handles its result the same way; the type only picks which
						// one starts the detail screen.
						if (mediaType == 0)
							videoDetailLauncher.launch(intent, null);
						else
							photoDetailLauncher.launch(intent, null);
					}
				});
    }

	public void OnClickedRightButton(View view)
	{

	}

	public void OnClickedLeftButton(View view){
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Both launchers are registered in field initializers, so registration happens while the
	 * activity is being constructed. The Activity Result API requires this to happen before the
	 * activity reaches STARTED.
	 */
	public final ActivityResultLauncher<Intent> photoDetailLauncher =
		registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() 
		{
            @Override
			public void onActivityResult(final ActivityResult result)
			{
				if (result.getResultCode() == RESULT_OK)
				{
					setResult(RESULT_OK, new Intent());
					ListAlbumActivity.this.finish();
				}
			}
		});
	public final ActivityResultLauncher<Intent> videoDetailLauncher =
		registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(final ActivityResult result)
			{
				if (result.getResultCode() == RESULT_OK)
				{
					setResult(RESULT_OK, new Intent());
					ListAlbumActivity.this.finish();
				}
			}
		});

	@Override
	public void onDestroy() {
		// Releases both registrations before the base class tears down.
		videoDetailLauncher.unregister();
		photoDetailLauncher.unregister();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/* 内部类 */
	public class AlbumAdapter extends BaseAdapter
	{
		public final Map<String,List<MediaLibrary.MediaItem>> albums;
		public final Context  context;
		public final DisplayMetrics metrics;
		public final DisplayImageOptions displayOptions;
		public AlbumAdapter(Context context,Map<String,List<MediaLibrary.MediaItem>> albums)
		{
			this.albums = albums;
			this.context = context;
			// Writes the outer activity's field, which the click listener reads.
			albumKeys = new ArrayList<String>();
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			// Thumbnails are cached in memory only. RGB_565 uses 2 bytes per pixel instead of 4,
			// and the same placeholder covers empty, loading and failed loads.
			builder.cacheInMemory(true);
			builder.cacheOnDisk(false);
			builder.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
			builder.showImageOnFail(R.drawable.dangkr_no_picture_small);
			builder.showImageOnLoading(R.drawable.dangkr_no_picture_small);
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			builder.displayer(new SimpleBitmapDisplayer());
			displayOptions = builder.build();
			Iterator<Map.Entry<String,List<MediaLibrary.MediaItem>>> it = albums.entrySet().iterator();
			Map.Entry<String,List<MediaLibrary.MediaItem>> item = null;
			String key = null;
            while (it.hasNext())
			{
                item = it.next();
                key = item.getKey();
                albumKeys.add(key);
            }
			// Sorts albums by item count, largest first. Counts come from the shared map chosen by
			// mediaType, not from this.albums. Example: album A with 3 items and B with 10 gives
			// compare(A,B) = 10.compareTo(3) > 0, so B comes first.
			albumKeys.sort(new Comparator<String>()
					{

						@Override
						public int compare(String p1, String p2)
						{
							Integer p1Count =
								(mediaType == 0) ?
								AppContext.selectionState.videosByBucket.get(p1).size() :
								AppContext.selectionState.imagesByBucket.get(p1).size();
							Integer p2Count =
								(mediaType == 0) ?
								AppContext.selectionState.videosByBucket.get(p2).size() :
								AppContext.selectionState.imagesByBucket.get(p2).size();
							return (p2Count.compareTo(p1Count));
						}
					});
			metrics = new DisplayMetrics();
			// Used in getView to ask for thumbnails at a quarter of the screen size: a 1080x1920
			// screen requests 270x480.
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		@Override
		public int getCount()
		{
			// Equals albumKeys.size(), since the constructor copied every key.
			return albums.size();
		}
		@Override
		public Object getItem(int position)
		{
			return albums.get(albumKeys.get(position));
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint({"SetTextI18n", "InflateParams"})
		@Override
		public View getView(final int position, View contentView, ViewGroup parent)
		{
			ViewHolder viewHodler;
			// A view whose tag is missing is inflated again rather than cast, which keeps the
			// ViewHolder cast safe.
			if(contentView == null || contentView.getTag() == null )
			{
				viewHodler = new ViewHolder();
				contentView = LayoutInflater.from(context).inflate(R.layout.list_album_item, null);
				viewHodler.thumbnail = (ImageView) contentView.findViewById(R.id.imageView);
				viewHodler.title = (TextView) contentView.findViewById(R.id.textview);
				contentView.setTag(viewHodler);
			}
			else
			{
				viewHodler = (ViewHolder) contentView.getTag();	
			}
			List<MediaLibrary.MediaItem> item = albums.get(albumKeys.get(position));
            if (item != null)
			{
				// The label is the album name with its count, for example "Camera(12)".
				viewHodler.title.setText(albumKeys.get(position) + "(" + item.size() + ")");
                if (item.size() > 0)
				{
                    boolean exist = false;
                    String imgUrl = null;
                    // The first item's thumbnail is used only if its thumbnailPath is readable. A
                    // SecurityException counts as unreadable, and otherwise the full media path is
                    // loaded.
                    if (item.get(0).thumbnailPath != null)
					{
                        try
						{
                            if (new File(item.get(0).thumbnailPath).canRead())
							{
                                exist = true;
                            }
                        } catch (SecurityException e)
						{
                            exist = false;
                        }
                    }
                    if (exist)
					{
                        // Readability is checked on thumbnailPath, but the image is loaded from
                        // thumbnailUri.
                        imgUrl = item.get(0).thumbnailUri;
                    } else
					{
                        imgUrl = item.get(0).path;
                    }
					// Rotation is set on the view each time it is bound, so a reused row picks up
					// the new album's orientation.
					viewHodler.thumbnail.setRotation(item.get(0).orientation);
					// Loads the image into the view asynchronously, with no loading listener or
					// progress listener.
					ImageLoader.getInstance().displayImage(imgUrl, new ImageViewAware(viewHodler.thumbnail), displayOptions, new ImageSize(metrics.widthPixels / 4, metrics.heightPixels / 4), null, null);
                }
            }
			return contentView;
		}
		/**
		 * Caches the row's two child views so a reused row skips findViewById.
		 */
		public class ViewHolder
		{
			public ImageView thumbnail;
			public TextView title;
		}
	}
}
/* 内部类结束 */

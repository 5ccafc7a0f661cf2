/*
 * Shows the photo segments of the shared timeline's video track in a swipeable pager, and lets the
 * user rotate, lengthen, shorten or delete the photo on screen. onCreate reads a segment id from
 * the launching intent and looks it up in AppContext.mediaImporter.timeline.videoTrack. loadPhotos
 * then collects the type-3 segments and opens the pager on that one. currentSegment and segmentId
 * are shared by every handler and are switched by the page listener when another page is selected,
 * so each edit applies to the photo being shown. Leaving by the left button or back recalculates
 * the timeline before returning RESULT_OK.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nortedex.chenyang.videopad.R;

import java.util.ArrayList;
import java.util.List;

import app.common.AppContext;

import app.timeline.ImageSegment;
import app.timeline.Segment;

public class PreviewPhotoActivity extends AppCompatActivity {

	//---------------------------------------------------------------------------------
	//  Local member variables

	public ViewPager         photoPager;
	/**
	 * Type-3 segments of the video track, in track order. Each adapter is given this same list
	 * object, so removals made here are what the pager counts.
	 */
	public List<ImageSegment> photoSegments;
	/**
	 * Segment that every edit applies to. If the intent's id is not found it stays null, and
	 * onCreate stops before the pager and time text are wired.
	 */
	public Segment currentSegment;
	/**
	 * Id of currentSegment, which is passed on to LayoutSettingActivity. It is set to -1 once the
	 * last photo has been deleted.
	 */
	public int     segmentId;
	public EditText timeSetLengthText;

    /**
     * Built once in onCreate and shared by every adapter: memory cache only, RGB_565 bitmaps, and
     * the same placeholder for empty, failed and loading images.
     */
    public DisplayImageOptions imageOptions;    

	//---------------------------------------------------------------------------------
	
    @Override
	public void
	onCreate(
		Bundle inState
		)
	{	

		super.onCreate(inState);

		//
		// Set up the activity content
		//
		setContentView(R.layout.activity_preview_photo);
		

		//
		// Set up the action bar and its custom view
		//
		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			// Shows only the custom view, so the default title is not drawn.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setElevation(0.0F);
			// The custom layout must contain a mid_title text view, because the next lines look it
			// up without a null check.
			actionBar.setCustomView(R.layout.activity_preview_audio_action_bar_custom_view);
			
			// Mid title
			TextView midTitle = (TextView)actionBar.getCustomView().findViewById(R.id.mid_title);
			midTitle.setText(getString(R.string.preview_photo_nav));
		}
		
		//Set up image Options
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();		
        builder.cacheInMemory(true);
        // Decoded photos are kept in memory only and are never written to the disk cache.
        builder.cacheOnDisk(false);
        builder.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
        builder.showImageOnFail(R.drawable.dangkr_no_picture_small);
        builder.showImageOnLoading(R.drawable.dangkr_no_picture_small);
        // RGB_565 uses two bytes per pixel instead of four, which halves the memory each photo
        // takes but drops alpha.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.displayer(new SimpleBitmapDisplayer());
		imageOptions = builder.build();
		
		// A missing extra gives 0, and 0 is then looked up like any other id.
		segmentId   = getIntent().getIntExtra("segmentId", 0);
		
		currentSegment   = AppContext.mediaImporter.timeline.videoTrack.findSegmentById(segmentId);
	
		if( currentSegment == null )
		{
			// With no segment the screen stays empty, because the pager and the time text are
			// never set up.
			return;

		}
	
		
		timeSetLengthText = (EditText)findViewById(R.id.text_time_set_length);
		
		// loadPhotos needs currentSegment to pick the starting page, so it runs only after the
		// lookup has succeeded.
		loadPhotos();
		updateTimeText();
	}
	
	/**
	 * loadPhotos adds this listener to the pager each time it runs.
	 */
	public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		// Switches the current segment to the photo shown on the selected page
		@Override
		public void onPageSelected(int position)
		{
			PhotoPagerAdapter adapter = (PhotoPagerAdapter) photoPager.getAdapter();
			if (adapter != null)
			{
				// Resolves the page's segment id through the track, so currentSegment is whatever
				// the track returns for that id rather than the list entry itself.
				currentSegment = AppContext.mediaImporter.timeline.videoTrack.findSegmentById(adapter.photos.get(position).segmentId);
				segmentId = currentSegment.segmentId;
				
				// Refreshes the seconds field for the photo now shown.
				updateTimeText();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// Not used

		}

	};

    
    /**
     * Builds one page per entry in photos. Each page is inflated when the pager asks for it and
     * added to the container, and that view is also the key object the pager tracks.
     */
    public class PhotoPagerAdapter extends PagerAdapter
	{

		public final     DisplayImageOptions options;
		public           List<ImageSegment> photos;
		

		public PhotoPagerAdapter(List<ImageSegment> photos, DisplayImageOptions options)
		{
			this.options = options;
			this.photos = photos;
		}
		
		@Override
		public View instantiateItem(ViewGroup view, int position)
		{
			final View imageLayout = getLayoutInflater().inflate(R.layout.preview_photo_item_view_pager, null);
	        view.addView(imageLayout);
	        
			ImageView imageView = imageLayout.findViewById(R.id.album_item_image);
				
			
			ImageSegment imageSegment = photos.get(position);
			// The saved rotation is applied to the view, so the bitmap itself is loaded unrotated.
			imageView.setRotation(imageSegment.imageRotate);
			
			// Loads asynchronously, with a target size taken from the view's max width and height.
			// The placeholder from options shows until loading finishes.
			ImageLoader.getInstance().displayImage(imageSegment.imageUri,
		        		new ImageViewAware(imageView),
		        		options,
		        		new ImageSize(imageView.getMaxWidth(), imageView.getMaxHeight()), null, null);
            
			return imageLayout;
		}

		@Override
		public int getCount()
		{
			return photos.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged
			// instead of keeping any existing page.
			return POSITION_NONE;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as the key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

	
	}
    
	public static final int defaultIndex = 0;

    /**
     * Rebuilds photoSegments from scratch by walking the track in order, and remembers where
     * currentSegment lands. For example, with track types [3, 1, 3] and currentSegment at track
     * index 2, photoIndex is 1. A fresh adapter is set on every call.
     */
    public final void loadPhotos(){
    	
    	photoPager = (ViewPager)findViewById(R.id.photo_pager);
    	photoSegments = new ArrayList<>();
    	// -1 means currentSegment was not found among the photos, and the pager is then left on
    	// its default page.
    	int photoIndex = -1;

		for(int segIdx = 0; segIdx < AppContext.mediaImporter.timeline.videoTrack.getSegmentCount(); segIdx++)
		{
			Segment segment = AppContext.mediaImporter.timeline.videoTrack.getSegmentAt(segIdx);
			if( segment.type != 3 )
			{
				continue;

			}

			// The cast relies on every type-3 segment being an ImageSegment.
			photoSegments.add((ImageSegment) segment);
			if( currentSegment.segmentId == segment.segmentId )
			{
				photoIndex = photoSegments.size()-1;
			}

		}
    	
    	photoPager.setAdapter           (new PhotoPagerAdapter(photoSegments, imageOptions));
    	photoPager.addOnPageChangeListener(pageChangeListener);
    	if( photoIndex >= 0 )
    		photoPager.setCurrentItem(photoIndex);
    	
    }
    
	//---------------------------------------------------------------------------------

	public void 
	OnClickedLeftButton(
		View view
		)
	{
		// The timeline is recalculated, so length changes made here take effect before the caller
		// receives RESULT_OK.
		AppContext.mediaImporter.timeline.recalculate();
	
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();

	}
	
	public void 
	OnClickedRotateButton(
		View view
		)
	{
		// Rotation steps by 90 degrees and wraps around: 270 becomes 360 % 360 = 0.
		currentSegment.setImageRotate((currentSegment.imageRotate+90)%360, true);
		// Reloading sets a new adapter, so the rotated page is drawn again at the new angle and
		// the pager stays on the same photo.
		loadPhotos();

	}
	@Override
	public void 
	onBackPressed()
	{
		AppContext.mediaImporter.timeline.recalculate();
	
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();

	}
	
	//---------------------------------------------------------------------------------

	@SuppressLint("SetTextI18n")
	public final void
	updateTimeText()
	{
		// Integer division truncates, so a length of 2500 ms shows as 2S.
		timeSetLengthText.setText(currentSegment.getLength() / 1000 + "S");

	}

	@SuppressLint("SetTextI18n")
	public void 
	OnClickedAddTimeButton(
		View view
		)
	{
		EditText timeSetLength = (EditText)findViewById(R.id.text_time_set_length);
		// Truncates to whole seconds before adding one. For example, 2500 ms becomes 2 + 1 = 3,
		// which is stored as 3000 ms.
		int curBufferSec = (int)(currentSegment.getLength() / 1000.0f) + 1;

		timeSetLength.setText(curBufferSec+"S");
		currentSegment.setLength(curBufferSec*1000L, true);
	}

	@SuppressLint("SetTextI18n")
	public void 
	OnClickedDecTimeButton(
		View view
		)
	{
		EditText timeSetLength = (EditText)findViewById(R.id.text_time_set_length);

		// Truncates first and then subtracts one. For example, 1500 ms gives 1 - 1 = 0, which the
		// check below clamps back to 1.
		int curBufferSec = (int)(currentSegment.getLength() / 1000.0f) - 1;
		// A photo never gets shorter than one second through this button.
		if( curBufferSec < 1 )

		{
			curBufferSec = 1;

		}
		timeSetLength.setText(curBufferSec+"S");
		currentSegment.setLength(curBufferSec*1000L, true);
		
	}

	
	//---------------------------------------------------------------------------------
	
	public void 
	OnClickedLayoutButton(
		View view
		)
	{
		// Opens layout settings for the photo currently shown, keyed by its id. No result is
		// expected back.
		Intent intent = new Intent(this, LayoutSettingActivity.class);
		intent.putExtra("segmentId", segmentId);
		startActivity(intent);

	}

	//---------------------------------------------------------------------------------

	public void 
	OnClickedRightButton(
		View view
		)
	{
		// Deletion happens only after the user confirms. The negative button just closes the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_to_delete_text));
		builder.setPositiveButton(getString(R.string.yes_btn),
        new DialogInterface.OnClickListener()
        {
			@Override
			public void 
			onClick(
					DialogInterface dialogInterface,
					int i
				) 
			{	

				dialogInterface.dismiss();
				// The neighbour and the list position are both taken before removeSegmentById,
				// while currentSegment is still in the track and in the list.
				Segment nextSegment = AppContext.mediaImporter.timeline.videoTrack.getNextSegment(currentSegment);
				int photoPos = photoSegments.indexOf(currentSegment);

				AppContext.mediaImporter.timeline.videoTrack.removeSegmentById(currentSegment.segmentId);
				
	 	       	// Uses the former neighbour captured above, because the removed segment no longer
	 	       	// has one in the track.
	 	       	AppContext.mediaImporter.timeline.adjustClipBetween(currentSegment, nextSegment, -1);
				AppContext.mediaImporter.timeline.recalculate();
				
				// The thumbnail is deleted using the ids still held by the detached segment
				// object.
				Segment.deleteThumbnail(currentSegment.projectId, currentSegment.trackId, currentSegment.segmentId);
				
				photoSegments.remove(currentSegment);
		
				// stay on a photo: the one after the deleted one, else the one before it
				currentSegment = photoSegments.isEmpty() ? null : photoSegments.get(Math.min(photoPos, photoSegments.size() - 1));
				
				if (currentSegment != null)
				{

					segmentId = currentSegment.segmentId;
					updateTimeText();
				}
				else
				{
					// -1 marks that no photo is left. The activity then recalculates once more and
					// returns RESULT_OK.
					segmentId = -1;

					AppContext.mediaImporter.timeline.recalculate();
					
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				
				
				// A new adapter over the shortened list replaces the old one, so the removed page
				// disappears.
				photoPager.setAdapter(new PhotoPagerAdapter(photoSegments, imageOptions));
				photoPager.getAdapter().notifyDataSetChanged();
				
				
				// Finds the page of the newly chosen currentSegment by id, so the pager shows the
				// photo picked above.
				int photoIndex = -1;

				for (int index = 0; index < photoSegments.size(); index++)
				{
					Segment segment = photoSegments.get(index);
					if( currentSegment.segmentId == segment.segmentId )
					{
						photoIndex = index;
						break;
					}
				}


				if (photoIndex >= 0)
					photoPager.setCurrentItem(photoIndex);

				
			}
        });

		builder.setNegativeButton(getString(R.string.no_btn), null);
		builder.show();
		
	}

}

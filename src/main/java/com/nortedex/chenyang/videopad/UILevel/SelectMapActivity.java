/*
 * Lets the user pick a place on a Baidu map before moving on to the import screen. The chosen
 * coordinates and address are kept in AppContext. A latitude below -90 or a longitude below -180
 * means no place has been chosen yet. A long press sets them. onResume either redraws the stored
 * place, or scans the shared media library in a background thread for the first photo with a
 * location and centres the map on it. Next opens ImportByLocationActivity through resultLauncher,
 * and an OK from that screen finishes this one with OK. Back and the left button finish with
 * RESULT_CANCELED.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.nortedex.chenyang.videopad.R;

import app.common.AppContext;
import app.common.LayoutUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectMapActivity extends AppCompatActivity
{
	/**
	 * Options of the last marker drawn. It stays null until a marker is drawn; once it is
	 * non-null, the map is cleared before the next marker is drawn.
	 */
	public OverlayOptions marker;
	public MapView mapView;
	public VideoPadTextView locationText;
	public GeoCoder geoCoder;
	/**
	 * Set by the background scan in onResume and read back on the UI thread; null when no photo
	 * qualified.
	 */
	public MediaLibrary.MediaItem selectedItem;
	public String title;

	/**
	 * Cancels: hides any spinner left from the scan in onResume and returns RESULT_CANCELED.
	 */
	public void OnClickedLeftButton(View view)
	{
		LayoutUtils.hideProgressImage(this, (ImageView)findViewById(R.id.progress_image));
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	public void OnClickedRightButton(View view)
	{
		// Out-of-range coordinates mark that no place is picked yet, so the user is told to choose
		// one on the map and nothing is launched.
		if((AppContext.latitude < -90.f) || (AppContext.longitude < -180.f))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.select_location_in_map_text));

			builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			builder.show();
			return;
		}

		// Launched through resultLauncher so that an OK from the import screen also closes this
		// one with OK.
		Intent intent = new Intent(this, ImportByLocationActivity.class);
		resultLauncher.launch(intent, null);
	}

	@Override
	public void onBackPressed()
	{
		LayoutUtils.hideProgressImage(this, (ImageView)findViewById(R.id.progress_image));
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onCreate returned early (it first turns the screen to portrait): nothing to show yet
		if(mapView == null) return;

		mapView.onResume();

		// No place picked yet: the first photo that carries a location is looked up off the UI
		// thread and the map is centred on it.
		if((AppContext.latitude < -90.f) || (AppContext.longitude < -180.f))
		{
			final ImageView loadingImage = (ImageView)findViewById(R.id.progress_image);
			if(loadingImage != null)
			{
				((View)loadingImage.getParent()).setVisibility(View.VISIBLE);
				loadingImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_loading));
			}

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Nothing is scanned without a media library, and the spinner shown above is
					// not hidden in that case.
					if(AppContext.selectionState == null) return;

					// Polls every 500 ms until the library's own scan ends, so the bucket map read
					// below is complete.
					while(AppContext.selectionState.scanning)
					{
						try
						{
							Thread.sleep(500);
						}
						catch(Exception e)
						{
						}
					}

					final SelectMapActivity parent = SelectMapActivity.this;
					MediaLibrary mediaLibrary = AppContext.selectionState;

					mediaLibrary.allItems.clear();

					ArrayList<String> buckets = new ArrayList<>();
					for(Map.Entry<String, List<MediaLibrary.MediaItem>> entry : mediaLibrary.imagesByBucket.entrySet())
					{
						buckets.add(entry.getKey());
					}

					// Buckets are visited in the order CountComparator gives, so the first
					// qualifying photo of the earliest bucket wins.
					buckets.sort(new CountComparator(mediaLibrary));

					int i, count = buckets.size();
                    MediaLibrary.MediaItem result = null;
					for(i = 0; i < count; i++)
					{
						String bucketName = buckets.get(i);
						List<MediaLibrary.MediaItem> mediaItems = mediaLibrary.imagesByBucket.get(bucketName);

						for(int j = 0; j < mediaItems.size(); j++)
						{
							MediaLibrary.MediaItem item = mediaItems.get(j);
							double latitude = 0.0;
							double longitude = 0.0;

							// From API 29 media locations are redacted unless the original is
							// requested, so setRequireOriginal is used and the EXIF GPS tags are
							// read. hasGps is set first, so each item is read at most once, even
							// when reading fails.
							if(Build.VERSION.SDK_INT >= 29)
							{
								if(!item.hasGps)
								{
									item.hasGps = true;

									Uri uri;
									Uri uriRaw;
									try
									{
										uri = Uri.parse(item.path);
										uriRaw = MediaStore.setRequireOriginal(uri);
									}
									catch(NoSuchMethodError | Exception e)
									{
										e.printStackTrace();
										continue;
									}

									try(InputStream inputStream = AppContext.context.getContentResolver().openInputStream(uriRaw))
									{
										if(inputStream != null)
										{
											ExifInterface exifReader = new ExifInterface(inputStream);
											double[] latLng = exifReader.getLatLong();
											// getLatLong gives null without GPS tags, leaving 0,0,
											// which the check below treats as no location.
											if(latLng != null)
											{
												latitude = latLng[0];
												longitude = latLng[1];
											}
										}
									}
									catch(Exception e)
									{
										e.printStackTrace();
										continue;
									}

									item.latitude = latitude;
									item.longitude = longitude;
								}
							}

							// skip items without a usable location
							if(((Math.abs(item.latitude) < 0.001) && (Math.abs(item.longitude) < 0.001))
									|| (item.getDateAddedMillis() <= -1000L))
							{
								// Both coordinates within 0.001 of zero count as no location:
								// 0.0005,-0.0002 is skipped, while 31.2,0.0 is kept. Items whose
								// added date is -1000 ms or earlier are skipped too.
								continue;
							}

							// Stops at the first match; the outer check then ends the bucket loop
							// as well.
							result = item;
							break;
						}

						if(result != null) break;
					}

					// Written on this thread and read in the runnable below on the UI thread.
					parent.selectedItem = result;
					parent.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ImageView loadingImage = (ImageView)findViewById(R.id.progress_image);
							LayoutUtils.hideProgressImage(SelectMapActivity.this, loadingImage);

							// Only the map view moves; no marker is drawn and the AppContext
							// coordinates stay as they were.
							if(SelectMapActivity.this.selectedItem != null)
							{
								final MediaLibrary.MediaItem selectedItem = SelectMapActivity.this.selectedItem;
								LatLng latLng = new LatLng(selectedItem.latitude, selectedItem.longitude);
								ArrayList<LatLng> latLngs = new ArrayList<>();

								latLngs.add(latLng);

								zoomToPoints(latLngs);
							}
						}
					});
				}}).start();
		}
		else
		{
			// A place is already picked: its marker is redrawn, the map centres on it and the
			// saved address is shown.
			LayoutUtils.hideProgressImage(this, (ImageView)findViewById(R.id.progress_image));
			// clear removes every overlay, so only one marker stays on the map.
			if(marker != null) mapView.getMap().clear();

			LatLng latLng = new LatLng(AppContext.latitude, AppContext.longitude);
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.water_drop);
			marker = new MarkerOptions().position(latLng).icon(bitmap);

			mapView.getMap().addOverlay(marker);

			ArrayList<LatLng> latLngs = new ArrayList<>();
			latLngs.add(latLng);

			zoomToPoints(latLngs);

			// The address was stored by an earlier reverse geocode; an empty one leaves the label
			// unchanged.
			if((AppContext.address != null) && (locationText != null))
			{
				if(!AppContext.address.isEmpty())
				{
					locationText.setText(AppContext.address);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if(mapView != null)
		{
			mapView.onPause();
		}
	}

	/**
	 * Also runs after the early return in onCreate, hence the null checks; resultLauncher is a
	 * field initializer, so it is never null here.
	 */
	@Override
	public void onDestroy()
	{
		if(geoCoder != null)
		{
			geoCoder.destroy();
		}

		if(mapView != null)
		{
			mapView.onDestroy();
		}

		resultLauncher.unregister();
		super.onDestroy();
	}


	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the screen is not already portrait, this requests portrait and returns before any
		// view is set up, leaving mapView and geoCoder null. onResume, onPause, onDestroy and
		// zoomToPoints check for that.
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}

		setContentView(R.layout.activity_select_map);

		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			final int ACTION_BAR_OPTIONS = ActionBar.DISPLAY_SHOW_CUSTOM;
			actionBar.setDisplayOptions(ACTION_BAR_OPTIONS);
			actionBar.setElevation(0);
			actionBar.setCustomView(R.layout.activity_action_bar_custom_view_next);
			TextView textView = actionBar.getCustomView().findViewById(R.id.mid_title);
			textView.setText(getString(R.string.select_in_map_nav));
			TextView btnText = actionBar.getCustomView().findViewById(R.id.right_button);
			btnText.setText(getString(R.string.next_btn));
		}

		// The simple class name with a prefix, e.g. "cyVP SelectMapActivity".
		title = getClass().getName();
		title = title.substring(title.lastIndexOf('.') + 1);
		title = "cyVP " + title;
		selectedItem = null;

		mapView = findViewById(R.id.bmapView);
		locationText = findViewById(R.id.loacation_text);
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener()
		{
			@Override
			@SuppressLint("SetTextI18n")
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result)
			{
				String address;

				// Falls back to the raw coordinates, e.g. "31.2,121.5", when the lookup failed or
				// gave nothing. Either way the text goes into AppContext.address so onResume can
				// show it again.
				if(result != null && result.error == SearchResult.ERRORNO.NO_ERROR) address = result.getAddress();
				else address = AppContext.latitude + "," + AppContext.longitude;

				AppContext.address = address;
				if(locationText != null) locationText.setText(address);
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult arg0)
			{
			}
		});
		marker = null;

		// 对地图的监听事件，点击定位某处位置

		final BaiduMap.OnMapLongClickListener listener = new BaiduMap.OnMapLongClickListener()
		{
			@Override
			public void onMapLongClick(LatLng latLng_)
			{
				// A long press replaces the previous marker and stores the coordinates in
				// AppContext. This ends the unpicked state checked by the right button and by
				// onResume.
				if(marker != null) mapView.getMap().clear();

				AppContext.latitude = latLng_.latitude;
				AppContext.longitude = latLng_.longitude;

				LatLng latLng = new LatLng(latLng_.latitude, latLng_.longitude);
				BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.water_drop);
				marker = new MarkerOptions().position(latLng_).icon(bitmap); // 在地图上添加Marker，并显示

				mapView.getMap().addOverlay(marker);

				if(geoCoder != null)
				{
					// The answer arrives later in onGetReverseGeoCodeResult above, with radius
					// 1000 around the pressed point.
					geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng_).newVersion(1).radius(1000));
				}
			}
		};

		mapView.getMap().setOnMapLongClickListener(listener);
	}

	/**
	 * Fits the map to the bounding box of the given points with 80 padding on each side. Every
	 * caller here passes a single point.
	 */
	public final void zoomToPoints(ArrayList<LatLng> latLngs)
	{
		if(mapView == null) return;

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(latLngs);
		LatLngBounds latLngBounds = builder.build();
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.
				newLatLngBounds(latLngBounds, 80, 80, 80, 80);
		mapView.getMap().setMapStatus(mapStatusUpdate);
	}

	// register resultLauncher to be run after finishing ImportByLocationActivity

	public final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new
					ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
	{
		@Override
		public void onActivityResult(ActivityResult result)
		{
			// Only OK is passed up, closing this screen too; any other result leaves the user on
			// the map.
			if(result.getResultCode() == Activity.RESULT_OK)
			{
				setResult(RESULT_OK, new Intent());
				finish();
			}
		}
	});
}

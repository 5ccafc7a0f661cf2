/*
 * Plays the whole timeline full screen on a GLSurfaceView, with a seek bar, elapsed and total
 * time, and a play button. Rendering and seeking go through
 * AppContext.mediaImporter.changeListener. Progress reaches the screen as messages on playHandler,
 * which onCreate and onStart publish as AppContext.handler and which destroy or exit clears. The
 * orientation is forced to match the output's aspect, and layoutPending defers the first sizing of
 * the render area by AppContext.delayMillis. The exiting flag makes late messages and the deferred
 * task do nothing once the user has left for PreviewProductActivity.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.videopad.R;

import app.common.AppContext;
import app.common.LayoutUtils;

import app.listener.PlaybackController;

public class PreviewProductFullActivity extends AppCompatActivity
{

	//---------------------------------------------------------------------------------
	// Local variables

	public GLSurfaceView playView;
	/**
	 * Main-looper handler that updates the time text, seek bar and play button. While this screen
	 * is started it is also the global AppContext.handler.
	 */
	public Handler playHandler;
	

	/**
	 * True from a completed onCreate until the first onPostResume, which then schedules the
	 * deferred layout instead of taking the immediate path.
	 */
	public boolean layoutPending;
	/**
	 * Set by stopPlaybackAndExit. After that, handleMessage ignores messages and the deferred
	 * layout task does nothing.
	 */
	public boolean exiting;
	public String windowTitle;

	//---------------------------------------------------------------------------------
	//  Local member functions
    //---------------------------------------------------------------------------------
	@SuppressLint({"HandlerLeak", "SetTextI18n", "SourceLockedOrientationActivity"})
	@Override
	public void 
	onCreate(
		Bundle inState
		)
	{	
		super.onCreate(inState);

		
		// Force the correct orientation (portrait for narrow screens)
		if( AppContext.outputWidth < AppContext.outputHeight )
		{
			// Compares with the orientation already requested, so the request is made only once
			// and the rebuilt instance passes straight through.
			if( getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT )
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				// the screen turns and builds the activity again, unless it is upright already
				if( getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT )
					return;

			}
		}
		else
		{
			// Output that is exactly square lands in this branch and gets landscape.
			if( getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				// the screen turns and builds the activity again, unless it is sideways already
				if( getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE )
					return;

			}
		}


        // Full screen
        final int FLAG_FULLSCREEN = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(FLAG_FULLSCREEN, FLAG_FULLSCREEN);


        // Set flag to ensure that the screen does not lock while previewing.
        final int FLAG_KEEP_SCREEN_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setFlags(FLAG_KEEP_SCREEN_ON, FLAG_KEEP_SCREEN_ON);


		// Set up the activity layout
		setContentView(R.layout.activity_preview_product_full);


		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO);
			actionBar.setElevation(0.0F);

			// The bar is configured and then hidden, which leaves the whole screen to the video.
			actionBar.hide();

		}

        String tempTitle = this.getClass().getName();
        // Keeps only the simple class name, giving "cyVP PreviewProductFullActivity" for this
        // class.
        windowTitle = tempTitle.substring(tempTitle.lastIndexOf('.') + 1);
        windowTitle = "cyVP " + windowTitle;

         
		if( AppContext.mediaImporter == null ||
			AppContext.mediaImporter.changeListener == null )
		{
			// Without an importer and its listener nothing can play. The labels, seek bar, handler
			// and render view are then left unset, and layoutPending stays false.
			return;

		}

		((TextView)findViewById(R.id.played_time)).setText("00:00:00");
		((TextView)findViewById(R.id.video_time)).setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));
		((SeekBar)findViewById(R.id.play_ProgressBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				long seekTo = seekBar.getProgress();

				// Treats the progress as a percentage and divides totalDuration by 1000 before
				// multiplying. For example, a totalDuration of 90000 at progress 50 gives 90 * 50
				// / 100 = 45.
				long seekComplete = (int) ((AppContext.mediaImporter.timeline.videoTrack.totalDuration / 1000 * seekTo) / 100);
				AppContext.mediaImporter.changeListener.seekTo((int) (seekComplete));
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
		
		//
		// Set up the handler for dealing with play/start notifications
		//

		exiting = false;
		// Stored both in the field and in the global, so playback code can post to this screen.
		// The main looper keeps every view update on the UI thread.
		AppContext.handler = playHandler = new Handler(Looper.getMainLooper()) 
		{
			@SuppressLint("SetTextI18n")
			@Override
			public void 
			handleMessage(
				Message msg
				)
			{
			
				// Once exiting is set, messages go straight to the base class without touching any
				// view.
				if( exiting )
				{
					super.handleMessage(msg);
					return;
				}

				switch( msg.what )
				{
				// Message 3 resets the elapsed time and the seek bar to zero and sets the b8_4
				// button image.
				case 3:				
					((TextView)findViewById(R.id.played_time)).setText("00:00:00");
					((TextView)findViewById(R.id.video_time)).setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));

					((SeekBar)findViewById(R.id.play_ProgressBar)).setProgress(0);
					((ImageView)findViewById(R.id.play_button)).setBackground(ContextCompat.getDrawable(PreviewProductFullActivity.this, R.drawable.b8_4));
					break;
				// Message 4 shows arg1 as the elapsed time, fills the bar to 100 and sets the b8_3
				// image.
				case 4:		
					((TextView)findViewById(R.id.played_time)).setText(formatTime(msg.arg1));
					((TextView)findViewById(R.id.video_time)).setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));

					((SeekBar)findViewById(R.id.play_ProgressBar)).setProgress(100);
					((ImageView)findViewById(R.id.play_button)).setBackground(ContextCompat.getDrawable(PreviewProductFullActivity.this, R.drawable.b8_3));
					break;		
				// Message 5 shows arg1 as the elapsed time and moves the bar in proportion.
				case 5:
					((TextView)findViewById(R.id.played_time)).setText(formatTime(msg.arg1));
					((TextView)findViewById(R.id.video_time)).setText(formatTime(AppContext.mediaImporter.timeline.videoTrack.totalDuration));

					SeekBar seekBar = ((SeekBar)findViewById(R.id.play_ProgressBar));

					// Uses the video track's length, or the overlay track's length when the video
					// track's is 1 or less. The bar is left alone when both are. For example, arg1
					// of 30000 over 120000 gives 25.
					if(AppContext.mediaImporter.timeline.videoTrack.totalDuration > 1 ){
						int per = (int) ((msg.arg1*100)/AppContext.mediaImporter.timeline.videoTrack.totalDuration);
						seekBar.setProgress(per);
					}else if(AppContext.mediaImporter.timeline.overlayTrack.totalDuration > 1){
						int per = (int) ((msg.arg1*100)/AppContext.mediaImporter.timeline.overlayTrack.totalDuration);
						seekBar.setProgress(per);
					}


					break;

				}
				super.handleMessage(msg);

			}

		};

		playView = findViewById(R.id.play_view);
		// The render view is handed to the listener here, but it is only sized later, in
		// onPostResume.
		AppContext.mediaImporter.changeListener.setSurfaceView(playView);
		layoutPending = true;

	}

    //---------------------------------------------------------------------------------

	@Override
	public void 
	onPause()
	{	
		// Stop playback when the activity is paused
		PlaybackController changeListener = AppContext.playbackController;
		if (changeListener != null && 1 == changeListener.playState)
		{
			// Playback is toggled only when playState is 1, and the button then shows b5_11. Any
			// other state is left unchanged.
			changeListener.toggleState();
			View toggleButton = findViewById(R.id.play_button);
			if( toggleButton != null )
			{
				toggleButton.setBackground(ContextCompat.getDrawable(PreviewProductFullActivity.this, R.drawable.b5_11));
				
			}
		}
		
		super.onPause();

	}
	
	//---------------------------------------------------------------------------------

	@Override
	public void
	onDestroy()
	{
		// The global handler must not keep this screen once it is gone
		if( AppContext.handler == playHandler )
			AppContext.handler = null;

		super.onDestroy();
	}


	//---------------------------------------------------------------------------------

	@Override
	public void
	onStart(
		)
	{
        // Published again on every start, so the global points at this screen's handler each time
        // the screen becomes visible.
        AppContext.handler = playHandler;

		super.onStart();
	}
	
	//---------------------------------------------------------------------------------

	@Override
	public void 
	onPostResume()
	{
		super.onPostResume();


		//
		// The render area can only be laid out once the views have been measured,
		// so the first layout adjustment is deferred.
		//
		if( layoutPending )
		{
			// Cleared first, so each instance schedules the deferred layout once and later resumes
			// take the immediate branch.
			layoutPending = false;
			
			// Runs on playHandler after AppContext.delayMillis, which gives the views time to be
			// measured.
			playHandler.postDelayed(
			new Runnable()
			{
				public void 
				run() 
				{
					// Skipped if the user has left during the delay.
					if( playView != null && !exiting )
					{
						// Make sure that first preview is with correct AR settings
						AppContext.mediaImporter.changeListener.stopAndWait();

						// Navigate the container tree to find parent of the preview area
						ViewGroup viewParent = (ViewGroup)findViewById(R.id.PlayArea);

						// Do the actual layout adjustment and make sure we have not failed
						ViewGroup.LayoutParams layoutParams = LayoutUtils.computeLayoutParams(viewParent, playView, AppContext.outputWidth, AppContext.outputHeight);
						// A null result leaves the view at its layout size and skips the toggle
						// below.
						if( layoutParams != null )
						{
							playView.setLayoutParams(layoutParams);
							
							View toggleButton = findViewById(R.id.play_button);
							if( toggleButton != null )
							{
								// toggleState both switches playback and returns the new state,
								// which picks the image: b3_18 unless the state is 1, then
								// b3_18_d.
								int playState  = AppContext.mediaImporter.changeListener.toggleState();
								if (1 != playState)
								{
									toggleButton.setBackground(ContextCompat.getDrawable(PreviewProductFullActivity.this, R.drawable.b3_18));
								}
								else
								{
									toggleButton.setBackground(ContextCompat.getDrawable(PreviewProductFullActivity.this, R.drawable.b3_18_d));
								}
							}
						}
					}
				}
			},
			AppContext.delayMillis);
		}
		else if( playView != null )
		{
			// Make sure that preview is with correct AR settings and rendering
			AppContext.mediaImporter.changeListener.stopAndWait();

			// On later resumes the same stop-then-toggle runs at once, using the b5_11 and b5_14
			// images instead.
			View toggleButton = findViewById(R.id.play_button);
			if( toggleButton != null )
			{
				int playState  = AppContext.mediaImporter.changeListener.toggleState();
				if (1 != playState)
				{
					toggleButton.setBackground(ContextCompat.getDrawable(PreviewProductFullActivity.this, R.drawable.b5_11));
				}
				else
				{
					toggleButton.setBackground(ContextCompat.getDrawable(PreviewProductFullActivity.this, R.drawable.b5_14));
				}
			}
		}
		
	}
	/**
	 * Converts milliseconds to zero-padded HH:MM:SS and drops leftover milliseconds. For example,
	 * 3725999 becomes 3725 s, which is 01:02:05. Hours are not wrapped, so 100 hours shows as 100.
	 */
	public final String formatTime(long mSec){
		mSec = mSec / 1000;
		long h = mSec / 3600;
		long m = (mSec % 3600) / 60;
		long s = mSec % 60;
		
		String text_h = h < 10 ? "0" + h : String.valueOf(h);
		String text_m = m < 10 ? "0" + m : String.valueOf(m);
		String text_s = s < 10 ? "0" + s : String.valueOf(s);
		
		return text_h +":" + text_m+":" + text_s;
	}


	/**
	 * Stops rendering, then sets exiting and clears the global handler before launching
	 * PreviewProductActivity, so messages that arrive afterwards change nothing here.
	 */
	public void stopPlaybackAndExit()
	{
		if (AppContext.mediaImporter != null)
		{
			AppContext.mediaImporter.changeListener.stopAndWait();
		}
		exiting = true;
		AppContext.handler = null;

		Intent intentPar = new Intent(this, PreviewProductActivity.class);
		startActivity(intentPar);
	}
	//---------------------------------------------------------------------------------
	@Override
	public void 
	onBackPressed()
	{
		stopPlaybackAndExit();

		finish();
	}
	//---------------------------------------------------------------------------------

	public void 
	OnClickedLeftButton(
		View view
		)
	{
		stopPlaybackAndExit();

		finish();
	}
	
	//---------------------------------------------------------------------------------
	
	public void 
	OnClickedPlayButton(
		View view
		)
	{
	
		// The returned state picks the image: b8_4 when it is 1, otherwise b8_3. These are the
		// same images that messages 3 and 4 set.
		int state = AppContext.mediaImporter.changeListener.toggleState();
		if (1 != state)
		{
			view.setBackground(ContextCompat.getDrawable(PreviewProductFullActivity.this, R.drawable.b8_3));	
		}
		else
		{
			view.setBackground(ContextCompat.getDrawable(PreviewProductFullActivity.this, R.drawable.b8_4));
		}
	}
	

	//---------------------------------------------------------------------------------

	
	public void 
	onClickedTopArea(
		View view
		)
	{
		// Tapping the top area hides it, and onClickedBotArea shows it again.
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
		}
	}
	public void
	onClickedBotArea(
			View view
	)
	{
		View topAreaView = findViewById(R.id.topArea);

		// The null check allows layouts that have no topArea view.
		if (topAreaView!= null && topAreaView.getVisibility()==View.GONE)
			topAreaView.setVisibility(View.VISIBLE);


	}

}

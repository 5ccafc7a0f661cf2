/*
 * Plays a single video, given as the "VideoUri" string extra, in a VideoView with a media
 * controller. If there are no extras, or no such string, it returns before the action bar and
 * player are set up and the screen stays blank. The action bar shows a title with its right button
 * hidden. The left button and back both close the activity without setting a result. The
 * completion, prepared and info listeners are attached but change nothing.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nortedex.chenyang.videopad.R;

public class PreviewVideoFullActivity extends AppCompatActivity {
      

	public String videoUri;
	
	@Override
	public void 
	onCreate(
		Bundle inState
		)
	{	
		super.onCreate(inState);

		// Set up the content view
		setContentView(R.layout.activity_preview_video_full);
		

		videoUri = null;
		// getExtras is read once for the null check and again for the string. Either missing piece
		// ends setup here.
		if( this.getIntent().getExtras() != null )
		{
			videoUri = this.getIntent().getExtras().getString("VideoUri"); 
			if( videoUri == null )
			{
				return;
			}
	
		}
		else
		{
			return;
		}
	
		//
		// Set up the action bar and its custom view
		//
		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.activity_action_bar_custom_view);

			// Mid title
	        TextView midTitle = (TextView)actionBar.getCustomView().findViewById(R.id.mid_title);
	        midTitle.setText(getString(R.string.preview_video_full_nav));
	        
	        // Remove the right button of action bar
	        View rightButton = actionBar.getCustomView().findViewById(R.id.right_button);
	        // This screen has no right-hand action, so that button is hidden.
	        rightButton.setVisibility(View.GONE);

		}
		
		try
		{
			final VideoView video_area = (VideoView) findViewById(R.id.video_area);
            
			Uri uri = Uri.parse(videoUri);
			video_area.setVideoURI(uri);
			// Playback is requested before the controller is attached. VideoView starts once the
			// media has been prepared.
			video_area.start();

			MediaController mediaController = new MediaController(this);
			mediaController.setVisibility(View.VISIBLE);
			// The controller drives the VideoView through the media player control interface that
			// VideoView implements.
			mediaController.setMediaPlayer(video_area);
			video_area.setMediaController(mediaController);
			
			
			video_area.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	            }
	    });

	            //prepared listener
	            video_area.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	                    
	                @Override
	                public void onPrepared(MediaPlayer vmp) {
	                }
	            });
	            //info listener
	            video_area.setOnInfoListener(new MediaPlayer.OnInfoListener() {
	                        
	                        @Override
	                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
	                                // Returning false leaves info events to the default handling.
	                                return false;
	                        }
	                });
			
			
		} catch (Exception e) {
			// Errors are only printed, and the activity stays open with whatever was set up.
			e.printStackTrace();
		}
	}

    //---------------------------------------------------------------------------------

	public void 
	OnClickedLeftButton(
		View view
		)
	{
		finish();
	}


	@Override
	public void 
	onBackPressed()
	{
		finish();
	}


}

/*
 * Previews one video segment of the timeline, chosen by the segmentId extra, in a VideoView with
 * media controls, and shows whether its linked audio clip is muted. Apart from the mute state it
 * changes nothing itself. Leaving returns segmentId with operation "PreView", and a confirmed
 * delete returns operation "Del", so the caller acts on the result.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nortedex.chenyang.videopad.R;

import app.common.AppContext;

import app.log.ErrorReporter;

import app.timeline.AudioClip;
import app.timeline.VideoSegment;

public class PreviewVideoActivity extends AppCompatActivity {

	public VideoSegment segment;
	public int segmentId;
	/**
	 * Clip in the sound track whose id is the segment's avId. When no such clip exists it is null,
	 * and the mute toggle then does nothing.
	 */
	public AudioClip audioSegment;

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
		setContentView(R.layout.activity_preview_video);

		//
		// Set up the action bar and its custom view
		//
		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.activity_preview_video_action_bar_custom_view);
		}

		segmentId   = getIntent().getIntExtra("segmentId", 0);
		// The cast assumes the id names a VideoSegment. A missing extra defaults to 0.
		segment   = (VideoSegment) AppContext.mediaImporter.timeline.videoTrack.findSegmentById(segmentId);
		if( segment == null )
		{
			// Without a segment there is no playback, and audioSegment stays null.
			return;

		}
		try
		{
			final VideoView video_area = (VideoView) findViewById(R.id.video_area);
            
			MediaController controller = new MediaController(this);
			video_area.setMediaController(controller);
			// For video segments, the imageUri field holds the location of the video.
			Uri uri = Uri.parse(segment.imageUri);
			video_area.setVideoURI(uri);
			video_area.start();

		} 
		catch( Exception ex )
		{
			// A failure during playback setup is logged and the screen still opens, so the mute
			// checkbox below is still set up.
			ErrorReporter.report(ex, AppContext.logDatabase);
		}
		
		
		audioSegment = (AudioClip) AppContext.mediaImporter.timeline.clipSoundTrack.findSegmentById(segment.avId);
		if (audioSegment != null) {
			if (actionBar != null && actionBar.getCustomView() != null) {
				CheckBox checkBox = (CheckBox) actionBar.getCustomView().findViewById(R.id.remove_audio_button);
				if (checkBox != null){
					// The box is checked when muteState is above 0.
					checkBox.setChecked(audioSegment.muteState > 0);
				}
			}
		}

	}
	
	public void setPreviewResult(){

		Intent intent=new Intent();
		intent.putExtra("segmentId", segmentId);
		intent.putExtra("operation", "PreView");
		setResult(Activity.RESULT_OK, intent);

	}
	

	public void 
	OnClickedLeftButton(
		View view
		)
	{
		setPreviewResult();
		finish();
	}
	

	// Mutes or unmutes the audio of the video
	public void
    OnClickedRemoveAudioButton(
			View view
	)
	{
		CheckBox checkBox = (CheckBox) view;

		if (audioSegment == null) {
			return;
		}
		if (checkBox.isChecked()) {
			// Checked maps to mute state 1 and unchecked maps to 0, which matches how the box is
			// initialised.
			audioSegment.updateMuteState(1);
		} else {
			audioSegment.updateMuteState(0);
		}
	}



    //---------------------------------------------------------------------------------

	public void 
	OnClickedRightButton(
		View view
		)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_to_delete_text));
		builder.setPositiveButton(getString(R.string.yes_btn),
        new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(
					DialogInterface dialogInterface,
					int i
				) 
			{   
				dialogInterface.dismiss();
				
				Intent intent=new Intent();
				intent.putExtra("segmentId", segmentId);
				intent.putExtra("operation", "Del");
				setResult(Activity.RESULT_OK, intent);
				finish();
				
			}
        });

		builder.setNegativeButton(getString(R.string.no_btn), null);
		builder.show();
	}

	@Override
	public void 
	onBackPressed()
	{
		setPreviewResult();
		finish();
	}

}

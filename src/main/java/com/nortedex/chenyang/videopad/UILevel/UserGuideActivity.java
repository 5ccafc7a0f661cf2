/*
 * Shows a guide text page, a video page or the privacy policy, chosen by the WinType extra read in
 * onCreate. The two buttons and the back key change meaning with that mode. In the policy mode
 * they record acceptance in AppContext and the First.ini preferences and return RESULT_OK. In the
 * guide mode they switch between the text and video panels. handleBack holds the back logic shared
 * by the back key and the left button.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.nortedex.chenyang.videopad.R;

import androidx.appcompat.app.AppCompatActivity;

import app.common.AppContext;

import java.io.File;

public class UserGuideActivity extends AppCompatActivity
{
	public ViewGroup textPanel;
	public ViewGroup videoPanel;
	public TextView titleView;
	public TextView contentView;
	public Button watchVideoButton;
	public Button gotItButton;
	public VideoView videoView;
	public String videoPath;

	/**
	 * 1 is guide text with a video button, 2 is video only, and 3 is the policy with agree and
	 * disagree. Any other value, including the default 0, shows the policy with a single OK
	 * button.
	 */
	public int winType;

	public void onClickedOKBtn(View view)
	{
		// Agreeing to the policy is stored as NeedShowPrivatePolicy=no. In the other modes no
		// result is set, so the caller gets RESULT_CANCELED.
		if(3 == winType)
		{
			AppContext.policyAccepted = true;

			SharedPreferences sharedPreferences = getSharedPreferences(
					"First.ini", Context.MODE_PRIVATE);

			sharedPreferences.edit().putString("NeedShowPrivatePolicy", "no").apply();

			setResult(RESULT_OK, new Intent());
		}

		finish();
	}

	public void onClickedWatchVideoBtn(View v)
	{
		// In mode 1 this button swaps the text panel for the video; in mode 3 it is the disagree
		// button.
		if(1 == winType)
		{
			textPanel.setVisibility(View.GONE);
			videoPanel.setVisibility(View.VISIBLE);

			if(videoView != null) videoView.start();
		}
		else if(3 == winType)
		{
			// Disagree also returns RESULT_OK, so the result code alone does not tell the choices
			// apart. The choice lives in AppContext.policyAccepted and in the stored
			// NeedShowPrivatePolicy value.
			AppContext.policyAccepted = false;

			SharedPreferences sharedPreferences = getSharedPreferences(
					"First.ini", Context.MODE_PRIVATE);

			sharedPreferences.edit().putString("NeedShowPrivatePolicy", "yes").apply();

			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	/**
	 * Returns whether the screen should close. In mode 1 a back from the video panel stops
	 * playback, shows the text again and returns false; a back from the text panel returns true.
	 */
	public boolean handleBack()
	{
		// Only mode 0 itself counts leaving as acceptance; other unlisted modes change nothing.
		if(0 == winType) AppContext.policyAccepted = true;

		else if(1 == winType)
		{
			if((videoView != null) && videoView.isPlaying()) videoView.stopPlayback();

			if(View.VISIBLE == textPanel.getVisibility()) return true;

			textPanel.setVisibility(View.VISIBLE);
			videoPanel.setVisibility(View.GONE);

			return false;
		}
		else if(2 == winType)
		{
			if((videoView != null) && videoView.isPlaying()) videoView.stopPlayback();
		}
		else if(3 == winType)
		{
			// Backing out of mode 3 counts as not accepting, but unlike disagree it leaves the
			// preference and the result unchanged.
			AppContext.policyAccepted = false;
		}

		return true;
	}

	public void OnClickedLeftButton(View view)
	{
		if(handleBack()) finish();
	}

	@Override
	public void onBackPressed()
	{
		if(handleBack()) finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_user_guide);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			final int ACTION_BAR_OPTIONS = ActionBar.DISPLAY_USE_LOGO;
			actionBar.setDisplayOptions(ACTION_BAR_OPTIONS);
			actionBar.setElevation(0);
			actionBar.hide();
		}

		contentView = findViewById(R.id.word_content);
		if(contentView != null) contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
		textPanel = findViewById(R.id.word_level);
		videoPanel = findViewById(R.id.play_level);
		watchVideoButton = findViewById(R.id.user_guide_watch_video);
		gotItButton = findViewById(R.id.user_guide_activity_Got_it_btn);
		titleView = findViewById(R.id.word_title);

		// A bold style derived from the asset font is used for both the title and the content.
		Typeface typeFace = Typeface.createFromAsset(AppContext.context.getAssets(), "font/9yw.ttf");
		if(typeFace != null)
		{
			typeFace = Typeface.create(typeFace, Typeface.BOLD);//可以设置字体样式
			titleView.setTypeface(typeFace);
			contentView.setTypeface(typeFace);
		}

		Intent intent = getIntent();
		// A missing extra gives 0, which falls to the final else branch.
		winType = intent.getIntExtra("WinType", 0);

		if((1 == winType) || (2 == winType) || (3 == winType))
		{
			if(1 == winType)
			{
				textPanel.setVisibility(View.VISIBLE);
				titleView.setText(getString(R.string.user_guide_title_text));
				contentView.setText(getString(R.string.user_guide_text));

				watchVideoButton.setVisibility(View.VISIBLE);
				watchVideoButton.setText(R.string.user_guide_video_btn);
				gotItButton.setVisibility(View.VISIBLE);
				gotItButton.setText(getString(R.string.got_it_btn));
				(findViewById(R.id.user_guide_activity_space_view3)).setVisibility(View.VISIBLE);
				(findViewById(R.id.user_guide_activity_space_view1)).setVisibility(View.VISIBLE);
				(findViewById(R.id.user_guide_activity_space_view2)).setVisibility(View.VISIBLE);
				videoPanel.setVisibility(View.GONE);
			}
			else if(2 == winType)
			{
				textPanel.setVisibility(View.GONE);
				videoPanel.setVisibility(View.VISIBLE);

				watchVideoButton.setVisibility(View.INVISIBLE);
				watchVideoButton.setText(R.string.user_guide_video_btn);
				gotItButton.setVisibility(View.INVISIBLE);
				gotItButton.setText(getString(R.string.got_it_btn));
			}
			else if(3 == winType)
			{
				textPanel.setVisibility(View.VISIBLE);
				titleView.setText(getString(R.string.private_policy));
				contentView.setText(getString(R.string.private_policy_content));

				videoPanel.setVisibility(View.GONE);
				watchVideoButton.setVisibility(View.VISIBLE);
				watchVideoButton.setText(R.string.disagree_btn);
				gotItButton.setVisibility(View.VISIBLE);
				gotItButton.setText(getString(R.string.agree_btn));
			}
		}
		else
		{
			// Modes outside 1 to 3 show the policy text with only the OK button, and the spacer
			// views are hidden.
			textPanel.setVisibility(View.VISIBLE);
			titleView.setText(getString(R.string.private_policy));
			contentView.setText(getString(R.string.private_policy_content));

			videoPanel.setVisibility(View.GONE);
			watchVideoButton.setVisibility(View.GONE);
			gotItButton.setVisibility(View.VISIBLE);
			gotItButton.setText(R.string.got_it_btn);
			(findViewById(R.id.user_guide_activity_space_view3)).setVisibility(View.GONE);
			(findViewById(R.id.user_guide_activity_space_view1)).setVisibility(View.GONE);
			(findViewById(R.id.user_guide_activity_space_view2)).setVisibility(View.GONE);
		}

		// The video is read from ue.mp4 in the cache directory. Mode 1 starts it from the watch
		// button, and mode 2 starts it at once. A setup error is logged to AppContext.logDatabase
		// and does not stop the screen.
		if((1 == winType) || (2 == winType))
		{
			try
			{
				String templateFile = getCacheDir() + "/ue.mp4";
				File file = new File(templateFile);
				videoPath = Uri.fromFile(file).toString();

				videoView = findViewById(R.id.video_area);
				Uri uri = Uri.parse(videoPath);

				videoView.setVideoURI(uri);
				MediaController mc = new MediaController(this);
				mc.setVisibility(View.VISIBLE);
				mc.setMediaPlayer(videoView);
				videoView.setMediaController(mc);
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
					}
				});
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
					}});


				videoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
				{
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra)
					{
						return false;
					}});

				if(2 == winType) videoView.start();
			}
			catch(Exception e)
			{
				AppContext.logDatabase.logError("video read error", e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}

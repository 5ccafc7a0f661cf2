/*
 * Implements the ads initialization listener with no behavior: the constructor ignores the
 * activity-result callback it receives, and the completion handler does nothing.
 */
package com.nortedex.chenyang.videopad.UILevel;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class HomeResultListener implements OnInitializationCompleteListener
{
	public HomeResultListener(ActivityResultCallback<ActivityResult> callback)
	{
	}

	@Override
	public void onInitializationComplete(InitializationStatus status)
	{
	}
}

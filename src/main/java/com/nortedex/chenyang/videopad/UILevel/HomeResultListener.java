package com.nortedex.chenyang.videopad.UILevel;

public class HomeResultListener implements f2.c_2
{
	public HomeResultListener(HomeActivity.HomeCallback callback)
	{
	}

	@Override
	public void a(f2.b_2 resultEvent)
	{
	}
}

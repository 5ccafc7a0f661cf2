/*
 * Single-line text view with 2 px side padding. On its first layout it turns on uniform text
 * auto-sizing, capped just above its layout text size, and centres its text.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class VideoPadTextView extends TextView
{
	public boolean autoSized = false;

	public VideoPadTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setPadding(2, 0, 2, 0);

		setLines(1);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		if(!autoSized)
		{
			float density = getResources().getDisplayMetrics().density;
			// Same range as the button: 42 px at density 3 allows sizes 1 to 15.
			setAutoSizeTextTypeUniformWithConfiguration(1, 1 + (int)(getTextSize() / density), 1, 2);
			setGravity(Gravity.CENTER);

			autoSized = true;
		}
	}
}

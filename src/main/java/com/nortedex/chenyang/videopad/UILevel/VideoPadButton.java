/*
 * Single-line button whose text is auto-sized once, on its first layout, with the text size it had
 * in layout as the upper limit.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

@SuppressLint("AppCompatCustomView")
public class VideoPadButton extends Button
{
	public String label;
	public boolean autoSized;

	public VideoPadButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		label = getClass().getName();
		label = label.substring(label.lastIndexOf('.') + 1);
		label = "cyVP " + label;

		autoSized = false;

		setLines(1);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		if(!autoSized)
		{
			float density = getResources().getDisplayMetrics().density;
			// The pixel size divided by density sets the cap: e.g. 42 px at density 3 gives 14, so
			// text may shrink from 15 down to 1 in steps of 1. Unit 2 is
			// TypedValue.COMPLEX_UNIT_SP.
			setAutoSizeTextTypeUniformWithConfiguration(1, 1 + (int)(getTextSize() / density), 1, 2);

			autoSized = true;
		}
	}
}

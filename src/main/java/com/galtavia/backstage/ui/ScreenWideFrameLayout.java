/*
 * Forces its measured width to the display's pixel width and ignores the parent's width
 * constraint.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout measured as wide as the screen, e.g. one page of a horizontal gallery.
 */
public class ScreenWideFrameLayout extends FrameLayout {

	public ScreenWideFrameLayout(Context context) {
		super(context);
	}

	public ScreenWideFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// EXACTLY ignores the parent's width spec, while the height spec is passed through
		// unchanged.
		super.onMeasure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	}
}

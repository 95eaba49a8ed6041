/*
 * Feeds every touch to a GestureDetector before the normal dispatch to the children, so a double
 * tap anywhere is reported while the children keep working.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports a double tap anywhere on it to its LoginTapListener. Its children
 * still get every touch, so their clicks work as before.
 */
public class DoubleTapLinearLayout extends LinearLayout {

	public interface LoginTapListener {
		void onDoubleTap();
	}

	private LoginTapListener tapListener;
	private final GestureDetector gestureDetector;

	public DoubleTapLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only onDoubleTap is overridden; single taps and other gestures are left to the children.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (tapListener != null)
					tapListener.onDoubleTap();
				// Returns true even when no listener is set.
				return true;
			}
		});
	}

	public void setTapListener(LoginTapListener tapListener) {
		this.tapListener = tapListener;
	}

	/**
	 * Always takes the gesture, so that the detector sees each touch's up event as well.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees the event first, then the children get it unchanged.
		gestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		// Returns true whatever the children answered, so the parent keeps sending this view the
		// rest of the gesture.
		return true;
	}
}

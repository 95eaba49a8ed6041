/*
 * Footer row for a list that shows one of three child views (done, loading, stay-here) according
 * to a status, and stretches itself to fill the space left below the list's last item. setStatus
 * hides the child for the old status before showing the one for the new. onMeasure records the
 * footer's natural height, and growToListViewHeight falls back to that height when onLayout runs
 * inside a ListView.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.app.Backstage;

public class LoadFooter extends CroppedBackgroundLinearLayout {
	public LoadFooter(Context context) {super(context);}
	public LoadFooter(Context context, AttributeSet attrs) {super(context, attrs);}
	
	public enum Status {DONE, LOADING, STAYHERE}
	protected Status status = Status.DONE;
	
	/**
	 * Order matters: changeVisibility picks its child from the status field, so it must run once
	 * before the field changes and once after.
	 */
	public void setStatus(Status newStatus) {
		changeVisibility(INVISIBLE);
		status = newStatus;
		changeVisibility(VISIBLE);
	}
	
	public Status getStatus() {
		return status;
	}

	protected void changeVisibility(int visibility) {
		switch (this.status) {
			case DONE: {
				findViewById(R.id.vw_loadfooter_done).setVisibility(visibility); 
				break;
			}
			case LOADING: {
				findViewById(R.id.vw_loadfooter_loading).setVisibility(visibility); 
				break;
			}
			case STAYHERE: {
				findViewById(R.id.vw_loadfooter_stayhere).setVisibility(visibility); 
				break;
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setStatus(Status.DONE);
	}
	
	protected int defaultMeasuredHeight;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		defaultMeasuredHeight = getMeasuredHeight();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		View vwParent = (View)getParent();
		if (ListView.class.isInstance(vwParent)) {
			growToListViewHeight((ListView)vwParent);
		}
	}

	public void growToListViewHeight(ListView lv) {
		// Example: a 1920-pixel screen and an 80-pixel footer give itemsLimit 24; with 24 or more
		// items, or a gap below the list shorter than 80, the footer keeps its 80-pixel height.
		int itemsLimit = Backstage.displayMetrics.heightPixels / defaultMeasuredHeight;
		int h = lv.getBottom() - getTop();
		
		if ((h < defaultMeasuredHeight) || (lv.getCount() >= itemsLimit)) {h = defaultMeasuredHeight;}
		// The inequality check stops the nested layout call from resizing again, because on the
		// repeat pass the measured height already equals h.
		if (getMeasuredHeight() != h) {
			setMeasuredDimension(getMeasuredWidth(), h);
			layout(getLeft(), getTop(), getRight(), lv.getBottom());
		}
	}
}

/*
 * A ListView that reports when the user stops scrolling at the bottom so the caller can load the
 * next page. An internal scroll listener tracks whether the last item is visible and calls the
 * OnLoadMoreContentListener when scrolling becomes idle there. Any scroll listener set from
 * outside is kept as a secondary one and still receives every event.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galtavia.backstage.R;

/**
 * 	Paging list view 
 */
public class PagingListView extends ListView {
	private LoadFooter vwFooter;
	private boolean scrolledToEnd;
	private OnScrollListener scrollListener;
	private OnScrollListener secondaryScrollListener;
	private OnLoadMoreContentListener listener;
	
	public PagingListView(Context context) {
		super(context);
		initScrollListener();
	}
	
	public PagingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollListener();
	}
	
	public PagingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollListener();
	}

	private void initScrollListener() {
		scrollListener = new ScrollToEndListener();
		// Goes to the superclass directly, because the overridden setOnScrollListener would only
		// store this listener as the secondary one.
		super.setOnScrollListener(scrollListener);
	}
	
	public void setAdapter(ListAdapter adapter, boolean showFooter) {
		if (showFooter) {
			// The wide footer is added before the adapter is set, and it stays accessible through
			// getFooterView. Without showFooter, getFooterView returns whatever footer was set
			// earlier, or null.
			vwFooter = (LoadFooter) View.inflate(getContext(), R.layout.listview_footer_wide, null);
			addFooterView(vwFooter);
		}
		super.setAdapter(adapter);
	}
	
	public LoadFooter getFooterView() {
		return vwFooter;
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener scrollListener) {
		// Callers cannot replace the internal listener. Their listener is instead called after it
		// for each event.
		secondaryScrollListener = scrollListener;
	}
	
	public void setLoadMoreContentListener(OnLoadMoreContentListener listener) {
		this.listener = listener;
	}
	
	public interface OnLoadMoreContentListener {
		public void onLoadMoreContent();
	}
	
	private class ScrollToEndListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A load request needs both the end reached in the last onScroll and a scroll that has
			// come to rest, so fling momentum alone does not trigger it.
			if (((listener != null) && (scrolledToEnd) && (scrollState == SCROLL_STATE_IDLE))) {
				listener.onLoadMoreContent();
			}
			if (secondaryScrollListener != null)
				secondaryScrollListener.onScrollStateChanged(view, scrollState);	
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
			// For example, first 5 plus 5 visible equals a total of 10, so the end is reached. An
			// empty list never counts as the end.
			if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount > 0))
				scrolledToEnd = true;
			else
				scrolledToEnd = false;
			if (secondaryScrollListener != null)
				secondaryScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}		
	}
}

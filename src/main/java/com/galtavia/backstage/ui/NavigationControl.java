/*
 * A header bar that steps through an ordered list of titled pages with left and right buttons and
 * shows the current page's title. Pages are added first, and the bar holds no page until gotoPage
 * or a button press selects one. Each selection updates the title and button states, then reports
 * the new index to an optional ChangeListener. Navigation wraps from either end while the bar is
 * circular.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;

import java.util.ArrayList;

public class NavigationControl extends LinearLayout {

	private TextView pageTitle;
	private ArrayList<PageDefinition> pages;
	/**
	 * Index into pages of the shown page, or -1 while none is selected.
	 */
	private int currentPage;
	private boolean isCircular;
	private ChangeListener listener;
	
	public NavigationControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public NavigationControl(Context context) {
		super(context);
		setup();
	}
	
	/**
	 * Shared by both constructors so either inflation path starts with an empty, circular bar and
	 * no selection.
	 */
	protected void setup() {
		pages = new ArrayList<PageDefinition>();
		currentPage = -1;
		isCircular = true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only once inflation finishes, so the title and button lookups
		// happen here.
		pageTitle = (TextView) findViewById(R.id.txtvw_navheader);
		findViewById(R.id.btn_navleft).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateLeft();
			}
		});
		findViewById(R.id.btn_navright).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateRight();
			}
		});
		updateButtonStates();
	}
	
	/**
	 * From -1 or 0 in circular mode this jumps to the last page. With no pages that is
	 * gotoPage(-1), which the range check ignores.
	 */
	protected void navigateLeft() {
		if (currentPage > 0)
			gotoPage(currentPage - 1);
		else if (isCircular)
			gotoPage(pages.size() - 1);
	}
	
	/**
	 * From -1 this selects page 0. At the last page it wraps to 0 only in circular mode.
	 */
	protected void navigateRight() {
		if (currentPage + 1 < pages.size())
			gotoPage(currentPage + 1);
		else if (isCircular)
			gotoPage(0);
	}
	
	public void addPage(PageDefinition def) {
		pages.add(def);
	}
	
	/**
	 * Indices outside 0 to size-1 are silently ignored, so neither the title nor the listener
	 * changes.
	 */
	public void gotoPage(int page) {
		if ((page >= 0) && (page < pages.size())) {
			pageTitle.setText(pages.get(page).title);
			currentPage = page;
			updateButtonStates();
			if (listener != null)
				listener.onChange(currentPage);
		}
	}
	
	/**
	 * In circular mode both buttons stay as they are, because wrapping means there is always a
	 * next page. Otherwise the buttons are disabled at the ends, e.g. left at page 0 and right at
	 * page size-1.
	 */
	protected void updateButtonStates() {
		if (!isCircular) {
			findViewById(R.id.btn_navleft).setEnabled((currentPage > 0));
			findViewById(R.id.btn_navright).setEnabled((currentPage + 1 < pages.size()));
		}
	}
	
	public void setListener(ChangeListener listener) {
		this.listener = listener;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	public int getPageTag(int page) {
		return pages.get(page).tag;
	}
	
	public PageDefinition getPageDefinition(int page) {
		return pages.get(page);
	}
	
	public static class PageDefinition {
		protected final int tag;
		protected final String title;

		public PageDefinition(String title, int tag) {
			this.title = title;
			this.tag = tag;
		}
	}
	
	public interface ChangeListener {
		public void onChange(int newPage);
	}
}

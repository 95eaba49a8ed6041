package com.galtavia.backstage.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtavia.backstage.data.Item;
import com.galtavia.backstage.util.PageableArrayList;

/**
 * This adapter relies on a PageableArrayList as it's data source, it can show
 * an additional paging item at the end of the list while there are more pages
 * to load. This is an abstract base class, you have to implement
 * the getView() method that uses data from {@link #getItem(int)}
 */
public abstract class PageableArrayListAdapter<T> extends BaseAdapter {

    private final PageableArrayList<T> attachedList;
    private boolean pagingItemEnabled;

    /**
     * The constructor for the base PageableArrayListAdapter that requires a
     * data source.
     * 
     * @param attachTo The data source for the adapter
     */
    public PageableArrayListAdapter(final PageableArrayList<T> attachTo) {

        attachedList = attachTo;
    }

    @Override
    public int getCount() {

        // The extra row is counted only while paging is enabled and the list reports more pages.
        // For example, 20 loaded items with more pages to come gives 21 rows.
        return pagingItemEnabled && attachedList.hasMorePages() ? attachedList.size() + 1 : attachedList.size();
    }

    @Override
    public Object getItem(final int position) {

        // The paging row has no data behind it, so a position at or past the list size returns
        // null instead of indexing the list.
        return pagingItemEnabled && position >= attachedList.size() ? null : attachedList.get(position);
    }

    @Override
    public long getItemId(final int position) {

        // Only Item entries carry an id. The paging row and any other element type report 0.
        return (!pagingItemEnabled || position < attachedList.size()) && getItem(position) instanceof Item ? ((Item) getItem(position)).getId() : 0;
    }

    /**
     * Enables displaying an additional paging item at the end of the list.
     */
    public void enablePagingItem() {

        pagingItemEnabled = true;
    }

    /**
     * Checks whether the index is the one with the paging view.
     * 
     * @param index The adapter view index
     * @return True if this index is the paging item.
     */
    public boolean isPagingItem(final int index) {

        // The paging row sits directly after the last data item, so with 20 items it is index 20.
        return pagingItemEnabled && index == attachedList.size();
    }

    /**
     * Overwrite this method and return your own paging item view. The base
     * class returns an empty view.
     * 
     * @param parent The parent viewgroup
     * @return {@link View} the view to be displayed at the bottom of the list.
     */
    protected View getPagingItemView(final ViewGroup parent) {

        return new View(parent.getContext());
    }
}

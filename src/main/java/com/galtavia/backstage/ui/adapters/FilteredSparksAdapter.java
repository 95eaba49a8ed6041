/*
 * Presents one of several spark lists, chosen from a map by the current ContentFilter, and can add
 * a trailing paging item when the chosen list has more pages. setContentFilter switches which list
 * the counts, items and ids come from. A filter missing from the map gives an empty adapter. With
 * paging enabled, positions past the list's end count as the paging item: getItem returns null,
 * getItemId returns PAGING_ITEM and getView returns a blank View.
 */
package com.galtavia.backstage.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.SparksRequest;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.ui.SparkListItem;
import com.galtavia.backstage.util.PageableArrayList;

import java.util.HashMap;

public class FilteredSparksAdapter extends BaseAdapter {

	/**
	 * Id reported for the paging position.
	 */
	public static final long PAGING_ITEM = 0L;
	private HashMap<SparksRequest.ContentFilter,PageableArrayList<Spark>> filteredSparksLists;
	private SparksRequest.ContentFilter contentFilter;
	private boolean pagingItemEnabled;

	public FilteredSparksAdapter(HashMap<SparksRequest.ContentFilter,PageableArrayList<Spark>> filteredSparksLists, SparksRequest.ContentFilter contentFilter) {
		super();
		this.filteredSparksLists = filteredSparksLists;
		this.contentFilter = contentFilter;
	}
	
	public void enablePagingItem(){
		pagingItemEnabled = true;
	}
	
	public boolean isPagingItem(int position){
		// With 20 loaded sparks the paging item sits at position 20, one past the last spark.
		return pagingItemEnabled && position == filteredSparksLists.get(contentFilter).size();
	}

	public void setContentFilter(SparksRequest.ContentFilter contentFilter) {
		this.contentFilter = contentFilter;
	}
	
	public SparksRequest.ContentFilter getContentFilter() {
		return contentFilter;
	}
	
	
	
	@Override
	public int getCount() {
		// Example: 20 sparks, paging enabled and hasMorePages true give 21; once no pages remain,
		// the extra row is dropped and the count is 20.
		return !filteredSparksLists.containsKey(contentFilter) ? 0 :
				pagingItemEnabled && filteredSparksLists.get(contentFilter).hasMorePages() ? 
						filteredSparksLists.get(contentFilter).size()+1 : 
							filteredSparksLists.get(contentFilter).size();
	}

	@Override
	public Object getItem(int index) {
		if(pagingItemEnabled && index >= filteredSparksLists.get(contentFilter).size()){
			return null;
		}
		return filteredSparksLists.get(contentFilter).get(index);
	}

	@Override
	public long getItemId(int index) {
		if(pagingItemEnabled && index >= filteredSparksLists.get(contentFilter).size()){
			return PAGING_ITEM;
		}
		return filteredSparksLists.get(contentFilter).get(index).getMediaId();
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		if(pagingItemEnabled && index >= filteredSparksLists.get(contentFilter).size()){
			return new View(parent.getContext());
		}
		return null;
	}
	
	
	
	/**
	 * Binds a real spark into a newstab_listitem row and tags the SparkListItem with the spark it
	 * shows.
	 */
	protected View getViewForList(int index, View convertView, ViewGroup parent) {
		if(convertView == null)
			convertView = View.inflate(parent.getContext(), R.layout.newstab_listitem, null);
		SparkListItem vw = (SparkListItem) convertView;
		
		vw.setTag(getItem(index));
		vw.setSpark((Spark)getItem(index));
		
		return convertView;
	}

}

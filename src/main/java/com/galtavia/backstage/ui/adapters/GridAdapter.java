/*
 * Wraps another BaseAdapter and lays its items out four to a row, each row a GridRow whose cells
 * hold views made by the wrapped adapter. getCount turns the wrapped count into a number of rows.
 * getView fills a row's cells from the matching slice of wrapped positions and clears the cells
 * past the end.
 */
package com.galtavia.backstage.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtavia.backstage.R;
import com.galtavia.backstage.ui.GridRow;

import java.util.HashMap;

public class GridAdapter extends BaseAdapter {
	private final HashMap<Integer, GridRow> gridRows;
	private final BaseAdapter wrappedAdapter;
	private static final int columns = 4;

	public GridAdapter(BaseAdapter adapter) {
		super();
		this.wrappedAdapter = adapter;
		gridRows = new HashMap<Integer, GridRow>();
	}

	@Override
	public int getCount() {
		// Rounds up so a partial last row still appears: 10 items give ceil(2.5) = 3 rows.
		return (int)Math.ceil(wrappedAdapter.getCount()/(double)columns);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridRow vwRow;
		vwRow = convertView == null ? (GridRow) View.inflate(parent.getContext(), R.layout.bandtab_showview_attendeegridrow, null) : (GridRow) convertView;

		// Row 2 covers wrapped positions 8 to 11; with 10 items, cells 0 and 1 get views for 8 and
		// 9, and cells 2 and 3 are set to null.
		for (int i = position * columns;
				i < position * columns + columns;
				i++) {
			View vw = null;
			if (i < wrappedAdapter.getCount()) {
				// No convertView is passed, so the wrapped adapter gets no old view to reuse for
				// the cell.
				vw = wrappedAdapter.getView(i, null, vwRow);
				vwRow.setViewForCell(i - (position* columns), vw);
			} else {
				vwRow.setViewForCell(i - (position* columns), null);
			}
		}

		return vwRow;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	public View getView2(int position, View convertView, ViewGroup parent) {
		GridRow vwRow;
		if (!gridRows.containsKey(getCount() / GridAdapter.columns)) {
			vwRow = (GridRow)View.inflate(parent.getContext(), R.layout.bandtab_showview_attendeegridrow, null);
			gridRows.put(getCount() / GridAdapter.columns, vwRow);
		} else {
			vwRow = gridRows.get(getCount() / GridAdapter.columns);
		}
		

		View vw = wrappedAdapter.getView(position, null, parent);
		vwRow.setViewForCell(getCount() % GridAdapter.columns, vw);
		return vwRow;
	}
}

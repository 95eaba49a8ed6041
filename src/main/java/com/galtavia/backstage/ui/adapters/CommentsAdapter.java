package com.galtavia.backstage.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtavia.backstage.data.ItemWithComments;

/**
 * Универсальный адаптер для комментариев.
 * Для списка комментариев каждого типа на его основе
 * создаётся класс, задачей которого является создание соответствующего
 * типа вьюхи комментария.
 */
public abstract class CommentsAdapter extends BaseAdapter {
	
	/**
	 * Null until setItem is called; getCount then reports 0, so getItem and getItemId are not
	 * reached.
	 */
	private ItemWithComments item;
	
	
	public void setItem(ItemWithComments item){
		this.item = item;
	}
	
	@Override
	public int getCount() {
		// Counts only the comments loaded so far, not the item's total.
		return item == null ? 0 : item.getCommentsLoaded();
	}

	@Override
	public Object getItem(int position) {
		return item.getComment(position);
	}

	@Override
	public long getItemId(int position) {
		return item.getComment(position).getId();
	}

	
	/**
	 * Every comment row is enabled and clickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
}

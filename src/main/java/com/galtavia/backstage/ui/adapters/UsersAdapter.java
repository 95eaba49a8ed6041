/*
 * BaseAdapter over a PageableArrayList of UserItem, with one view per user.
 */
package com.galtavia.backstage.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtavia.backstage.R;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.UsernameAvatarBlock1;
import com.galtavia.backstage.util.PageableArrayList;

/**
 * Shows a list of users, one UsernameAvatarBlock1 row each. Every row's tag is its UserItem.
 */
public class UsersAdapter extends BaseAdapter {

	private PageableArrayList<UserItem> users;
	private Context context;

	/**
	 * Stays empty, with getCount at 0, until setData is called.
	 */
	public UsersAdapter() {
	}

	public UsersAdapter(PageableArrayList<UserItem> users, Context context) {
		setData(users, context);
	}

	public void setData(PageableArrayList<UserItem> users, Context context) {
		this.users = users;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, but getItem, getItemId and getView assume the list is
		// set.
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the user's id.
		return users.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflated layout's root must be a UsernameAvatarBlock1, since the cast below relies
		// on it.
		if (convertView == null)
			convertView = View.inflate(context, R.layout.userslist_item, null);
		UserItem user = users.get(position);
		// The tag is set again on every call, so a recycled row always carries its current user.
		convertView.setTag(user);
		((UsernameAvatarBlock1) convertView).updateView(user);
		return convertView;
	}
}

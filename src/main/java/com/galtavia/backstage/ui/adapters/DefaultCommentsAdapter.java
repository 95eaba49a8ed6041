/*
 * Binds each comment of the item set on CommentsAdapter to a UsernameAvatarBlock1 row from
 * newstab_galleryitem_item, filling in the author, the relative date and the text.
 */
package com.galtavia.backstage.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.galtavia.backstage.R;
import com.galtavia.backstage.data.Comment;
import com.galtavia.backstage.ui.UsernameAvatarBlock1;
import com.galtavia.backstage.util.Formatter;

public class DefaultCommentsAdapter extends CommentsAdapter {
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// The inflated root is cast to UsernameAvatarBlock1, so this layout's root must be
			// that view; the avatar click hookup runs once per new view and stays on reuse.
			convertView = View.inflate(parent.getContext(), R.layout.newstab_galleryitem_item, null);
			((UsernameAvatarBlock1)convertView).enableOpenProfileOnAvatarClick();
		}
		Comment comment = (Comment) getItem(position);
		convertView.setTag(comment);
		((UsernameAvatarBlock1)convertView).updateView(comment.getFrom());
		((UsernameAvatarBlock1)convertView).setDateString(Formatter.getRelativeDateString(parent.getContext(), comment.getCreated()));
		((UsernameAvatarBlock1)convertView).setDescription(comment.getText());
		return convertView;
	}
}

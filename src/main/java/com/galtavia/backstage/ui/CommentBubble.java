/*
 * Renders one comment as a speech bubble: the author block shows the author, a relative creation
 * date and the text, and three images form the bubble's top, centre and bottom. The drawables come
 * from a "my" set or a "friend" set, chosen by comparing the author's handle with the logged-in
 * user's handle.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtavia.backstage.R;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Comment;
import com.galtavia.backstage.util.Formatter;

public class CommentBubble extends LinearLayout {

	UsernameAvatarBlock1 usernameBlock;
	
	public CommentBubble(Context context) {
		super(context);
	}
	
	public CommentBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Found after inflation; setComment needs it, so calling setComment earlier would fail on
		// a null field.
		usernameBlock = (UsernameAvatarBlock1)findViewById(R.id.vw_usernameavatar_block);
	}
	
	public void setComment(Comment comment) {
		usernameBlock.updateView(comment.getFrom());
		usernameBlock.setDateString( Formatter.getRelativeDateString(this.getContext(), comment.getCreated()) );
		usernameBlock.setDescription( comment.getText() );
		
		// Both branches set all three images, so a reused bubble never keeps drawables from a
		// previous comment.
		if (comment.getFrom().getHandle() == Backstage.loginManager.getLoggedInUserHandle()) {
			ImageView imgvwTop = (ImageView)findViewById(R.id.imgvw_bubble_top);
			imgvwTop.setImageResource( R.drawable.mybubble_top );
			View vwCenter = findViewById(R.id.imgvw_bubble_center);
			vwCenter.setBackgroundResource( R.drawable.mybubble_centre );
			ImageView imgvwBottom = (ImageView)findViewById(R.id.imgvw_bubble_bottom);
			imgvwBottom.setImageResource( R.drawable.mybubble_bottom );
		} else {
			ImageView imgvwTop = (ImageView)findViewById(R.id.imgvw_bubble_top);
			imgvwTop.setImageResource( R.drawable.friendbubble_top );
			View vwCenter = findViewById(R.id.imgvw_bubble_center);
			vwCenter.setBackgroundResource( R.drawable.friendbubble_centre );
			ImageView imgvwBottom = (ImageView)findViewById(R.id.imgvw_bubble_bottom);
			imgvwBottom.setImageResource( R.drawable.friendbubble_bottom );
		}
	}
	
}

/*
 * Renders each comment row as a speech bubble. When no recycled row is given it inflates the
 * comment item layout, then fills the username/avatar block with the author, a relative creation
 * date and the comment text. It picks one bubble image set when the author's handle matches the
 * logged-in user's handle and another for everyone else. The comment is stored as the row's tag so
 * click handlers can get it back from the view.
 */
package com.galtavia.backstage.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Comment;
import com.galtavia.backstage.ui.UsernameAvatarBlock1;
import com.galtavia.backstage.util.Formatter;

public class SparkViewCommentsAdapter extends CommentsAdapter {
	private Context context;
	
	public SparkViewCommentsAdapter(Context context) {
		super();
		this.context = context;
	}
	
	@Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row is reused as is, so everything below must overwrite every field it shows.
        if (convertView == null)
            convertView = View.inflate(context, R.layout.thewalltab_comments_item, null);

        UsernameAvatarBlock1 usernameBlock = (UsernameAvatarBlock1) convertView.findViewById(R.id.vw_usernameavatar_block);
        Comment cmnt = (Comment) getItem(position);

        // Click listeners read the Comment from the row's tag rather than from the adapter
        // position.
        convertView.setTag(cmnt);

        usernameBlock.updateView(cmnt.getFrom());
        usernameBlock.setDateString(Formatter.getRelativeDateString(context, cmnt.getCreated()));
        usernameBlock.setDescription(cmnt.getText());
        
        // Both branches set all three bubble parts because a recycled row may still carry the
        // other style from the row it showed before.
        if (cmnt.getFrom().getHandle() == Backstage.loginManager.getLoggedInUserHandle()) {
	        ((ImageView)convertView.findViewById(R.id.imgvw_bubble_top)).setImageResource(R.drawable.mybubble_top);
	        convertView.findViewById(R.id.imgvw_bubble_center).setBackgroundResource(R.drawable.mybubble_centre);
	        ((ImageView)convertView.findViewById(R.id.imgvw_bubble_bottom)).setImageResource(R.drawable.mybubble_bottom);
        } else {
	        ((ImageView)convertView.findViewById(R.id.imgvw_bubble_top)).setImageResource(R.drawable.friendbubble_top);
	        convertView.findViewById(R.id.imgvw_bubble_center).setBackgroundResource(R.drawable.friendbubble_centre);
	        ((ImageView)convertView.findViewById(R.id.imgvw_bubble_bottom)).setImageResource(R.drawable.friendbubble_bottom);       	
        }
        return convertView;
    }
}

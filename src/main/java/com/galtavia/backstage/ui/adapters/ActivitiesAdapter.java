/*
 * Lists the activity entries of one UserItem, given through setUser, as rows of
 * bandtab_activities_item. Each row shows the activity's text, its creation time as a relative
 * date and its description, and row ids come from the activity's media id.
 */
package com.galtavia.backstage.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.data.UserActivity;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.Formatter;

public class ActivitiesAdapter extends BaseAdapter {
	
	private Context context;
	private UserItem user;

	public ActivitiesAdapter(Context context) {
		super();
		this.context = context;
	}
	
	public void setUser(UserItem user) {
		this.user = user;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = View.inflate(context, R.layout.bandtab_activities_item, null);
		}
		// The row view carries its activity as tag, so code holding the view can read the entry
		// without going back to the adapter.
		UserActivity activity = (UserActivity) getItem(position);
		convertView.setTag(activity);
		
		TextView txtvwActivity = (TextView) convertView.findViewById(R.id.txtvw_activity);
		txtvwActivity.setText(activity.getActivityString(context));
		
		TextView txtvwDate = (TextView) convertView.findViewById(R.id.txtvw_date);
		txtvwDate.setText(Formatter.getRelativeDateString(context, activity.getCreated()));
		
		TextView txtvwDescription = (TextView) convertView.findViewById(R.id.txtvw_description);
		txtvwDescription.setText(activity.getDescription());
		
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return user.getActivity(position).getMediaId();
	}

	@Override
	public Object getItem(int position) {
		return user.getActivity(position);
	}

	@Override
	public int getCount() {
		// Reports 0 while no user is set, so a list bound before setUser asks getItem and getView
		// for no rows.
		return user == null ? 0 : user.getActivitiesCount();
	}
	
}

/*
 * Extends the user summary block with an "about" section filled from the user's likes, and hides
 * it when there are none or no user. It also redefines the age view to show age and location
 * together. The superclass's updateView calls this setAgeView through dynamic dispatch.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.data.UserItem;

public class UserprofileBlock extends UsernameAvatarBlock1
{
	protected View vwAbout;
	protected TextView txtvwAbout;
	
	public UserprofileBlock(Context context)
	{
		super(context);
	}

	public UserprofileBlock(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}	
	
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		vwAbout = findViewById(R.id.vw_about);
		txtvwAbout = (TextView)findViewById(R.id.txtvw_about);
	}

	@Override
	public void updateView(UserItem user)
	{
		// Runs the superclass fill first, which already calls the overriding setAgeView below.
		super.updateView(user);
		
		if (user != null) {
			// A null likes value hides the section with INVISIBLE, keeping its space in the
			// layout.
			vwAbout.setVisibility(user.getLikes()!=null?View.VISIBLE:View.INVISIBLE);
			if (user.getLikes() != null)
				txtvwAbout.setText(user.getLikes());
		}else {
			vwAbout.setVisibility(View.INVISIBLE);
			txtvwAbout.setText("");
		}
		invalidate();
	}
	
	// shows age and location together in the age view
	protected void setAgeView(UserItem user) 
	{
		// Age 30 with location Paris gives "<n_years for 30>, <from> Paris". Age 0 gives only the
		// location part, and neither part gives an empty text.
		StringBuffer ageAndLocation = new StringBuffer(); 
		if (user != null && user.getAge() > 0)
		{
			ageAndLocation.append(String.format(getContext().getString(R.string.n_years), user.getAge()));
		}		
		if (user != null && user.getLocation() != null) {
			if (ageAndLocation.length() > 0)
				ageAndLocation.append(", ");
			ageAndLocation.append(getContext().getString(R.string.from)).append(" ").append(user.getLocation());
		}
		
		vwAge.setVisibility(ageAndLocation == null?View.INVISIBLE:View.VISIBLE);
		if (ageAndLocation != null){
			vwAge.setText(ageAndLocation);
		}
	}

}

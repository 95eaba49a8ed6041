/*
 * Shows a user summary block: name, gender icon, age, profile view count, avatar, status, location
 * and GPS location. Views are looked up once after inflation, and layouts may leave out any of
 * them, so every update checks each field for null before using it. updateView fills the block
 * from a user or, given null, resets it through clearView. Age display goes through the
 * overridable setAgeView so subclasses can change what that view shows. Date and description are
 * not taken from the user and are set separately by callers.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.data.UserItem;

public class UsernameAvatarBlock1 extends CroppedBackgroundLinearLayout
{
	protected TextView vwUsername;
	protected TextView vwLocation;
	protected TextView vwDate;
	protected TextView vwDescription;
	protected TextView vwGpsLocation;
	protected TextView vwGpsLocationLabel;
	protected TextView vwStatus;
	protected View vwStatusWrapper;
	protected AvatarView imgvwAvatar;
	protected ImageView imgvwGender;
	protected TextView vwAge;
	protected TextView vwViewCount;
	public UsernameAvatarBlock1(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public UsernameAvatarBlock1(Context context)
	{
		super(context);
	}
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// findViewById returns null for ids missing from the current layout, and the null checks
		// later rely on that.
		vwUsername		= (TextView)findViewById(R.id.txtvw_username);
		vwAge			= (TextView)findViewById(R.id.txtvw_age);
		vwViewCount		= (TextView)findViewById(R.id.txtvw_view_count);
		vwDate			= (TextView)findViewById(R.id.txtvw_date);
		vwDescription	= (TextView)findViewById(R.id.txtvw_description);
		imgvwAvatar		= (AvatarView)findViewById(R.id.imgvw_avatar);
		vwStatus		= (TextView)findViewById(R.id.txtvw_status);
		vwStatusWrapper = findViewById(R.id.vw_status);
		vwLocation		= (TextView)findViewById(R.id.txtvw_location);
		vwGpsLocation	= (TextView)findViewById(R.id.txtvw_gpslocation);
		vwGpsLocationLabel	= (TextView)findViewById(R.id.txtvw_gpslocation_label);
		imgvwGender		= (ImageView)findViewById(R.id.imgvw_gender);
	}
	/**
	 * Fills the block from the given user, or clears it when the user is null.
	 * 
	 * @param user the user to show
	 */
	public void updateView(UserItem user)
	{
		if (user == null)
		{
			clearView();
			return;
		}
		
		if (vwUsername != null)
			vwUsername.setText(user.getName());
		if (imgvwGender != null)
			imgvwGender.setImageResource(user.getGender()==UserItem.Gender.MALE?R.drawable.icon_user_white:R.drawable.icon_user_white_female);
		if (vwAge != null)
			setAgeView(user);
		if (vwViewCount != null)
			vwViewCount.setText(String.valueOf(user.getProfileViewCount()));
		if (imgvwAvatar != null)
			imgvwAvatar.setUser(user);
		if (vwStatus != null){
			if (vwStatusWrapper != null){
				// The wrapper and the text hide together for a null or empty status, so no empty
				// quote box is left.
				vwStatusWrapper.setVisibility((user.getStatus() == null || "".equals(user.getStatus()))?View.GONE: View.VISIBLE);
			}
			vwStatus.setVisibility((user.getStatus() == null || "".equals(user.getStatus()))?View.GONE: View.VISIBLE);
			if (user.getStatus() != null && !"".equals(user.getStatus()))
				vwStatus.setText(String.format("\"%s\"",user.getStatus()));
			else
				vwStatus.setText("");
		}
		if (vwLocation != null){
			String loc = user.getLocation();
			// Only null hides the location. An empty string still leaves the view visible.
			vwLocation.setVisibility((loc == null)?View.GONE: View.VISIBLE);
			if (loc != null)
				vwLocation.setText(loc);
			else
				vwLocation.setText("");
		}
		if (vwGpsLocation != null){
			String loc = user.getGpsLocation();
			vwGpsLocation.setVisibility((loc == null)?View.GONE: View.VISIBLE);
			if (loc != null){
				vwGpsLocation.setText(loc);
				// The label's visibility follows the GPS text, so it never shows without a value.
				if (vwGpsLocationLabel != null)
					vwGpsLocationLabel.setVisibility(View.VISIBLE);
			}else {
				vwGpsLocation.setText("");
				if (vwGpsLocationLabel != null)
					vwGpsLocationLabel.setVisibility(View.GONE);
			}
		}
		
	}		
	
	/**
	 * Uses INVISIBLE rather than GONE, so the cleared block keeps its layout size. It also resets
	 * the gender icon to the female drawable and the view count to 0.
	 */
	private void clearView(){
		if (vwUsername != null)
			vwUsername.setText("");
		if (imgvwGender != null)
			imgvwGender.setImageResource(R.drawable.icon_user_white_female);
		if (vwAge != null)
			setAgeView(null);
		if (vwViewCount != null)
			vwViewCount.setText(String.valueOf(0));
		if (imgvwAvatar != null)
			imgvwAvatar.clearAvatar();
		if (vwStatus != null){
			vwStatus.setVisibility(View.INVISIBLE);
			vwStatus.setText("");
		} 
		if (vwLocation != null){
			vwLocation.setVisibility(View.INVISIBLE);
			vwLocation.setText("");
		}
	}
	
	/**
	 * Only called when vwAge exists. An age of 0 counts as unknown and hides the view, while 25 is
	 * formatted through the n_years string with 25.
	 */
	protected void setAgeView(UserItem user) 
	{
		if (user == null || user.getAge() == 0){
			vwAge.setVisibility(View.INVISIBLE);
		}
		else{
			if (user != null){
				vwAge.setText(String.format(getContext().getString(R.string.n_years), user.getAge()));
				vwAge.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setDateString(String dt){
		if (vwDate != null)
			vwDate.setText(dt);
	}
	
	public void setDescription(String description){
		if (vwDescription != null)
			vwDescription.setText(description);
	}
	
	/**
	 * Assumes the layout has an avatar, because this field is not null-checked.
	 */
	public void enableOpenProfileOnAvatarClick() {
		imgvwAvatar.enableOpenProfileOnClick();
	}
}

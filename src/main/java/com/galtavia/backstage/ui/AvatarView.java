package com.galtavia.backstage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.AvatarRequest;
import com.galtavia.backstage.api.ImageRequestManager;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.pages.UserDetailsPage;

/**
 * Widget that displays a user's avatar image.
 */
public class AvatarView extends RelativeLayout {

	public AvatarView(Context context) {
		super(context);
		initView(context, null);
		imgvwAvatar = (ImageView) findViewById(R.id.imgvw_avatar_internal);
	}
	
	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
    	initView(context, attrs);
	}


	protected void initView(Context context, AttributeSet attrs) {
		inflate(context, R.layout.avatar, this);
		initWithAttributes(context, attrs);
	}
	
	
	protected void initWithAttributes(Context context, AttributeSet attrs) {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatarView);

    	// Index 0 is the first attribute in R.styleable.AvatarView. The value is null when the
    	// layout does not set it.
    	onlineText = a.getString(R.styleable.AvatarView_online_text);
    	
		a.recycle();		
	}

    
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		imgvwAvatar = (ImageView) findViewById(R.id.imgvw_avatar_internal);
	}

	
	public void setUser(UserItem user) {
		// remember the handle for other methods and callbacks
		userHandle = user.getHandle();
		
		// set button tag to the user handle so that we can access the user later in event handlers
		Button btn = (Button) findViewById(R.id.btn_avatar);
		// The Long stored here is read back by defaultClickListener.
		btn.setTag(userHandle);
		
		// Is it a local avatar?
    	if((user.getAvatarLocalFilepath() != null) && !user.getAvatarLocalFilepath().equals(currentAvatarFilepath)) {
    		setAvatar(user.getAvatarLocalFilepath());
    		
        // No? then show a remote one if not already set
    	} else if(user.getAvatarId() != null && !user.getAvatarId().equals(currentAvatarId)) {
    		setAvatarById(user.getAvatarId());
    		
    	// If no filepath or id is given, we clear the image
    	} else if(user.getAvatarId() == null && user.getAvatarLocalFilepath() == null) {
    		clearAvatar();
    	}
    	
    	update(user.isOnline());
	}

	
	public void clearAvatar() {
		imgvwAvatar.setImageDrawable(null);
		currentAvatarId = null;
		currentAvatarFilepath = null;
	}
	
	
	private void setAvatar(String filepath) {
		currentAvatarFilepath = filepath;
		currentAvatarId = null;
		// Before layout the width is 0. Nothing is decoded, and the path is not kept, so a later
		// setUser tries again.
		if(imgvwAvatar.getWidth() == 0) {
			currentAvatarFilepath = null;
			return;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		// The first pass reads only the image dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		options.inJustDecodeBounds = false;
		// A 400 px wide file shown in a 100 px view gives 4, so the decoder keeps every fourth
		// pixel in each direction.
		options.inSampleSize = options.outWidth / imgvwAvatar.getWidth();
		try {
			Bitmap bm = BitmapFactory.decodeFile(filepath, options);
			imgvwAvatar.setImageBitmap(bm);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			clearAvatar();
		}			
	}
	
    
	private void setAvatarById(final String avatarId) {
        AvatarRequest req = new AvatarRequest(avatarId, getContext());
		ImageRequestManager.fetchBitmapAndSet(req, imgvwAvatar, null);
		
		currentAvatarId = avatarId;
		currentAvatarFilepath = null;
	}

	
	protected void update(boolean isOnline) {
		imgvwAvatar.setBackgroundResource(isOnline ? R.drawable.frame_profile_image_online : R.drawable.frame_profile_image);
		if(onlineText != null && isOnline) {
			// An overlay set through setActionWithOverlay takes precedence over the online text;
			// only the colour changes to green.
			if(overlayText == null)
				overlayText = onlineText;
			displayOverlay(Color.GREEN);
		} else if(onlineText != null && onlineText.equals(overlayText)) {
			// The online text came from an earlier online user: it goes with them.
			overlayText = null;
			findViewById(R.id.txtvw_overlay).setVisibility(View.GONE);
		}
	}
	
	
	public void setActionWithOverlay(String overlayText, OnClickListener listener) {
		this.overlayText = overlayText;
		displayOverlay(Color.WHITE);
		
		if(listener != null) {
			setAction(listener);
		}
	}
	
	
	public void displayOverlay(int color) {
		TextView txtvwOverlay = (TextView) findViewById(R.id.txtvw_overlay);
		txtvwOverlay.setText(overlayText);
		txtvwOverlay.setTextColor(color);
		txtvwOverlay.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Sets the listener for clicks on the avatar button; a null listener hides the button.
	 * This method is not thread safe.
	 */
	public void setAction(OnClickListener listener) {
		Button btn = (Button) findViewById(R.id.btn_avatar);
		if(listener != null) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(listener);
		} else {
			btn.setVisibility(View.GONE);
		}
	}
	
	
	public void enableOpenProfileOnClick() {
		setAction(defaultClickListener);
	}
	
	
	/**
	 * Listener that opens the details page of the user whose handle is stored in the view's tag.
	 */
	protected static OnClickListener defaultClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			long userHandle = (Long) v.getTag();
			// A handle of 0 opens no page.
			if(userHandle != 0) {
				Backstage.displayPage(new UserDetailsPage(v.getContext(), userHandle));
			}
		}
	};
	
	private ImageView imgvwAvatar;
	
	private long userHandle;
	private String currentAvatarId;
	private String currentAvatarFilepath;
	private String onlineText;
	private String overlayText;
}

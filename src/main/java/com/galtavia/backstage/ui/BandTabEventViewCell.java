/*
 * Shows one event entry with controls for the logged-in user to join or leave it, or with another
 * participant's avatar. enableJoinButton stores the event and attaches the shared join and leave
 * listeners. Both listeners send a JoinLeaveEventRequest behind a progress dialog, apply the
 * response to the stored event, and switch the cell's state through setOwnEvent. Only a successful
 * leave notifies the registered EventChangeListener.
 */
package com.galtavia.backstage.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.JoinLeaveEventRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.EventItem;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.pages.EventDetailsPage;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.ProgressHelper;

public class BandTabEventViewCell extends FrameLayout {
    
	/**
	 * Set by enableJoinButton; both listeners read its id, so that call must come before any join
	 * or leave click.
	 */
	private EventItem event;
	private EventDetailsPage.EventChangeListener eventChangeListener;

	public BandTabEventViewCell(Context context) {
        super(context);
    }
   
    public BandTabEventViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BandTabEventViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * true shows the leave view and the current user's avatar, whose tap action is the leave
     * listener; false shows only the join button. The participant avatar is hidden in both cases.
     */
    public void setOwnEvent(boolean isParticipating) {
    	if (isParticipating) {
	    	findViewById(R.id.btn_join_event).setVisibility(View.INVISIBLE);
    		findViewById(R.id.vw_leave_event).setVisibility(View.VISIBLE);
	    	findViewById(R.id.imgvw_participant_avatar).setVisibility(View.INVISIBLE);

	    	AvatarView vwAvatar = (AvatarView)findViewById(R.id.imgvw_self_avatar);
	    	vwAvatar.setUser(Backstage.loginManager.getLoggedInUser());
	    	vwAvatar.setAction( leaveListener );
    	} else {
	    	findViewById(R.id.btn_join_event).setVisibility(View.VISIBLE);
    		findViewById(R.id.vw_leave_event).setVisibility(View.INVISIBLE);
	    	findViewById(R.id.imgvw_participant_avatar).setVisibility(View.INVISIBLE);
    	}
    }

    /**
     * Shows a participant's avatar instead of the join and leave controls; tapping it opens that
     * user's profile.
     */
    public void setParticipant(UserItem user) {
    	findViewById(R.id.btn_join_event).setVisibility(View.INVISIBLE);
    	findViewById(R.id.vw_leave_event).setVisibility(View.INVISIBLE);
    	findViewById(R.id.imgvw_participant_avatar).setVisibility(View.VISIBLE);

    	AvatarView vwAvatar = (AvatarView)findViewById(R.id.imgvw_participant_avatar);
    	vwAvatar.setUser(user);
    	vwAvatar.enableOpenProfileOnClick();
    }
    
	public void enableJoinButton(EventItem event) {
		this.event = event;
		
		ImageButton btnJoin = (ImageButton)findViewById(R.id.btn_join_event);
		btnJoin.setOnClickListener(joinListener);
		
		// LEAVE button without join
		Button btnLeave = (Button)findViewById(R.id.btn_leave_event);
		// The leave button gets the same listener as the self avatar, so either tap leaves the
		// event.
		btnLeave.setOnClickListener(leaveListener);
	}

    private View.OnClickListener joinListener = new View.OnClickListener() {
		@Override
		public void onClick(View vw) {
			final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(getContext(), R.string.Joining_dots, true);
			// The dialog is created first so it can be dismissed on both outcomes; on success the
			// response updates the stored event before the cell switches to the joined state.
			APIRequestManager.perform(new JoinLeaveEventRequest(JoinLeaveEventRequest.TYPE.JOIN, event.getId()) , new BackgroundHttpRequest.ResponseHandler() {
				@Override
				public void onSuccess(BackgroundHttpRequest apiRequest) {
					progressDialog.dismiss();

					// update the GUI
					JoinLeaveEventRequest joinRequest = (JoinLeaveEventRequest) apiRequest;
					joinRequest.updateEvent(event);
					setOwnEvent(true);
				}

				@Override
				public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
					progressDialog.dismiss();
					// Failures leave the cell state unchanged and pass the request to the shared
					// error handler.
					ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
				}
			});
		}
	};
    
    private View.OnClickListener leaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View vw) {
			final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(getContext(), R.string.Leaving_dots, true);
			APIRequestManager.perform(new JoinLeaveEventRequest(JoinLeaveEventRequest.TYPE.LEAVE, event.getId()) , new BackgroundHttpRequest.ResponseHandler() {
				@Override
				public void onSuccess(BackgroundHttpRequest apiRequest) {
					progressDialog.dismiss();

					JoinLeaveEventRequest joinRequest = (JoinLeaveEventRequest) apiRequest;
					joinRequest.updateEvent(event);
					setOwnEvent(false);
					
					// let the listener know the event has changed
					if(eventChangeListener != null)
						eventChangeListener.onEventChanged(event);
				}

				@Override
				public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
					progressDialog.dismiss();
					ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
				}
			});
		}
	};
	
	/**
	 * Optional; with null, no change is reported after leaving.
	 */
	public void setEventChangeListener( EventDetailsPage.EventChangeListener eventChangeListener) {
		this.eventChangeListener = eventChangeListener;
	}

}

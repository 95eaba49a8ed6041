/*
 * Presents a full-screen dialog for editing the logged-in user's status. The toolbar's left button
 * closes it and the right one submits. Submitting shows a progress dialog, sends the status to the
 * server and, only after success, stores it on the cached logged-in user. If the Facebook checkbox
 * is ticked, it then also posts the status to Facebook before closing. On any failure the progress
 * dialog goes away but this dialog stays open with an error shown, so the user can retry.
 */
package com.galtavia.backstage.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.galtavia.backstage.FacebookManager;
import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.UserUpdateStatusRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.ProgressHelper;
import com.galtavia.backstage.util.SimpleAsyncOperation;

public class UpdateStatusDialog extends Dialog 
{
	/**
	 * Kept for the Facebook call, which takes the activity rather than the dialog's context.
	 */
	private Activity activity;
		
	public UpdateStatusDialog(Activity activity){
		// The no-title theme lets the layout's own toolbar act as the header.
		super(activity, android.R.style.Theme_NoTitleBar);
		
		setContentView(R.layout.update_status_dialog);
		
		this.activity = activity;
        // The animation style lives in the window attributes, which exist once the content is set.
        getWindow().getAttributes().windowAnimations = R.style.dialog_from_right_and_back;
        setCancelable(true);
        
		BackstageToolbar tb = (BackstageToolbar)findViewById(R.id.vw_toolbar);
    	tb.setLeftButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UpdateStatusDialog.this.dismiss();
			}
		});
    	
    	tb.setRightButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UpdateStatusDialog.this.updateStatus();
			}
		});
	}

	
	protected void updateStatus(){
		// Read when the button is pressed, and sent as is, empty text included.
		final String newStatus = ((EditText)findViewById(R.id.txtvw_editor)).getText().toString();
		final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(getContext(),
				R.string.updating_status_dots, true);
        APIRequestManager.perform(new UserUpdateStatusRequest(Backstage.loginManager.getLoggedInUserHandle(), newStatus),
				new BackgroundHttpRequest.ResponseHandler()
		{	
			@Override
			public void onSuccess(BackgroundHttpRequest apiRequest)
			{
				UserItem user = Backstage.loginManager.getLoggedInUser();
				// The cached user changes only after the server confirms, so a failed request
				// leaves the old status in place.
				user.setStatus(newStatus);
				
				CheckBox cb = (CheckBox)UpdateStatusDialog.this.findViewById(R.id.cb_post_to_facebook);
				// A layout without the checkbox is handled as if it were unchecked.
				if (cb != null && cb.isChecked()){
					// The same progress dialog stays up and only changes its message for the
					// second, Facebook step.
					progressDialog.setMessage(UpdateStatusDialog.this.getContext().getString(R.string.updating_Facebook_dots));
					
					FacebookManager.updateStatus(activity, user.getHandle(),
							newStatus, new SimpleAsyncOperation() {
						
							@Override
							public void onSuccess(Object data) {

								progressDialog.dismiss();
								UpdateStatusDialog.this.dismiss();
				        		
				        		Toast toast = Toast.makeText(UpdateStatusDialog.this.getContext(), R.string.Status_updated_excl, Toast.LENGTH_SHORT);
								toast.show();
							}
							
							@Override
							public void onFailure(Object data) {
								
								progressDialog.dismiss();
								// The server already holds the new status at this point, and only
								// the Facebook post failed. The dialog stays open.
								ErrorHandler.displayError(UpdateStatusDialog.this.getContext(), "Facebook update failed!");
							}
					});
				} else {
					progressDialog.dismiss();
					UpdateStatusDialog.this.dismiss();
	        		
	        		Toast toast = Toast.makeText(UpdateStatusDialog.this.getContext(), R.string.Status_updated_excl, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			
			@Override
			public void onFailure(BackgroundHttpRequest apiRequest, String reason)
			{
				progressDialog.dismiss();
				// The cast hands the failed request to the shared API error handler.
				ErrorHandler.handleAPIError(UpdateStatusDialog.this.getContext(), (APIRequest) apiRequest);
			}
		});
	}
}

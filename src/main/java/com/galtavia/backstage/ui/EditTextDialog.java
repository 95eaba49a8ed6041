/*
 * Shows a full-screen text editor with a toolbar whose left button cancels and whose right button
 * hands the typed text to a TextCompletionListener, which decides whether the dialog closes.
 */
package com.galtavia.backstage.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.galtavia.backstage.R;

public class EditTextDialog extends Dialog {
	private BackstageToolbar toolbar;
	
	public EditTextDialog(Context context, final String title, final TextCompletionListener listener) {
		super(context, android.R.style.Theme_NoTitleBar);
		
		setContentView(R.layout.profile_text_editor);
		getWindow().getAttributes().windowAnimations = R.style.dialog_from_right_and_back;
		setCancelable(true);
		
		toolbar = (BackstageToolbar)findViewById(R.id.vw_toolbar);
		toolbar.setTitle(title);
		toolbar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditTextDialog.this.cancel();	// discard and cancel
			}
		});
		toolbar.setRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText txtInput = (EditText)EditTextDialog.this.findViewById(R.id.txtvw_editor);
				
				// dismiss runs only on a true return; a listener returning false, for instance to
				// reject the input, leaves the dialog open with the text intact.
				if(listener.onTextCompleted(txtInput.getText().toString(), EditTextDialog.this) == true)
					EditTextDialog.this.dismiss();
			}
		});
	}
	
	public void setText(String txt){
		((EditText)findViewById(R.id.txtvw_editor)).setText(txt);
	}
	
	public void setTitle(String title){
		toolbar.setTitle(title);
	}
	
	public static interface TextCompletionListener {
		/**
		 * The dialog is passed too, so a listener can close or keep it itself.
		 */
		boolean onTextCompleted(String text, Dialog dialog);	// return true to dismiss the dialog
	}
	
}

package com.galtavia.backstage.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.galtavia.backstage.R;

/**
 * Translucent full-screen dialog for typing a comment.
 */
public class CommentInputOverlayDialog extends Dialog {

	public CommentInputOverlayDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		setContentView(R.layout.comment_entry_dialog);
	}

	public void show(View.OnClickListener sendListener) {
		// Listeners are attached before the dialog is shown, so the first key or tap is already
		// handled.
		keyboardOpeningHack();
		listenForUserEvents(sendListener);

		super.show();
	}

	/**
	 * pushes the keyboard onscreen manually in the "SOFT_INPUT_STATE_ALWAYS_VISIBLE" mode
	 */
	private void keyboardOpeningHack() {
		// when we get focus on the textbox, we resize the window and immediately show the keyboard
		EditText input = getCommentInputBox();
		// The soft input mode is switched only once the box gains focus; ADJUST_RESIZE shrinks the
		// window so the buttons stay above the keyboard.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}
		});
	}

	private void listenForUserEvents(final View.OnClickListener sendListener) {
		final EditText input = getCommentInputBox();

		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View vw, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean handled = false;
				// Enter sends on key down and Back cancels on key up. Returning true consumes the
				// event, so Enter does not also insert a newline.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					// this is like hitting the "ENTER" key => send content
					sendListener.onClick(input);
					handled = true;
				} else if ((event.getAction() == KeyEvent.ACTION_UP) &&
						(keyCode == KeyEvent.KEYCODE_BACK)) {
					CommentInputOverlayDialog.this.cancel();
					handled = true;
				} 

				return handled;
			}
		});
		// -------------------------------------
		// setup send and cancel button events
		// -------------------------------------
		Button btnSend = (Button)findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				// The send listener receives the EditText rather than the button, so it can read
				// the text from its view argument.
				sendListener.onClick(input);
			}
		});
		Button btnCancel = (Button)findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentInputOverlayDialog.this.cancel();
			}
		});
	}

	public EditText getCommentInputBox() {
		return (EditText)findViewById(R.id.txtvw_comment_entry);
	}

}

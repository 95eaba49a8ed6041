/*
 * Builds a toolbar by inflating a fixed layout into this LinearLayout and then revealing parts of
 * it: a title, left and right buttons, one of several optional right-side buttons, and a segmented
 * control. When created from XML, the styled attributes decide which parts become visible.
 * Afterwards, callers change text, visibility and click listeners through the public methods. Each
 * method looks up its child by id in the inflated layout, so the layout must contain those ids.
 * The title view is cached in onFinishInflate, which is also where the post-and-music button gets
 * its click handler.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.app.Backstage;

/**
 * a Toolbar whose title, buttons and segmented control are configured
 * by the BackstageToolbar properties in the xml
 */
public class BackstageToolbar extends LinearLayout {

	private TextView txtvwTitle;

	public SegmentedControl segmentButtons;

	public BackstageToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Adds the toolbar layout's views as children of this layout; every later findViewById
		// depends on this happening first.
		View.inflate(context, R.layout.toolbar, this);

		// Must be looked up before setupByAttributes runs, because the button attributes add
		// segments to this control.
		this.segmentButtons = (SegmentedControl)this.findViewById(R.id.sgmvw_control);

		setupByAttributes(context, attrs);
	}

	/**
	 * Used from code: no attributes are read, so every optional part keeps the visibility given to
	 * it in the layout.
	 */
	public BackstageToolbar(Context context) {
		super(context);
		View.inflate(context, R.layout.toolbar, this);
		
		this.segmentButtons = (SegmentedControl)this.findViewById(R.id.sgmvw_control);
	}

	protected void setupByAttributes(Context context, AttributeSet attrs) {
		// check TypedArray
		// init the UI accordingly
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BackstageToolbar);
		// getIndexCount counts only the attributes actually set on this view, so unset ones are
		// never visited and keep their layout defaults.
		int N = a.getIndexCount();

		for (int a_idx=0; a_idx<N; a_idx++)
		{
		    int attr = a.getIndex(a_idx);
		    switch (attr)
		    {
		    	case R.styleable.BackstageToolbar_right_button:
		    		// toolbar configuration
			        int iValue = a.getInt(attr, 0);
			        // Selects which extra right-side button to reveal: 1 shows post-and-music, 2
			        // send-message, 3 the generic right button; any other value, including the
			        // default 0, reveals nothing.
			        switch(iValue) {
				        case 1:
				        	// toolbar with title and "post and music" button
				        	View vwPostAndMusicButton = this.findViewById(R.id.btn_post_and_music);
				        	vwPostAndMusicButton.setVisibility(View.VISIBLE);
				        	break;
				        case 2:
				        	// to toolbar with "send a message" button
				        	View btnSendMessage = this.findViewById(R.id.btn_send_message);
				        	btnSendMessage.setVisibility(View.VISIBLE);
				        	break;
				        case 3:
				        	// toolbar with a "right button"
				        	Button btn = (Button)this.findViewById(R.id.btn_right_button);
				        	btn.setVisibility(View.VISIBLE);
				        	break;
			        };
		        	break;
		        // Each of the four title attributes that is present adds one segment, in the order
		        // the TypedArray lists them; for example, setting button_1 and button_2 yields two
		        // segments.
		        case R.styleable.BackstageToolbar_button_1:
		        case R.styleable.BackstageToolbar_button_2:
		        case R.styleable.BackstageToolbar_button_3:
		        case R.styleable.BackstageToolbar_button_4:
		        	// segmented control button titles
		        	this.segmentButtons.createButton( a.getString(attr) );
		        	break;
		        case R.styleable.BackstageToolbar_title:
		        	// title
		        	TextView vw = (TextView) this.findViewById(R.id.txtvw_title);
		        	vw.setVisibility(View.VISIBLE);
		        	vw.setText( a.getString(attr) );
		        	break;
		        case R.styleable.BackstageToolbar_left_button_text:
		        	// left button text
		        	Button btn = (Button) findViewById(R.id.btn_left_button);
		        	btn.setText( a.getString(attr) );
		        	btn.setVisibility(VISIBLE);
		        	break;
		        case R.styleable.BackstageToolbar_right_button_text:
		        	// right button text
		        	btn = (Button) findViewById(R.id.btn_right_button);
		        	btn.setText( a.getString(attr) );
		        	btn.setVisibility(VISIBLE);
		        	break;
		    }
		}
		// Reveals the control only if at least one segment was created, and selects the first one,
		// so with two segments index 0 starts selected.
		if (this.segmentButtons.getNumberOfButtons() > 0) {
			// segmented control buttons are used
        	this.segmentButtons.setVisibility(VISIBLE);
        	this.segmentButtons.setSelectedButton(0);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Cached here rather than in the constructor; setTitle relies on this callback having run.
		txtvwTitle = (TextView)findViewById(R.id.txtvw_title);
		hookPostAndMusicButton();
	}
	
	/**
	 * define the click event for the message button
	 */
	public void hookSendMessageButton(View.OnClickListener clickListener) {
		ImageButton sendMessageButton = (ImageButton)findViewById(R.id.btn_send_message);
		sendMessageButton.setVisibility(View.VISIBLE);
		if (sendMessageButton != null) {
			sendMessageButton.setOnClickListener(clickListener);
		}
	}
	
	/**
	 * attach the information for button postAndMusic
	 */
	protected void hookPostAndMusicButton() {
		ImageButton btnPostAndMusic = (ImageButton)findViewById(R.id.btn_post_and_music);
		if(btnPostAndMusic != null){
			btnPostAndMusic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Backstage.openNewPostAndMusicPlayer(getContext());
				}
			});
		}
	}
	
	public void setLeftButtonClickListener(View.OnClickListener listener) {
		Button leftButton = (Button)findViewById(R.id.btn_left_button);
		leftButton.setOnClickListener(listener);
	}
	
	public void setLeftButtonText(String title) {
		Button leftButton = (Button)findViewById(R.id.btn_left_button);
		leftButton.setText(title);
	}
	
	public void setRightButtonClickListener(View.OnClickListener listener) {
		Button rightButton = (Button)findViewById(R.id.btn_right_button);
		rightButton.setOnClickListener(listener);
	}
	
	/**
	 * Returns the same view held in segmentButtons, found again by id.
	 */
	public SegmentedControl getSegmentedControl() {
		return (SegmentedControl)this.findViewById(R.id.sgmvw_control);
	}
	
	public void hideRightButton() {
		View rightButton = findViewById(R.id.btn_right_button);
		rightButton.setVisibility(View.INVISIBLE); // hidden, but still takes up its layout space
	}
	
	public void showRightButton() {
		View rightButton = findViewById(R.id.btn_right_button);
		rightButton.setVisibility(View.VISIBLE); // Display em
	}
	
	public void setTitle(String title) {
		this.txtvwTitle.setVisibility( View.VISIBLE );
		txtvwTitle.setText(title);
	}
	
}

/*
 * Adds a search box to the member list. A search action from the keyboard or a tap on the search
 * button reloads page 1, and each request built for that load carries the box's current text.
 */
package com.galtavia.backstage;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtavia.backstage.api.APIRequestForUsers;
import com.galtavia.backstage.api.AllUsersRequest;
import com.galtavia.backstage.ui.PagingListView;

public class MembersTabPageAllWithSearch extends MembersTabPageAll {

	private EditText	searchBox;
	private Button		searchButton;
	
	public MembersTabPageAllWithSearch(PagingListView listview, EditText searchBox, Button searchButton) {
		
		super(listview);	
		
		this.searchBox = searchBox;
		this.searchButton = searchButton; 
				
		hookSearchBox();
	}
	
	@Override
	protected APIRequestForUsers getAPIRequest(int page) {			
		
		AllUsersRequest request = new AllUsersRequest(page, 7);
		
		// Whitespace-only text gives an unfiltered request; any other text is sent untrimmed, so "
		// abc " is sent as "  abc ".
		if (searchBox.getText().toString().trim().length() > 0) {
			
			request.addSearchString(searchBox.getText().toString());
		}
		
		return request;
	}	
	
	@Override
	protected ViewGroup getHeader() {	
		return (ViewGroup) View.inflate(vwList.getContext(), R.layout.memberstab_all_header, null);
	}
	
	private void hookSearchBox() {		
			
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView vw, int actionId, KeyEvent event) {
				
				// Only the keyboard's search action triggers a reload; other editor actions are
				// ignored.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				
					loadUsers(1);
				}
				
				// Returns false, so the event counts as not consumed and the editor's default
				// handling still runs.
				return false;
			}
		});
		
		searchButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				loadUsers(1);		
			}			
		});		
	}	
}

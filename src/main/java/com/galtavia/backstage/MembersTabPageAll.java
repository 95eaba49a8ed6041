/*
 * Shows all members as a paged list that loads seven users per request and fetches the next page
 * when the list asks for more content. The constructor wires the header, adapter, load-more
 * listener and item-click listener. `onView` starts the first load, and `loadUsers` sends a
 * request through `APIRequestManager` and handles its answer. `usersRequest` is the one pending
 * request; the load-more listener and both response callbacks read it to skip overlapping loads
 * and stale answers. Subclasses change the header and the request by overriding `getHeader` and
 * `getAPIRequest`.
 */
package com.galtavia.backstage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.APIRequestForUsers;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.AllUsersRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.LoadFooter;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.adapters.UsersAdapter;
import com.galtavia.backstage.ui.pages.UserDetailsPage;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.PageableArrayList;

public class MembersTabPageAll {
	
	/**
	 * Non-null only while a request is in flight; it is cleared in both callbacks so that the next
	 * page can be loaded.
	 */
	private AllUsersRequest 			usersRequest;

	/**
	 * Stays null until the first successful response, and the load-more listener relies on that to
	 * do nothing before page one arrives.
	 */
	private PageableArrayList<UserItem> members;
	private UsersAdapter 				usersAdapter;
	
	protected PagingListView 			vwList;
	protected ViewGroup					vwHeader;
	
	public MembersTabPageAll(PagingListView listview) {
		
		// Assigned before `getHeader` runs because subclass overrides inflate their header from
		// `vwList.getContext()`, and this constructor runs before any subclass field is set.
		vwList = listview;
		
		vwHeader = getHeader();
		if (vwHeader != null)
			vwList.addHeaderView(vwHeader);
		
		usersAdapter = new UsersAdapter();
		vwList.setAdapter(usersAdapter, true);
		
		// hide scroll bar for all users
		vwList.setVerticalScrollBarEnabled(false);
		
		vwList.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {
			
			public void onLoadMoreContent() {
				
				if (members == null)
					return;
				
				// Skips the load when the last page is already in or a request is still pending,
				// so one scroll can't fire duplicate page loads.
				if (!members.hasMorePages() || usersRequest != null) 
					return;
				
				// For example, with two pages loaded this requests page 3.
				loadUsers(members.getPagesLoaded() +  1);		
			}			
		});
		
		vwList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View vw, int position, long id) {
				
				// Only rows whose tag is a `UserItem` open the details page; `isInstance` is false
				// for a null tag, so other rows are ignored.
				if(UserItem.class.isInstance(vw.getTag())) {
					Backstage.displayPage(new UserDetailsPage(vwList.getContext(), (UserItem)vw.getTag()));
				}					
			}
		});
	}

	/**
	 * Default has no header; subclasses return an inflated layout, which the constructor adds to
	 * the list.
	 */
	protected ViewGroup getHeader() {		
		return null;
	}

	/**
	 * Loads page 1 on first view, or again whenever `force` is set, even if data is already
	 * present.
	 */
	public void onView(boolean force) {
		if(members == null || force){
			loadUsers(1);
		}
	}

	protected APIRequestForUsers getAPIRequest(int page) {		
		return new AllUsersRequest(page, 7);
	}	

	/**
	 * Only one request is tracked at a time. A new call replaces the reference to any earlier one,
	 * and the earlier one's answer is then dropped.
	 */
	protected void loadUsers(int page) {
		
		// The cast requires every override of `getAPIRequest` to return an `AllUsersRequest`.
		usersRequest = (AllUsersRequest) getAPIRequest(page);
		// Captured so that each callback can compare its own request with the current one.
		final AllUsersRequest request = usersRequest;
		
		APIRequestManager.perform(usersRequest, new BackgroundHttpRequest.ResponseHandler() {
			
			public void onSuccess(BackgroundHttpRequest apiRequest) {					
				// A later `loadUsers` call has replaced this request, so its result is dropped
				// rather than merged.
				if (request != usersRequest)
					return;
				
				// The list and adapter are created once, on the first success, and later pages
				// fill the same list.
				if (members == null) {
					members = new PageableArrayList<UserItem>(7);
					usersAdapter.setData(members, vwList.getContext());				
				}
				
				((APIRequestForUsers) apiRequest).getUsers(members);
				usersRequest = null;
								
				usersAdapter.notifyDataSetChanged();			
				// `STAYHERE` while more pages exist and `DONE` once the last page has loaded.
				vwList.getFooterView().setStatus(members.hasMorePages() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
			}
			
			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
				if (request != usersRequest)
					return;
				usersRequest = null;
				// The footer goes back to `STAYHERE` on failure, so a later load-more can retry.
				vwList.getFooterView().setStatus(LoadFooter.Status.STAYHERE);
				ErrorHandler.handleAPIError(vwList.getContext(), (APIRequest) apiRequest);
			}
		});
		
		vwList.getFooterView().setStatus(LoadFooter.Status.LOADING);
	}
}

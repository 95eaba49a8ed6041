/*
 * Adds a navigation control to the member list, with one page for each sort order. Choosing a page
 * reloads page 1 with that sort. The control sits in a custom header, and the request builder
 * reads the control's current page each time a load starts.
 */
package com.galtavia.backstage;

import android.view.View;
import android.view.ViewGroup;

import com.galtavia.backstage.api.APIRequestForUsers;
import com.galtavia.backstage.api.AllUsersRequest;
import com.galtavia.backstage.ui.NavigationControl;
import com.galtavia.backstage.ui.PagingListView;

public class MembersTabPageAllCustom extends MembersTabPageAll {	
	
	private NavigationControl navi;
	
	public MembersTabPageAllCustom(PagingListView listview) {
		
		super(listview);
		
		// Looked up only after `super` returns, because the base constructor calls `getHeader`,
		// which inflates the header that holds the control.
		navi = (NavigationControl) vwHeader.findViewById(R.id.vw_navigation);
		
		populateNaviControl();
	}
	
	@Override
	protected APIRequestForUsers getAPIRequest(int page) {
		
		// The sort comes from whichever page is current when the load starts, so each reload after
		// a page change uses the new order.
		MembersNaviPageDefinition 	naviPage = (MembersNaviPageDefinition) navi.getPageDefinition(navi.getCurrentPage());
		
		return new AllUsersRequest(page, 7, naviPage.sortBy);
	}	
	
	@Override
	protected ViewGroup getHeader() {	
		return (ViewGroup) View.inflate(vwList.getContext(), R.layout.memberstab_custom_header, null);
	}	
	
	/**
	 * Pages are added in a fixed order, and their positions are the page numbers that
	 * `getCurrentPage` and `onChange` report.
	 */
	protected void populateNaviControl() {			
		navi.addPage(new MembersNaviPageDefinition(vwList.getContext().getString(R.string.Online_Members), AllUsersRequest.SORTING.ONLINE));
		navi.addPage(new MembersNaviPageDefinition(vwList.getContext().getString(R.string.Most_Viewed_Members), AllUsersRequest.SORTING.VIEWCOUNT));
		navi.addPage(new MembersNaviPageDefinition(vwList.getContext().getString(R.string.Most_Active_Members), AllUsersRequest.SORTING.ACTIVENESS));
		navi.addPage(new MembersNaviPageDefinition(vwList.getContext().getString(R.string.Most_Commented_Members), AllUsersRequest.SORTING.COMMENTEDCOUNT));
		navi.addPage(new MembersNaviPageDefinition(vwList.getContext().getString(R.string.Newest_Members), AllUsersRequest.SORTING.JOINDATE));
		
		// Selects the first page (online members) before the listener below is attached.
		navi.gotoPage(0);
		
		// Any page change restarts at page 1; the load-more guard keeps its paging in step with
		// the new sort.
		navi.setListener(new NavigationControl.ChangeListener() {

			public void onChange(int newPage) {
				// reload				
				loadUsers(1);				
			}			
		});		
	}
	
	/**
	 * Carries the sort order that `getAPIRequest` sends for this navigation page.
	 */
	protected class MembersNaviPageDefinition extends NavigationControl.PageDefinition {

		protected final AllUsersRequest.SORTING sortBy;
		
		public MembersNaviPageDefinition(String title, AllUsersRequest.SORTING sortBy) {
			super(title, 0);
			this.sortBy = sortBy;
		}		
	}	
}

/*
 * Runs a members tab with three sub-pages: the logged-in user's own page, a searchable list of all
 * members and a custom list. A segmented control in the toolbar switches between them inside a
 * view animator. onFinishInflate wraps each list view in a content helper. Once the own user's
 * details load, it adds an edit-profile action to the avatar. As a login handler, the tab sets or
 * clears the user on the own page when login state changes. On activation it fetches that user's
 * details if they are not loaded yet.
 */
package com.galtavia.backstage.ui.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.galtavia.backstage.LoginManager;
import com.galtavia.backstage.MembersTabPageAllCustom;
import com.galtavia.backstage.MembersTabPageAllWithSearch;
import com.galtavia.backstage.R;
import com.galtavia.backstage.UserPageContent;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.SegmentedControl;
import com.galtavia.backstage.ui.pages.ProfileEditorPage;

public class MembersTabPage extends NavigatableTabPage implements LoginManager.LoginResponseHandler {

	protected ViewAnimator vwSubPages;
	
	private UserPageContent pageMe;
	private MembersTabPageAllWithSearch pageAll;
	private MembersTabPageAllCustom pageCustom;

    /**
     * Holds the search field and button, which are visible only on the all-members segment.
     */
    private View searchBlock;

	public MembersTabPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		vwSubPages = (ViewAnimator) findViewById(R.id.vw_subpages);
		// The own page starts with no user; details arrive through onPageActivate or onLoggedIn.
		pageMe = new UserPageContent((PagingListView) findViewById(R.id.lstvw_me), null, -1L, true);

        searchBlock = findViewById(R.id.vw_search);
		pageAll = new MembersTabPageAllWithSearch(
                (PagingListView) findViewById(R.id.lstvw_all),
                (EditText) searchBlock.findViewById(R.id.txtvw_search),
                (Button) searchBlock.findViewById(R.id.btn_search)
        );
		pageCustom = new MembersTabPageAllCustom((PagingListView) findViewById(R.id.lstvw_custom));

		listenForSectionChanges();

		// The edit action is added only after the user has loaded, so the avatar has no edit
		// action before that.
		pageMe.setUserLoadedListener(new UserPageContent.OnUserLoaded() {
			@Override
			public void onUserLoaded(UserItem user) {
				listenForEditProfileClick();
			}
		});
	}

	private void listenForSectionChanges() {
		BackstageToolbar toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);
		toolbar.getSegmentedControl().setSegmentChangeListener(new SegmentedControl.SegmentChangeListener() {

			@Override
			public void onChange(int newSelectedSegment) {
				selectSubPage(newSelectedSegment);
			}
		});
	}

	/**
	 * Segments 0, 1 and 2 map to the own, all and custom lists, found by view id. Choosing the all
	 * or custom list calls its onView(false). Other values do nothing.
	 */
	protected void selectSubPage(int newSelectedSegment) {
		switch (newSelectedSegment) {
			case 0:
				vwSubPages.setDisplayedChild(vwSubPages.indexOfChild(vwSubPages.findViewById(R.id.lstvw_me)));
                searchBlock.setVisibility(View.GONE);
				break;
			case 1:
				vwSubPages.setDisplayedChild(vwSubPages.indexOfChild(vwSubPages.findViewById(R.id.lstvw_all)));
                searchBlock.setVisibility(View.VISIBLE);
                pageAll.onView(false);
				break;
			case 2:
				vwSubPages.setDisplayedChild(vwSubPages.indexOfChild(vwSubPages.findViewById(R.id.lstvw_custom)));
                searchBlock.setVisibility(View.GONE);
				pageCustom.onView(false);
				break;
		}
	}

	private void listenForEditProfileClick() {
		pageMe.vwHeader.setAvatarClickAction(getContext().getString(R.string.Edit_Profile), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Backstage.displayPage(ProfileEditorPage.create(getContext(),
						Backstage.loginManager.getLoggedInUser(),
						new ProfileEditorPage.OnProfileUpdatedListener() {
							@Override
							public void onProfileUpdated(UserItem userModified) {
								// Closes the editor first, then updates the login manager's
								// logged-in user and redraws the own page from the modified user.
								closeCurrentPage();
								Backstage.loginManager.getLoggedInUser().update(userModified);
								pageMe.refreshUserFrom(userModified);
							}
						}));
			}
		});
	}

	@Override
	public void onPageActivate() {
		// Later activations do not fetch again once the details are loaded.
		if (!pageMe.isUserDetailsLoaded()) {
			pageMe.loadUserDetails(Backstage.loginManager.getLoggedInUserHandle());
		}
	}

	@Override
	public void onPageDeactivate() {
		closeChildren();
		moveToolbarSegment(0);
        // Also resets the own page to its comments content, so the next visit starts there.
        pageMe.selectSegment(UserPageContent.CONTENT.COMMENTS);
	}

	@Override
	public void onLoggedIn(String username, String userHandle) {
		pageMe.setUser(Backstage.loginManager.getLoggedInUser());
	}

	@Override
	public void onLoginFailed() {
		// Nothing
	}

	@Override
	public void onLoggedOut() {
		// Clearing the user empties the own page after logout.
		pageMe.setUser(null);
	}

    public void refresh() {
        BackstageToolbar toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);
        // Private messages are refreshed only while the own-user segment, index 0, is selected.
        if( toolbar.getSegmentedControl().getSelectedButton() == 0)
            pageMe.refreshPrivateMessages();
    }

    public void setInboxBadge(String txt) {
        // The badge goes on the own page's header segment 3, not on the tab toolbar.
        pageMe.vwHeader.setSegmentBadge(3, txt);
    }
}

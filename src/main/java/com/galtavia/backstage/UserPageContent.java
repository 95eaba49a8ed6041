/*
 * Shows a user's profile as a PagingListView, with a header that holds a segmented control and a
 * comment editor, and a load-more footer, and swaps between five adapters for comments,
 * notifications, events, activities and inbox. A UserItem kept in the user field holds every list
 * and its page counters. Loaders merge server responses into it, and the adapters read from it. A
 * first comments request also fetches the user's details, then decides between the own,
 * band-member and other segment sets. Segment changes go through changeAdapter, which picks the
 * adapter, header blocks and footer state and may request page 1. Scrolling to the end asks for
 * the next page of whatever is shown, but only while the footer is in STAYHERE.
 */
package com.galtavia.backstage;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.CommentUserRequest;
import com.galtavia.backstage.api.NotificationsFeedRequest;
import com.galtavia.backstage.api.PrivateMessagesRequest;
import com.galtavia.backstage.api.UserActivitiesRequest;
import com.galtavia.backstage.api.UserDetailsRequest;
import com.galtavia.backstage.api.UserEventsRequest;
import com.galtavia.backstage.api.XMLRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Comment;
import com.galtavia.backstage.data.EventItem;
import com.galtavia.backstage.data.FeedItem;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.data.UserActivity;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.ui.LoadFooter;
import com.galtavia.backstage.ui.LoadFooter.Status;
import com.galtavia.backstage.ui.MembersViewMeHeader;
import com.galtavia.backstage.ui.NotificationsListItem;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.SegmentedControl;
import com.galtavia.backstage.ui.SparkListItem;
import com.galtavia.backstage.ui.UsernameAvatarBlock1;
import com.galtavia.backstage.ui.adapters.ActivitiesAdapter;
import com.galtavia.backstage.ui.adapters.CommentsAdapter;
import com.galtavia.backstage.ui.adapters.EventsAdapter;
import com.galtavia.backstage.ui.pages.EventDetailsPage;
import com.galtavia.backstage.ui.pages.PrivateSparkDetailsPage;
import com.galtavia.backstage.ui.pages.SparkDetailsPage;
import com.galtavia.backstage.ui.pages.UserDetailsPage;
import com.galtavia.backstage.util.CommentPostingHelper;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.Formatter;

/**
 * parent context is PagingListView (super page with toolbar)
 */
public class UserPageContent {
	/**
	 * the user which data are displayed at
	 * the content of the listview
	 */
	private UserItem user;
	/**
	 * you can register a listener if you want to know when
	 * the user data was successfully loaded
	 */
	private OnUserLoaded userLoadedListener;
	
	/**
	 * Which list is on screen; item clicks and load-more requests are routed by this value.
	 */
	public enum CONTENT {COMMENTS, NOTIFICATIONS, EVENTS, ACTIVITIES, INBOX}
	/**
	 * Written only by changeAdapter and read by the click and load-more listeners.
	 */
	private CONTENT currentlyDisplaying;
	
	/** segmented control on top of listview */
	private SegmentedControl segments;
	
	/** the list view showing the user page content */
	private PagingListView vwList;
	/**
	 * Its status doubles as the paging gate: STAYHERE allows another page, LOADING is set while a
	 * request is out, DONE ends paging.
	 */
	private LoadFooter vwFooter;
	
	/**
	 * Set from user.isModerator() after each successful details load and false before that; it
	 * picks the segment mapping for profiles that are not your own.
	 */
	public boolean isBandMember;

	/**
	 * These three flags make each createButtonsFor* method add its segments once, although
	 * loadComments succeeds again for every comments page.
	 */
	public boolean otherButtonsLoaded;
	public boolean bandMemberButtonsLoaded;
	public boolean selfButtonsLoaded;
	
	/**
	 * Inflated in setupListview; the comment editor, send button and segmented control are found
	 * inside it.
	 */
	public MembersViewMeHeader vwHeader;
	/**
	 * Created once in the constructor, unlike the four adapters below, which initializeAdapters
	 * replaces and which stay null until setUser runs or the first details load succeeds.
	 */
	private CommentsAdapter commentsAdapter;
	private EventsAdapter eventsAdapter;
	private NotificationsAdapter notificationsAdapter;
	private PrivateMessagesAdapter inboxAdapter;
    private ActivitiesAdapter activitiesAdapter;
	
	/**
	 * Each holds the request in flight and is cleared to null in both of its callbacks.
	 */
	private UserEventsRequest eventsRequest;
	private NotificationsFeedRequest notificationsRequest;
	private PrivateMessagesRequest inboxRequest;
    private UserActivitiesRequest activitiesRequest;
	
	/** is my profile? (== is /me/user) */
	private boolean ownProfile;
	
	
	/**
	 * @param theUser prefetched user, might be {@code null} though
	 * @param _id - useful if you know some userId and want to fetch details from server
	 */
	public UserPageContent(PagingListView parentView, UserItem theUser, long _id, boolean forceOwnProfile) {
		// Order matters: commentsAdapter must exist before setupListview, because setUser there
		// calls it, and vwHeader must exist before the editor and segment listeners look up views
		// inside it.
		this.vwList = parentView;
		// A first guess only; setUser recomputes it from the logged-in handle once a user is
		// known.
		ownProfile = forceOwnProfile;

		otherButtonsLoaded = false;
		bandMemberButtonsLoaded = false;
		
		setupCommentsAdapter();	
		setupListview(theUser, _id, forceOwnProfile);
		listenCommentEditor();
		listenSegmentedControl();
		listenLoadMoreEvents();

        // Without a user this only sets the adapter and header visibility; the footer is updated
        // once the user arrives.
        changeAdapter(CONTENT.COMMENTS);
	}
	
	// for own profile
	private void createButtonsForSelf() {
		// The order of these four segments must match the own-profile switch in
		// listenSegmentedControl.
		vwHeader.addSegment(R.string.Comments);
		vwHeader.addSegment(R.string.Notifications);
		vwHeader.addSegment(R.string.Events);
		vwHeader.addSegment(R.string.Inbox);
		// Marks Comments, the content the constructor already shows.
		vwHeader.selectSegment(0);
		selfButtonsLoaded = true;
	}

	// for band members (of non-own profile)
	private void createButtonsForBandMember() {
		vwHeader.addSegment(R.string.Comments);
		vwHeader.addSegment(R.string.Activities);
		vwHeader.selectSegment(0);
		bandMemberButtonsLoaded = true;
	}
	
	// for other members (of non-own profile)
	private void createButtonsForOther() {
		vwHeader.addSegment(R.string.Comments);
        vwHeader.addSegment(R.string.Activities);
		vwHeader.addSegment(R.string.Events);
		vwHeader.selectSegment(0);
		otherButtonsLoaded = true;
	}

	/** use this to set a prettier string onto the toolbar's left button */
	public void setToolbarLeftButtonTitle(String buttonTitle) {
		// The toolbar is looked up in the list's parent, so the list must be attached to a parent
		// containing vw_toolbar when this is called; otherwise findViewById returns null and the
		// next line throws.
		BackstageToolbar toolBar = (BackstageToolbar) ((View) vwList.getParent()).findViewById(R.id.vw_toolbar);
		toolBar.setLeftButtonText(buttonTitle);
	}


	private void setupListview(UserItem theUser, long _id, boolean forceOwnProfile) {
	
		// The header and footer are added here, before changeAdapter makes the first setAdapter
		// call; older Android versions only accept header and footer views added before an
		// adapter.
		vwHeader = (MembersViewMeHeader) View.inflate(vwList.getContext(), R.layout.memberstab_user_header, null);
		vwList.addHeaderView(vwHeader);
		
		// setup load more footer
		vwFooter = (LoadFooter) View.inflate(vwList.getContext(), R.layout.listview_footer_wide, null);
		vwList.addFooterView(vwFooter);
		
		isBandMember = false;
		
		if (theUser != null) { // fetched already
			// Also builds the non-comment adapters, because setUser calls initializeAdapters.
			setUser(theUser);
		}
		
		// load from server when an id is known (latest comments and user details)
		if (_id > 0) {
			// A positive id fetches both the user details and the first comments page in one
			// request, and sets the footer to LOADING.
			loadUserDetails(_id);
		}

		// Own-profile segments are created at once only when the caller forces its own profile and
		// passes a negative id; in every other case they are created after the details load.
		// Example: forceOwnProfile true with id -1 gives self buttons now, and selfButtonsLoaded
		// stops a later load from adding them twice.
		if (forceOwnProfile && _id < 0) { // viewing own profile
			createButtonsForSelf();
		}
		
		vwList.setVerticalScrollBarEnabled(false);
		
		listenItemClicks();
	}


	private void listenItemClicks() {
		// Positions here count the header row, so each handler finds its data through the clicked
		// view's tag, not through the position.
		vwList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View clickedListItem, int position, long itemId) {
				switch (currentlyDisplaying) {
					case COMMENTS:
						onCommentItemClicked(clickedListItem, position, itemId);
						break;
					case NOTIFICATIONS:
						onNotificationItemClicked(clickedListItem, position, itemId);
						break;
					case EVENTS:
						onEventItemClicked(clickedListItem, position, itemId);
						break;
                    case ACTIVITIES:
                        onActivityItemClicked(clickedListItem, position, itemId);
                        break;
					case INBOX:
						onInboxItemClicked(clickedListItem, position, itemId);
						break;
				}
			}
		});
	}
	

	private void listenLoadMoreEvents() {
		vwList.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {
			
			@Override
			public void onLoadMoreContent() {
				// STAYHERE blocks a second request while one is LOADING and stops paging at DONE.
				// The next page is the number already loaded plus one: two comment pages loaded
				// gives a request for page 3.
				if (vwFooter.getStatus() == Status.STAYHERE && user != null) {
					switch (currentlyDisplaying) {
						case COMMENTS:
							// Comments are requested by the user's handle, the same value the
							// details request receives as its id.
							loadComments(user.getCommentsPagesLoaded() + 1, user.getHandle());
							break;
						case NOTIFICATIONS:
							loadNotifications(user.getNotificationsPagesLoaded() + 1);
							break;
						case EVENTS:
							loadEvents(user.getEventsPagesLoaded() + 1);
							break;
						case ACTIVITIES:
                            loadActivities(user.getActivityPagesLoaded() + 1);
                            break;
                        case INBOX:
							loadPrivateMessages(user.getPrivateMessagesPagesLoaded() + 1);
							break;
					}
				}
			}
		});
	}


	private void listenSegmentedControl() {
		// The control is searched for through the list, where the header holds it; if it is
		// missing, the next line throws.
		segments = (SegmentedControl) vwList.findViewById(R.id.sgmvw_me_segments);
		segments.setSegmentChangeListener(new SegmentedControl.SegmentChangeListener() {
			
			@Override
			public void onChange(int pos) {
				// The positions here must match the order in which the createButtonsFor* methods
				// add segments. For example, own profile maps 0..3 to Comments, Notifications,
				// Events, Inbox, and other members map 0..2 to Comments, Activities, Events.
				// The own profile keeps its four-way mapping, band member or not.
				if(ownProfile) {
					switch(pos) {
					case 0:
						changeAdapter(CONTENT.COMMENTS);
						break;
					case 1:
						changeAdapter(CONTENT.NOTIFICATIONS);
						break;
					case 2:
						changeAdapter(CONTENT.EVENTS);
						break;
					case 3:
						changeAdapter(CONTENT.INBOX);
						break;
					}		
				} else if (isBandMember) {
					switch(pos) {
						case 0:
							changeAdapter(CONTENT.COMMENTS);
							break;
						case 1:
							changeAdapter(CONTENT.ACTIVITIES);
							break;
					}
				} else {
					switch(pos){
						case 0:
							changeAdapter(CONTENT.COMMENTS);
							break;
                        case 1:
                            changeAdapter(CONTENT.ACTIVITIES);
                            break;
						case 2:
							changeAdapter(CONTENT.EVENTS);
							break;
					}
				}
			}
		});
	}

	/**
	 * Header blocks: the comment editor shows only for COMMENTS, event stats only for EVENTS, and
	 * the user block is hidden only for INBOX. Comments, events and activities request page 1 only
	 * when nothing is loaded and more exists, so switching back keeps their cached pages;
	 * notifications and inbox reload page 1 on every selection.
	 */
	private void changeAdapter(CONTENT newAdapter) {
		currentlyDisplaying = newAdapter;
		switch(currentlyDisplaying) {
		case COMMENTS:
			vwList.setAdapter(commentsAdapter);
			vwHeader.vwCommentBlock.setVisibility(View.VISIBLE);
			vwHeader.vwUser.setVisibility(View.VISIBLE);
	        vwHeader.vwEventStatsBlock.setVisibility(View.GONE);
	        if (user != null) {
	        	// Set first so a cached list gets the right footer; a load started below then
	        	// switches it to LOADING. Example: hasMoreComments true with 0 pages loaded gives
	        	// STAYHERE, then loadComments(1, ...) sets LOADING.
	        	vwFooter.setStatus(user.hasMoreComments() ? Status.STAYHERE : Status.DONE);	        	
				if(user.hasMoreComments() && user.getCommentsPagesLoaded() == 0)
					loadComments(1, user.getHandle());
	        }
			
			break;
 		case NOTIFICATIONS:
 			vwList.setAdapter(notificationsAdapter);
 			vwHeader.vwCommentBlock.setVisibility(View.GONE);
			vwHeader.vwUser.setVisibility(View.VISIBLE);
			vwHeader.vwEventStatsBlock.setVisibility(View.GONE);
 			
 			if (user != null) {
				vwFooter.setStatus(user.hasMoreNotifications() ? Status.STAYHERE : Status.DONE);
				// Runs on every switch to notifications, even when pages are already loaded.
				loadNotifications(1);
			}			
 			break;
		case EVENTS:
			vwList.setAdapter(eventsAdapter);
			vwHeader.vwCommentBlock.setVisibility(View.GONE);
			vwHeader.vwUser.setVisibility(View.VISIBLE);
	        vwHeader.vwEventStatsBlock.setVisibility(View.VISIBLE);
	        
	        if(user != null) {
	        	vwFooter.setStatus(user.hasMoreEvents() ? Status.STAYHERE : Status.DONE);
	        	// Example: hasMoreEvents true with 0 pages loaded gives loadEvents(1); once a page
	        	// is loaded, returning to this segment only shows the cached list.
	        	if(user.hasMoreEvents() && user.getEventsPagesLoaded() == 0)
	        		loadEvents(1);
	        }	

			break;
        case ACTIVITIES:
            vwList.setAdapter(activitiesAdapter);
            vwHeader.vwCommentBlock.setVisibility(View.GONE);
            vwHeader.vwUser.setVisibility(View.VISIBLE);
            vwHeader.vwEventStatsBlock.setVisibility(View.GONE);

            if(user != null) {
                vwFooter.setStatus(user.hasMoreActivities() ? Status.STAYHERE : Status.DONE);
                if(user.hasMoreActivities() && user.getActivityPagesLoaded() == 0)
					loadActivities(1);
            }

            break;
		case INBOX:
		    vwList.setAdapter(inboxAdapter);
			vwHeader.vwCommentBlock.setVisibility(View.GONE);
			vwHeader.vwUser.setVisibility(View.GONE);
	        vwHeader.vwEventStatsBlock.setVisibility(View.GONE);
	        
	        if(user != null) {
	        	vwFooter.setStatus(user.hasMorePrivateMessages() ? Status.STAYHERE : Status.DONE);
				// Like notifications, the inbox requests page 1 each time it is selected.
				loadPrivateMessages(1);
	        }
              
	        break;
		}	
	}

	private void setupCommentsAdapter() {
		// Rows reuse convertView when one is given, so the layout's root must be a
		// UsernameAvatarBlock1.
		commentsAdapter = new CommentsAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				if (convertView == null) {
					convertView = View.inflate(vwList.getContext(), R.layout.commentslist_item, null);
				}
				
				UsernameAvatarBlock1 usernameBlock = ((UsernameAvatarBlock1) convertView);
				Comment cmnt = (Comment) getItem(position);
				// onCommentItemClicked reads this tag to open the comment author's page.
				convertView.setTag(cmnt);
				
				usernameBlock.updateView(cmnt.getFrom());
				usernameBlock.setDateString(Formatter.getRelativeDateString(vwList.getContext(), cmnt.getCreated()));
				usernameBlock.setDescription(cmnt.getText());
								
				return convertView;
			}
		};	
	}


	/**
	 * sets the displayed user and refreshes the header and
	 * the adapters of the listview
	 */
	public void setUser(UserItem theUser) {
		user = theUser;
		
		if (user != null) {
			// Overrides the constructor's forceOwnProfile whenever a user is given; with null the
			// previous value stays.
			ownProfile = (user.getHandle() == Backstage.loginManager.getLoggedInUserHandle());			
		}
		
		// The header receives the user even when it is null.
		vwHeader.update(user);
		// Must run before the setUser and setEvents calls below, which feed the new adapter
		// instances.
		initializeAdapters();
		
		commentsAdapter.setItem(user);
		
		activitiesAdapter.setUser(user);

		// Events are fed as the user's list object; a null user gives the adapter null.
		eventsAdapter.setEvents(user == null ? null : user.getEventsList());
		
		commentsAdapter.notifyDataSetChanged();
		notificationsAdapter.notifyDataSetChanged();
		eventsAdapter.notifyDataSetChanged();
		inboxAdapter.notifyDataSetChanged();
		activitiesAdapter.notifyDataSetChanged();
		
		// Fires for a null user as well, whenever a listener is set.
		if (userLoadedListener != null)
			userLoadedListener.onUserLoaded(user);
	}
	

	/**
	 * @return the loaded user or null if nothing loaded (nor
	 *  prefetched)
	 */
	public UserItem getUser() {
		return user;
	}

	public void initializeAdapters() {
        // Notifications and inbox adapters read the user field directly and need no feeding;
        // activities and events adapters must be given the user or list afterwards, as setUser and
        // loadComments do.
        notificationsAdapter = new NotificationsAdapter();
		eventsAdapter = new EventsAdapter(vwList.getContext(), false);
		inboxAdapter = new PrivateMessagesAdapter();
        activitiesAdapter = new ActivitiesAdapter(vwList.getContext());
	}


	public void refreshUserFrom(UserItem userDetails) {
		// Requires a loaded user; details are merged into the existing object, which the adapters
		// keep pointing at.
		user.update(userDetails);
		vwHeader.update(userDetails);
	}

	public void loadUserDetails(long _id) {
		// Details come from the page-1 comments request; when no user exists yet, its response
		// creates the user.
		loadComments(1, _id);
	}

	public boolean isUserDetailsLoaded() {
		return (user != null);
	}


	/**
	 * loads comments using an additional UserDetailsRequest
	 * 
	 * @param pageNum - starts with page 1
	 * @param id handle of the user
	 */
	protected void loadComments(int pageNum, long id) {
		// Activities are requested only with the first page of someone else's profile: page 1 of
		// another user gives true, page 2 gives false, and your own profile always gives false.
		boolean includeActivities = (pageNum == 1) && (!ownProfile);
		
		UserDetailsRequest r = new UserDetailsRequest(id, includeActivities, pageNum, 7);
		
		APIRequestManager.perform(r, new BackgroundHttpRequest.ResponseHandler() {

			@Override
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				// The first success creates the user from the response and fires the loaded
				// listener; later pages merge into the existing object and do not fire it again.
				if (user == null) {
					user = ((UserDetailsRequest) apiRequest).getUser();
					commentsAdapter.setItem(user);
					
					if (userLoadedListener != null)
						userLoadedListener.onUserLoaded(user);
				}
				else {
					((UserDetailsRequest) apiRequest).updateUser(user);
				}
				
				vwHeader.update(user);
				// This runs on every successful comments page, so the other adapters are replaced
				// each time as well; the new ones are given the user's activities and events again.
				initializeAdapters();
				activitiesAdapter.setUser(user);
				eventsAdapter.setEvents(user.getEventsList());
				
			    commentsAdapter.notifyDataSetChanged();
				// Footer set from the merged user so paging can continue or stop.
				vwFooter.setStatus(user.hasMoreComments() ? Status.STAYHERE : Status.DONE);
				isBandMember = user.isModerator();
				
	            // The setting defaults to true when absent. Only band members can have messaging
	            // turned off: a band member with the preference false gets no send button, while
	            // other members keep it.
	            SharedPreferences pref = vwList.getContext().getSharedPreferences(Preferences.BAND_CONFIG_KEY, Context.MODE_PRIVATE);
	            boolean enablePrivateMessages = true;
	            boolean enableBandPrivateMessages = pref.getBoolean(Preferences.BAND_CONFIG_PRIVATE_MESSAGES_USE_SERVICE, enablePrivateMessages);
	            
	            if (isBandMember && !enableBandPrivateMessages)
	            	enablePrivateMessages = false;

		        // The send-message button is hooked only on other people's profiles, and only if
		        // the toolbar exists in the list's parent.
		        if (!ownProfile && enablePrivateMessages) {
		        	BackstageToolbar toolBar = (BackstageToolbar) ((View) vwList.getParent()).findViewById(R.id.vw_toolbar);
		        	if(toolBar != null) {
		        		toolBar.hookSendMessageButton(new Button.OnClickListener() {
		        			@Override
		        			public void onClick(View button) {
		        				// open new private message page
                                Backstage.openNewPost(vwList.getContext(), user.getId(), user.getName());
		        			}
		        		});
                    }
		        }

				// init segmented control (we have the user data and thus know if just isBandMember or self)
				if (ownProfile) {
					// The flags keep segments from being added again on later comment pages, which
					// pass through this same callback.
					if (!selfButtonsLoaded) {
						createButtonsForSelf();
					}
				}
				else if (isBandMember) {
					if (!bandMemberButtonsLoaded) {
						createButtonsForBandMember();
					}
				}
				else {
					if (!otherButtonsLoaded) {
						createButtonsForOther();
					}
				}
			}
			
			@Override
			public void onFailure(BackgroundHttpRequest apiRequest, String errMsg) {
				// The error code noActivities means there is nothing more, so paging ends without
				// an error message. Any other failure leaves the footer at STAYHERE, so a later
				// scroll retries the same page.
				if ("noActivities".equals(((XMLRequest) apiRequest).getErrorCode())) {
					vwFooter.setStatus(Status.DONE);
				}
				else {
					vwFooter.setStatus(Status.STAYHERE);
					ErrorHandler.handleAPIError(vwList.getContext(), (APIRequest) apiRequest);
				}
				
			}
		});
		
		// Set after perform returns, so the callback must arrive later; a callback run
		// synchronously would have its footer status overwritten here.
		vwFooter.setStatus(Status.LOADING);
	}


	private void onCommentItemClicked(View clickedListItem, int position, long itemId) {
		Object clickedItemTag = clickedListItem.getTag();
		
		// Header and footer rows carry no Comment tag, so clicks on them do nothing.
		if (Comment.class.isInstance(clickedItemTag)) {
			Backstage.displayPage(new UserDetailsPage(vwList.getContext(), ((Comment) clickedItemTag).getFrom()));
		}
	}


	private void listenCommentEditor() {
		((EditText) vwHeader.findViewById(R.id.txtvw_post_comment)).setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				
				// Only the key-down of Enter posts. Every other key returns false so normal typing
				// is handled by the editor.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {					
					postComment(v);
					handled = true;
				}
				
	            return handled;
			}
		});
		
		Button btnSend = (Button) vwHeader.findViewById(R.id.btn_send);
		// The send button is optional in the header layout; without it only Enter posts.
		if (btnSend != null)
			btnSend.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					postComment(vwHeader.findViewById(R.id.txtvw_post_comment));
				}
			});
	}


	protected void postComment(View txtEditor) {
		// The helper reads the editor text and builds the request through getAPIRequest below;
		// both callbacks need a loaded user.
		CommentPostingHelper.postComment((TextView) txtEditor, new CommentPostingHelper.CommentPostedListener() {
			
			@Override
			public void onCommentPosted(BackgroundHttpRequest _apiRequest) {
				((CommentUserRequest) _apiRequest).updateUser(user);
				vwHeader.update(user);
				commentsAdapter.notifyDataSetChanged();
				vwFooter.setStatus(user.hasMoreComments() ? Status.STAYHERE : Status.DONE);
			}
			
			@Override
			public BackgroundHttpRequest getAPIRequest(String text) {
				return new CommentUserRequest(user.getHandle(), text);
			}
		});
	}


    protected void loadActivities(int pageNum) {
        // The request is kept in the field until a callback clears it.
        activitiesRequest = new UserActivitiesRequest(user.getHandle(), pageNum, 7);
        activitiesRequest.fire(new BackgroundHttpRequest.ResponseHandler() {

            @Override
            public void onSuccess(BackgroundHttpRequest apiRequest) {
                ((UserActivitiesRequest) apiRequest).updateUser(user);
                activitiesRequest = null;
                vwFooter.setStatus(user.hasMoreActivities() ? Status.STAYHERE : Status.DONE);

                activitiesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(BackgroundHttpRequest apiRequest, String errMsg) {
                // noActivities ends paging quietly; other errors restore the footer from the
                // user's flag and report.
                if ("noActivities".equals(((XMLRequest) apiRequest).getErrorCode()))
                    vwFooter.setStatus(Status.DONE);
                else {
					vwFooter.setStatus(user.hasMoreActivities() ? Status.STAYHERE : Status.DONE);
                    ErrorHandler.handleAPIError(vwList.getContext(), (APIRequest) apiRequest);
                }
                activitiesRequest = null;
            }
        });

        vwFooter.setStatus(Status.LOADING);
        // Marks the user as having attempted an activities load, set after the request is fired.
        user.setActivitesLoadingTried(true);
    }
    private void onActivityItemClicked(View clickedListItem, int position, long itemId) {
        Object clickedItemTag = clickedListItem.getTag();

        if (UserActivity.class.isInstance(clickedItemTag)) {
            UserActivity activity = (UserActivity) clickedItemTag;

            // Spark sends and spark comments both open the spark by media id, and profile comments
            // open the commented profile; other types are ignored.
            switch (activity.getType()) {
                case UserActivity.TYPE_SPARK_SEND:
                    Backstage.displayPage(new SparkDetailsPage(vwList.getContext(), activity.getMediaId()));
                    break;
                case UserActivity.TYPE_SPARK_COMMENT:
                    Backstage.displayPage(new SparkDetailsPage(vwList.getContext(), activity.getMediaId()));
                    break;
                case UserActivity.TYPE_PROFILE_COMMENT:
                    Backstage.displayPage(new UserDetailsPage(vwList.getContext(), activity.getTargetProfile()));
                    break;
            }
        }
    }

    protected void loadEvents(int pageNum) {
		eventsRequest = new UserEventsRequest(user.getHandle(), 0, pageNum, 7);
		eventsRequest.fire(new BackgroundHttpRequest.ResponseHandler() {
			
			@Override
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				((UserEventsRequest) apiRequest).updateUser(user);
				
				// Stats come from the item count of the merged events list; the second value is
				// always 0 here.
				vwHeader.updateEventsStats(user.getEventsList().getItemCount(), 0);
				
				// The adapter is handed the user's events list again after each merge.
				eventsAdapter.setEvents(user.getEventsList());
			    eventsRequest = null;
				vwFooter.setStatus(user.hasMoreEvents() ? Status.STAYHERE : Status.DONE);
				
				eventsAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(BackgroundHttpRequest apiRequest, String errMsg) {
				if ("noActivities".equals(((XMLRequest) apiRequest).getErrorCode()))
					vwFooter.setStatus(Status.DONE);
				else {
					vwFooter.setStatus(user.hasMoreEvents() ? Status.STAYHERE : Status.DONE);
					ErrorHandler.handleAPIError(vwList.getContext(), (APIRequest) apiRequest);
				}

			    eventsRequest = null;
			}
		});
		
		vwFooter.setStatus(Status.LOADING);
        user.setEventsLoadingTried(true);
	}
			
	private void onEventItemClicked(View view, int position, long itemId) {
        // Event rows carry their adapter position in their tag, which the list's own position
        // (counting the header) is not. Clicks on rows without it, such as the header or the
        // footer, are ignored.
        if(view.getTag() instanceof Integer && (Integer) view.getTag() < eventsAdapter.getCount())
			Backstage.displayPage(new EventDetailsPage(vwList.getContext(), (EventItem) eventsAdapter.getItem((Integer) view.getTag())));
	        
	}
	



	protected void loadPrivateMessages(int pageNum) {
		// Unlike the other loaders, this request takes no user id.
		inboxRequest = new PrivateMessagesRequest(pageNum, 7);
		inboxRequest.fire(new BackgroundHttpRequest.ResponseHandler() {
			
			@Override
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				((PrivateMessagesRequest) apiRequest).updateUser(user);
			    inboxRequest = null;
				vwFooter.setStatus(user.hasMorePrivateMessages() ? Status.STAYHERE : Status.DONE);
				
				inboxAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(BackgroundHttpRequest apiRequest, String errMsg) {
				// Unlike the other loaders, no error code is treated as the end of the list: every
				// failure sets the footer from the user's flag and is reported.
				vwFooter.setStatus(user.hasMorePrivateMessages() ? Status.STAYHERE : Status.DONE);
			    inboxRequest = null;
				
				ErrorHandler.handleAPIError(vwList.getContext(), (APIRequest) apiRequest);
			}
		});
		
		vwFooter.setStatus(Status.LOADING);
        user.setPrivateMessagesLoadingTried(true);
	}


	/**
	 * Reads the user field live, so rows added by updateUser appear after notifyDataSetChanged;
	 * with no user it reports zero rows.
	 */
	private class PrivateMessagesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return user == null ? 0 : user.getPrivateMessagesCount();
		}

		@Override
		public Object getItem(int position) {
			return user.getPrivateMessage(position);
		}

		@Override
		public long getItemId(int position) {
			return user.getPrivateMessage(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(vwList.getContext(), R.layout.privatemessage_listitem, null);
			
			// The row layout's root must be a SparkListItem; the Spark tag is what
			// onInboxItemClicked opens.
			SparkListItem vw = ((SparkListItem) convertView);
			vw.setSpark((Spark) getItem(position));
			vw.setTag(getItem(position));
			
			return convertView;
		}
		@Override
		public boolean areAllItemsEnabled() {
			// Every inbox row stays clickable.
			return true;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}
	
	private void onInboxItemClicked(View clickedListItem, int position, long itemId) {
		Object clickedItemTag = clickedListItem.getTag();
		
		if (Spark.class.isInstance(clickedItemTag)) {
			Backstage.displayPage(new PrivateSparkDetailsPage(clickedListItem.getContext(), (Spark) clickedItemTag));
		}
	}

	
	public void refreshPrivateMessages() {
		// Reloads from page 1; a loaded user is required, since loadPrivateMessages writes to it.
		loadPrivateMessages(1);
	}


	/**
	 * Also reads the user field live and reports zero rows without a user; rows are built in code
	 * when none can be reused.
	 */
	private class NotificationsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return user == null ? 0 : user.getNotificationsCount();
		}

		@Override
		public Object getItem(int position) {
			return user.getNotification(position);
		}

		@Override
		public long getItemId(int position) {
			return user.getNotification(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NotificationsListItem nli = (NotificationsListItem) convertView;
			
			if (nli == null)
				nli = new NotificationsListItem(vwList.getContext());
			
			nli.setFeedItem((FeedItem) getItem(position));
			// The FeedItem tag is what onNotificationItemClicked reads.
			nli.setTag(getItem(position));
			
			return nli;
		}
		
	}
	private void loadNotifications(int pageNum) {
		// Like the inbox request, this one takes no user id; results are merged into the shown
		// user.
		notificationsRequest = new NotificationsFeedRequest(pageNum, 7);
		notificationsRequest.fire(new BackgroundHttpRequest.ResponseHandler() {
			
			@Override
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				((NotificationsFeedRequest) apiRequest).updateUser(user);
				notificationsRequest = null;
				vwFooter.setStatus(user.hasMoreNotifications() ? Status.STAYHERE : Status.DONE);
				notificationsAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(BackgroundHttpRequest apiRequest, String errMsg) {
				vwFooter.setStatus(user.hasMoreNotifications() ? Status.STAYHERE : Status.DONE);
				notificationsRequest = null;
				
				ErrorHandler.handleAPIError(vwList.getContext(), (APIRequest) apiRequest);
			}
		});
		
		vwFooter.setStatus(Status.LOADING);
        user.setNotificationsLoadingTried(true);
	}
	/* Notifications */
	protected void onNotificationItemClicked(final View vwItem, int position, long itemId) {
		Object clickedItemTag = vwItem.getTag();
		
		if (FeedItem.class.isInstance(clickedItemTag)) {
			FeedItem feedItem = (FeedItem) clickedItemTag;

			// The three listed types open their attached spark when one is present; every other
			// type, or a missing spark, does nothing.
			switch (feedItem.getType()) {
				case FeedItem.ItemType_kFeedItemTypeNewComment:
				case FeedItem.ItemType_kFeedItemTypeSendSpark:
				case FeedItem.ItemType_kFeedItemTypeOwnSparkComment:
					if (feedItem.getAttachedSpark() != null) {
						Spark openedSpark = feedItem.getAttachedSpark();
						Backstage.displayPage(new SparkDetailsPage(vwList.getContext(), openedSpark.getMediaId()));
					}
					break;
			}
		}		
	}


	/**
	 * Sets the listener which gets called when the user obj. gets loaded completely
	 *  - either through setUser or by the internal by-id initial load
	 */
	public void setUserLoadedListener(OnUserLoaded userLoadedListener) {
		// Replaces any earlier listener; it fires from setUser and from the first successful
		// details load.
		this.userLoadedListener = userLoadedListener;
	}
	
	/**
	 * Callback for code that needs the profile's user once it is known.
	 */
	public interface OnUserLoaded {
		public void onUserLoaded(UserItem loadedUser);
	}

	public void selectSegment (CONTENT content) {
		segments.setSelectedButton(0);
		changeAdapter(CONTENT.COMMENTS);
	}

}

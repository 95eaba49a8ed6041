/*
 * Shows one event as a page with a toolbar, a header image, description and message texts, and two
 * subpages. A segmented control switches between a paged grid of attendees and a paged comment
 * list with a post box. The constructor inflates the layout and wires both lists, then calls
 * setEvent. setEvent picks the check-in look for upcoming or completed events and loads the first
 * attendees page, while comments load the first time their segment is chosen. The load-more
 * listeners start a page only while the matching request field is null. Check-in asks the shared
 * location provider for a GPS-precision fix and then sends it to the server behind a cancelable
 * progress dialog.
 */
package com.galtavia.backstage.ui.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.galtavia.backstage.LocationProvider;
import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.APIResponseXMLHandler;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.CommentEventRequest;
import com.galtavia.backstage.api.EventAttendeesRequest;
import com.galtavia.backstage.api.EventDetailsRequest;
import com.galtavia.backstage.api.XMLRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Comment;
import com.galtavia.backstage.data.EventItem;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.ui.BandTabEventViewCell;
import com.galtavia.backstage.ui.CommentBubble;
import com.galtavia.backstage.ui.LoadFooter;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.SegmentedControl;
import com.galtavia.backstage.ui.adapters.CommentsAdapter;
import com.galtavia.backstage.ui.adapters.GridAdapter;
import com.galtavia.backstage.util.CommentPostingHelper;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.HTTPQueryBuilder;
import com.galtavia.backstage.util.ProgressHelper;

import java.util.Locale;

public class EventDetailsPage extends LinearLayout {
	protected EventItem event;
	protected PagingListView vwAttendees;
	protected GridAdapter attendeesGridAdapter;
	protected AttendeesListAdapter attendeesAdapter;
	protected EventAttendeesRequest attendeesRequest;
	protected PagingListView vwComments;
	protected LoadFooter vwCommentsFooter;
    protected CommentsAdapter commentsAdapter;
	protected EventDetailsRequest eventDetailsRequest;
	protected final int attendeesColumns = 4;
	protected EventChangeListener eventChangeListener;
	protected ViewAnimator vwSubpages;
	/**
	 * Forwards changes reported by the join cell and by posted comments to the listener set
	 * through setEventChangeListener; when none is set, the change is dropped.
	 */
	private EventChangeListener subpageEventChangeListener = new EventChangeListener() {
		@Override
		public void onEventChanged(EventItem event) {
			if(eventChangeListener != null)
				eventChangeListener.onEventChanged(event);
		}
	};
	/**
	 * Non-null only while a check-in is under way; every path that ends a check-in dismisses it
	 * and sets it back to null, which is why the callbacks test it first.
	 */
	protected ProgressDialog progressDialog;
	private View.OnClickListener checkinButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			checkinToEvent();
		}
	};
	/**
	 * Location callbacks for check-in: a fix goes straight to sendConfirmation, and a failure
	 * closes the progress dialog and shows the check-in error.
	 */
	protected LocationProvider.LocationProviderListener locationListener = new LocationProvider.LocationProviderListener() {
		@Override public void onLocation(Location location) { sendConfirmation(location); }
		@Override public void onFailed(int reason) {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			ErrorHandler.displayError(getContext(), getContext().getString(R.string.Failed_to_check_in_to_show));
		}
		@Override public LocationProvider.Precision getWantedPrecision() { return LocationProvider.Precision.GPS_PRECISION; }
	};
	
	/**
	 * The event is stored before the views are built because the attendees adapter created in
	 * initializeView reads it; setEvent then fills the views.
	 */
	public EventDetailsPage(Context context, EventItem event) {
		super(context);
		this.event = event;

		View.inflate(context, R.layout.event_details_page, this);
		initializeView();
		setEvent(event);
	}
	
	/**
	 * Must run before setEvent, since setupAttendeesList and setupCommentsList create the adapters
	 * that setEvent notifies and configures.
	 */
	protected void initializeView() {
		super.onFinishInflate();

		setupToolbarButtons();
		vwSubpages = (ViewAnimator) findViewById(R.id.vw_subpages);
		setupAttendeesList();
		setupCommentsList();
	}
	
	/**
	 * Replaces the shown event and resets to the attendees segment. Upcoming events get the active
	 * header, the check-in handler and a join cell in the grid. Past events get the disabled
	 * button look with no handler and no join cell. Attendee pages already loaded for the event
	 * are kept, and page 1 is requested only when none is loaded.
	 */
	public void setEvent(EventItem event) {
		this.event = event;

		commentsAdapter.setItem(event);
		
		BackstageToolbar toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);
		if(event.isUpcoming()) {
			toolbar.findViewById(R.id.btn_right_button).setBackgroundResource(R.drawable.button_event_checkin);
			((ImageView)findViewById(R.id.vw_event_header)).setImageResource(R.drawable.event_active);
			toolbar.setRightButtonClickListener(checkinButtonListener);
			attendeesAdapter.enableJoinButton(true);
		} else {
			toolbar.findViewById(R.id.btn_right_button).setBackgroundResource(R.drawable.button_event_checkin_disabled);
			((ImageView)findViewById(R.id.vw_event_header)).setImageResource(R.drawable.event_complete);
			toolbar.setRightButtonClickListener(null);
			attendeesAdapter.enableJoinButton(false);
		}
		((TextView)findViewById(R.id.txtvw_description)).setText(event.getDescription());
		((TextView)findViewById(R.id.txtvw_message)).setText(event.getMessage());
		toolbar.showRightButton();
		toolbar.getSegmentedControl().setSelectedButton(0);
		// ViewAnimator selects children by index, so the attendees page is found by id and turned
		// into its index.
		vwSubpages.setDisplayedChild(vwSubpages.indexOfChild(vwSubpages.findViewById(R.id.vw_page_attendees)));
		attendeesGridAdapter.notifyDataSetChanged();
		commentsAdapter.notifyDataSetChanged();

		if(event.getAttendeesPagesLoaded() == 0) // load the first attendees page if none is loaded yet
			loadAttendees(1);
	}

	private void setupToolbarButtons() {
		final BackstageToolbar toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);
		toolbar.getSegmentedControl().setSegmentChangeListener(new SegmentedControl.SegmentChangeListener() {
			@Override
			public void onChange(int newSelectedSegment) {
				// Segment 0 shows attendees together with the check-in button; segment 1 hides
				// that button, shows comments and fetches page 1 only when no comment page has
				// been loaded. Any other value changes nothing.
				switch(newSelectedSegment) {
					case 0:
						toolbar.showRightButton();
						vwSubpages.setDisplayedChild(vwSubpages.indexOfChild(vwSubpages.findViewById(R.id.vw_page_attendees)));
						break;
						
					case 1:
						toolbar.hideRightButton();
						vwSubpages.setDisplayedChild(vwSubpages.indexOfChild(vwSubpages.findViewById(R.id.vw_page_comments)));
						if(event.getCommentsPagesLoaded() == 0) // fire event details request if no comments are loaded yet
							loadComments(event.getCommentsPagesLoaded() + 1);
						break;
				}
			}
		});
	}
	
	/**
	 * The list shows the GridAdapter wrapping the attendees adapter, so data changes are announced
	 * on attendeesGridAdapter. Scrolling to the end requests the next page only while no attendees
	 * request is pending and the event reports more.
	 */
	protected void setupAttendeesList() {
		vwAttendees = (PagingListView) findViewById(R.id.lstvw_attendees);
		attendeesAdapter = new AttendeesListAdapter();
		attendeesGridAdapter = new GridAdapter(attendeesAdapter);
		vwAttendees.setAdapter(attendeesGridAdapter, true);
		vwAttendees.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {
			@Override
			public void onLoadMoreContent() {
				if(attendeesRequest == null && event.hasMoreAttendees())
					loadAttendees(event.getAttendeesPagesLoaded() + 1);
			}
		});
	}
	
	/**
	 * Pages hold 12 cells. When the join cell takes the first slot, page 1 asks for only 11
	 * attendees, so that page still fills 12 cells: 11 attendees plus the join cell. The footer
	 * shows LOADING until a callback clears the request field and sets STAYHERE if more attendees
	 * remain, or DONE if none do.
	 */
	protected void loadAttendees(int page) {
		int pageSize = 12;
		if(page == 1 && attendeesAdapter.isJoinButtonVisible())
			pageSize--;
		// The answer goes to the event it was asked for, even if setEvent has moved the page on.
		final EventItem requested = event;
		attendeesRequest = new EventAttendeesRequest(event.getId(), page, pageSize);
		attendeesRequest.fire(new BackgroundHttpRequest.ResponseHandler() {
			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				((EventAttendeesRequest)apiRequest).updateEvent(requested);
				// Clearing the field lets the load-more listener ask for the next page.
				attendeesRequest = null;
				attendeesGridAdapter.notifyDataSetChanged();
				vwAttendees.getFooterView().setStatus(event.hasMoreAttendees() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
				vwAttendees.requestLayout();
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
				attendeesRequest = null;
				vwAttendees.getFooterView().setStatus(event.hasMoreAttendees() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
				ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
			}
		});
		vwAttendees.getFooterView().setStatus(LoadFooter.Status.LOADING);
	}
	
	/**
	 * The comments list gets its own wide footer, and each row reuses or inflates a comment
	 * bubble. Load-more fetches the next page only while no comments request is pending and the
	 * event reports more comments. Tapping a comment opens its author's page.
	 */
	private void setupCommentsList() {
		vwComments = (PagingListView) findViewById(R.id.lstvw_comments);
		vwCommentsFooter = (LoadFooter) View.inflate(getContext(), R.layout.listview_footer_wide, null);
		vwComments.addFooterView(vwCommentsFooter);
		commentsAdapter = new CommentsAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null)
					convertView = View.inflate(EventDetailsPage.this.getContext(), R.layout.thewalltab_comments_item, null);

				CommentBubble bubble = (CommentBubble)convertView;
				bubble.setComment((Comment) getItem(position));
				
				return convertView;
			}
		};
		vwComments.setAdapter(commentsAdapter);
        vwComments.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {
			@Override
			public void onLoadMoreContent() {
            	if(eventDetailsRequest == null && event.hasMoreComments())
            		loadComments(event.getCommentsPagesLoaded() + 1);
			}
        });
        vwComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View vw, int position, long id) {
				// The load footer is a row too, with no comment behind it.
				if(vwComments.getItemAtPosition(position) instanceof Comment)
					Backstage.displayPage(new UserDetailsPage(getContext(), (((Comment) vwComments.getItemAtPosition(position)).getFrom())));
			}
		});

		listenCommentEditor();
	}
	
	/**
	 * A key-down Enter in the comment box, or a tap on the send button when the layout has one,
	 * posts the box's text. The key listener consumes only Enter-down, so other keys still reach
	 * the field.
	 */
	private void listenCommentEditor() {
		((EditText) findViewById(R.id.txtvw_post_comment)).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View vw, int keyCode, KeyEvent ev) {
				if(ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					postComment(vw);
					return true;
				}
				return false;
			}
		});
		Button btnSend = (Button) findViewById(R.id.btn_send);
		if(btnSend != null)
			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btn) {
					postComment(findViewById(R.id.txtvw_post_comment));
				}
			});
	}

	/**
	 * CommentPostingHelper gets the request through getAPIRequest with the typed text. After a
	 * post succeeds, comments reload from page 1 and the change is passed up through
	 * subpageEventChangeListener.
	 */
	protected void postComment(View vw) {
		CommentPostingHelper.postComment((TextView)vw, new CommentPostingHelper.CommentPostedListener() {
			@Override
			public void onCommentPosted(BackgroundHttpRequest apiRequest) {
				loadComments(1);
				subpageEventChangeListener.onEventChanged(event);
			}
			
			@Override
			public BackgroundHttpRequest getAPIRequest(String commentText) {
				return new CommentEventRequest(event.getId(), event.getMediaId(), commentText);
			}
		});
	}
	
	/**
	 * Comments come from the event details request at 7 per page. The result is applied to the
	 * event that was current when the call was made. The footer and request-field handling follow
	 * the same flow as loadAttendees.
	 */
	protected void loadComments(int page) {
		final EventItem requested = event;
		eventDetailsRequest = new EventDetailsRequest(event.getId(), page, 7);
		eventDetailsRequest.fire(new BackgroundHttpRequest.ResponseHandler() {
			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				((EventDetailsRequest)apiRequest).updateEvent(requested);
				eventDetailsRequest = null;
				commentsAdapter.notifyDataSetChanged();
				vwCommentsFooter.setStatus(event.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
				vwComments.requestLayout();
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
				eventDetailsRequest = null;
				vwCommentsFooter.setStatus(event.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
				ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
			}
		});
		vwCommentsFooter.setStatus(LoadFooter.Status.LOADING);
	}
	
	/**
	 * Grid cells for the attendees. When the join cell is enabled it takes position 0 and every
	 * attendee shifts by one. For example, with 5 attendees loaded getCount is 6, and position 3
	 * shows attendee 2.
	 */
	protected class AttendeesListAdapter extends BaseAdapter {
		
		public AttendeesListAdapter() {}
	
		private boolean joinButtonVisible;
		public void enableJoinButton(boolean enable) {
			this.joinButtonVisible = enable;
		}
		public boolean isJoinButtonVisible() {
			return joinButtonVisible;
		}
		
		@Override
		public int getCount() {
			if(event != null) {
				int attendeeOffset = (joinButtonVisible ? 1 : 0);
				return event.getAttendeesLoaded() + attendeeOffset;
			}
			else return 0;
		}
	
		@Override
		public UserItem getItem(int position) {
			// With the join cell shown, position 0 has no user behind it, so this returns null and
			// getItemId returns 0.
			return (position == 0 && joinButtonVisible ? null : event.getAttendee(position - (joinButtonVisible ? 1 : 0)));
		}
	
		@Override
		public long getItemId(int position) {
			return (position == 0 && joinButtonVisible ? 0 : event.getAttendee(position - (joinButtonVisible ? 1 : 0)).getHandle());
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
				convertView = View.inflate(getContext(), R.layout.bandtab_event_attendeecell, null);
			
			BandTabEventViewCell cell = (BandTabEventViewCell) convertView;
			
	    	// The join cell receives the event and the forwarding listener, so joining is reported
	    	// through eventChangeListener.
	    	if(position == 0 && joinButtonVisible) {
	    		cell.setOwnEvent(event.isParticipating());
	    		cell.enableJoinButton(event);
	    		cell.setEventChangeListener(subpageEventChangeListener);
	    	} else {
		    	cell.setParticipant(event.getAttendee(position - (joinButtonVisible ? 1 : 0)));
	    	}
			return convertView;
		}
	}
	
	/**
	 * Receives event changes from the join cell and from posted comments; it may stay null.
	 */
	public void setEventChangeListener(EventChangeListener listener) {
		this.eventChangeListener = listener;
	}
	public static interface EventChangeListener {
		public void onEventChanged(EventItem event);
	}

	/**
	 * Shows a cancelable progress dialog and asks the shared location provider for a fix.
	 * Cancelling removes the pending location request, and if asyncGetLocation returns false the
	 * dialog is closed at once.
	 */
	protected void checkinToEvent() {
		progressDialog = ProgressHelper.createProgressDialog(getContext(), R.string.Checking_in_waiting_for_location_dots, true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progressDialog.dismiss();
				progressDialog = null;
				Backstage.locationProvider.removeLocationRequestFor(locationListener);
			}
		});
		if(!Backstage.locationProvider.asyncGetLocation(getContext(), locationListener) && progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Sends the fix as a confirmParticipant call for this event. The coordinates are formatted
	 * with Locale.US to six decimals, so the separator is always a dot; for example, 52.5 is sent
	 * as 52.500000.
	 */
	protected void sendConfirmation(final Location location) {
		// A check-in left waiting for GPS to be turned on has no progress dialog any more
		if(progressDialog != null)
			progressDialog.setMessage(getContext().getString(R.string.Checking_in_sending_confirmation_dots));
        APIRequestManager.perform(new XMLRequest() {
			@Override public String getCommand() { return "event"; }
			@Override public String getParams() {
				return new HTTPQueryBuilder()
					.add("bandId", "75")
					.add("a", "confirmParticipant")
					.add("id", event.getId())
					.add("latitude", String.format(Locale.US, "%.6f", location.getLatitude()))
					.add("longitude", String.format(Locale.US, "%.6f", location.getLongitude()))
					.toString();
			}
		}, new BackgroundHttpRequest.ResponseHandler() {
			@Override
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				APIResponseXMLHandler.Node resultNode = ((XMLRequest)apiRequest).getResponseNode();
				// Only an event node in the response updates the event. Check-in is reported as
				// done only if the event then says it is confirmed; otherwise the same error as a
				// location failure is shown.
				if(resultNode.hasChild("event"))
					event.update(resultNode.getChild("event"));
				if(event.isConfirmed()) {
					Toast toast = Toast.makeText(getContext(), R.string.Checked_in, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					ErrorHandler.displayError(getContext(), getContext().getString(R.string.Failed_to_check_in_to_show));
				}
			}
			
			@Override
			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
			}
		});
	}
}

/*
 * Shows a band's members and shows as two paging lists inside a view animator, switched by a
 * two-button segmented toolbar. Each list fetches pages of seven items through background API
 * requests. The request in flight is kept in a field that is cleared on success or failure.
 * Members load on the first activation of the page. Shows load when their segment is chosen or
 * when the shows list asks for more content, and never while a shows request is already tracked.
 * Tapping a loaded item opens a details page, and an event details page reports edits back so the
 * shows list redraws.
 */
package com.galtavia.backstage.ui.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ViewAnimator;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.BandEventsRequest;
import com.galtavia.backstage.api.BandMembersRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.EventItem;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.LoadFooter;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.SegmentedControl;
import com.galtavia.backstage.ui.adapters.EventsAdapter;
import com.galtavia.backstage.ui.adapters.UsersAdapter;
import com.galtavia.backstage.ui.pages.EventDetailsPage;
import com.galtavia.backstage.ui.pages.UserDetailsPage;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.PageableArrayList;

public class BandTabPage extends NavigatableTabPage {

    /**
     * Holds the members and shows sub-pages; selectSegment picks which one is displayed.
     */
    protected ViewAnimator vwSubPages;
    protected PagingListView vwMembersList;
    protected PagingListView vwShowsList;

    protected UsersAdapter bandMembersAdapter;
    protected EventsAdapter eventsAdapter;

    /**
     * Non-null while a members request is running; onPageActivate checks it so a second activation
     * does not start another request.
     */
    protected BandMembersRequest loadBandMembersRequest;
    /**
     * Non-null while a shows request is running; updateShowsList starts nothing new until
     * onSuccess or onFailure clears it.
     */
    protected BandEventsRequest loadEventsRequest;

    protected PageableArrayList<UserItem> bandMembers;
    /**
     * Stays null until the first updateShowsList call creates it and hands it to the adapter.
     */
    protected PageableArrayList<EventItem> events;

    /**
     * Opened event pages get this listener, so an edited event makes the adapter rebuild its rows
     * and the list redraw.
     */
    protected EventDetailsPage.EventChangeListener eventChangedListener = new EventDetailsPage.EventChangeListener() {
        @Override
        public void onEventChanged(EventItem event) {
            eventsAdapter.notifyDataSetChanged();
            vwShowsList.invalidate();
        }
    };

    public BandTabPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The sub-page animator is looked up before the toolbar listener is installed, because
        // selectSegment reads it on every segment change.
        vwSubPages = (ViewAnimator) findViewById(R.id.vw_subpages);
        initToolbar();
        initMembersSegment();
        initShowsSegment();
    }

    protected void initMembersSegment() {
        // Seven items per page; requests ask for page getPagesLoaded() + 1, so with no pages
        // loaded the first request is page 1 of size 7.
        bandMembers = new PageableArrayList<UserItem>(7);
        vwMembersList = (PagingListView) findViewById(R.id.vw_members_list);
        bandMembersAdapter = new UsersAdapter(bandMembers, getContext());
        vwMembersList.setAdapter(bandMembersAdapter, true);
        vwMembersList.setVerticalScrollBarEnabled(false);
        vwMembersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View vw, int position, long id) {
                // Positions past the last loaded member are skipped, so only rows backed by a
                // member open a details page.
                if (position < bandMembers.size()) {
            		UserItem currentBandMember = (UserItem) bandMembersAdapter.getItem(position);
                    Backstage.displayPage(new UserDetailsPage(getContext(), currentBandMember));
                }
            }

        });
    }

    private void initShowsSegment() {
        vwShowsList = (PagingListView) findViewById(R.id.vw_shows_list);
        eventsAdapter = new EventsAdapter(getContext(), true);
        vwShowsList.setAdapter(eventsAdapter, true);

        // Each load-more request goes through updateShowsList, which fetches only when no shows
        // request is running and more pages remain.
        vwShowsList.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {
            @Override
            public void onLoadMoreContent() {
                updateShowsList();
            }
        });
        vwShowsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View item, int position, long id) {
                if (position < events.size()) {
                    EventDetailsPage page = new EventDetailsPage(getContext(), events.get(position));
                    page.setEventChangeListener(eventChangedListener);
                    // The page opens inside this tab's own navigation, with the Shows string
                    // passed alongside it.
                    BandTabPage.this.displayPage(page, getContext().getString(R.string.Shows));
                }
            }
        });
    }

    protected void initToolbar() {
        // Button 0 is members and button 1 is shows, matching the values that selectSegment
        // handles.
        SegmentedControl segm = (SegmentedControl) findViewById(R.id.sgmvw_control);
        segm.setButtonText(0,getContext().getString(R.string.btn_members));
        segm.setButtonText(1,getContext().getString(R.string.btn_shows));

        segm.setSegmentChangeListener(new SegmentedControl.SegmentChangeListener() {
            @Override
            public void onChange(int newSelectedSegment) {
                selectSegment(newSelectedSegment);
            }
        });
    }

    /**
     * The child is found by id and then by index, so the order of the animator's children does not
     * matter. Choosing shows also calls updateShowsList, which creates the list on first use. Any
     * other segment value changes nothing.
     */
    protected void selectSegment(int newSelectedSegment) {
        if (newSelectedSegment == 0) {
            vwSubPages.setDisplayedChild(vwSubPages.indexOfChild(vwSubPages.findViewById(R.id.vw_page_members)));
        } else if (newSelectedSegment == 1) {
            vwSubPages.setDisplayedChild(vwSubPages.indexOfChild(vwSubPages.findViewById(R.id.vw_page_shows)));
            updateShowsList();
        }
    }

    @Override
    public void onPageActivate() {
        // Members load only on the first activation; later activations keep the list already
        // fetched, or wait for the request already running.
        if (bandMembers.getPagesLoaded() == 0 && loadBandMembersRequest == null) {
            updateMembersList();
        }
    }

    @Override
    public void onPageDeactivate() {
        // Leaving the page closes any pushed child pages and puts the toolbar back on segment 0,
        // the members segment.
        closeChildren();
        moveToolbarSegment(0);
    }

    protected void updateMembersList() {
        vwMembersList.getFooterView().setStatus(LoadFooter.Status.LOADING);
        // In this class the method runs only from onPageActivate with zero pages loaded, so it
        // always asks for page 1.
        loadBandMembersRequest = new BandMembersRequest(bandMembers.getPagesLoaded() + 1, bandMembers.getPageSize());
        loadBandMembersRequest.fire(new BackgroundHttpRequest.ResponseHandler() {
            @Override
            public void onSuccess(BackgroundHttpRequest bhr) {
                // The footer is set to DONE whether or not more members exist, since the members
                // list has no load-more listener.
                vwMembersList.getFooterView().setStatus(LoadFooter.Status.DONE);
                loadBandMembersRequest = null;
                ((BandMembersRequest) bhr).getUsers(bandMembers);
                bandMembersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(BackgroundHttpRequest bhr, String errorMessage) {
                // Clearing the field while the page count is still zero lets the next activation
                // try again.
                loadBandMembersRequest = null;
                vwMembersList.getFooterView().setStatus(LoadFooter.Status.DONE);
                ErrorHandler.handleAPIError(getContext(), (APIRequest) bhr);
            }
        });
    }

    public void updateShowsList() {
        // Lazy creation means the shows data is fetched only when the user actually asks for it.
        if (events == null) {
            events = new PageableArrayList<EventItem>(7);
            eventsAdapter.setEvents(events);
        }

        if (loadEventsRequest == null && events.hasMorePages()) {
            // Start retrieving events
            loadEventsRequest = new BandEventsRequest(events.getPagesLoaded() + 1, events.getPageSize());
            loadEventsRequest.fire(new BackgroundHttpRequest.ResponseHandler() {
                @Override
                public void onSuccess(BackgroundHttpRequest bhr) {
                    ((BandEventsRequest) bhr).loadBandEvents(events);
                    loadEventsRequest = null;
                    vwShowsList.getFooterView().setStatus(events.hasMorePages() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
                    eventsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(BackgroundHttpRequest bhr, String errorMessage) {
                    loadEventsRequest = null;
                    // On failure the page count is unchanged, so a list that still has pages keeps
                    // its STAYHERE footer and can retry.
                    vwShowsList.getFooterView().setStatus(events.hasMorePages() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
                    ErrorHandler.handleAPIError(getContext(), (APIRequest) bhr);
                }

            });
            vwShowsList.getFooterView().setStatus(LoadFooter.Status.LOADING);
        }
    }
}

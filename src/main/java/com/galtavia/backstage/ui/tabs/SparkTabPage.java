/*
 * Every content load goes through updateContent, whether from a segment switch, a filter page
 * change, a search, list paging or the gallery paging item. It fires a SparksRequest of page size
 * 7 for the filter's next page, or page 1 on refresh, and records it in requests. onSuccess and
 * onFailure act only on the request still recorded, clear it and dismiss the loading dialog, then
 * fill the filter's list and update the gallery selection or the list footer. Both adapters read
 * from the shared filteredSparksCollections map keyed by filter. Subclasses supply the filters,
 * navigation pages and gallery views.
 */
package com.galtavia.backstage.ui.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galtavia.backstage.LoginManager;
import com.galtavia.backstage.R;
import com.galtavia.backstage.SparkUpdateListener;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.SparksRequest;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.ui.LoadFooter;
import com.galtavia.backstage.ui.NavigationControl;
import com.galtavia.backstage.ui.NewsTabGalleryItem;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.SegmentedControl;
import com.galtavia.backstage.ui.adapters.FilteredSparksAdapter;
import com.galtavia.backstage.ui.pages.RefreshablePage;
import com.galtavia.backstage.ui.pages.SparkDetailsPage;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.PageableArrayList;
import com.galtavia.backstage.util.ProgressHelper;

import java.util.HashMap;

/**
 * Two segments: a "latest" gallery and a custom list with switchable filters. Pages are cached per
 * filter, and at most one request per filter is pending at a time; a dropped one's answer is
 * ignored.
 */
abstract public class SparkTabPage extends NavigatableTabPage implements BackgroundHttpRequest.ResponseHandler, SparkUpdateListener, LoginManager.LoginResponseHandler, RefreshablePage {
    /**
     * Passed to both adapters, which each read the list for their current filter; search and
     * logout remove entries so the next load starts afresh.
     */
    protected HashMap<SparksRequest.ContentFilter, PageableArrayList<Spark>> filteredSparksCollections;
    /**
     * Holds only pending requests: an entry is added when a request is fired and removed in
     * requestComplete, or when a new search or a logout drops it.
     */
    protected HashMap<SparksRequest.ContentFilter, SparksRequest> requests;
    protected ViewAnimator vwLatestAndCustomArea;
    protected EditText customSearch;
    protected PagingListView vwCustomContentList;
    protected NavigationControl vwCustomFilterNavigation;
    protected Gallery glrvwSparks;
    protected ProgressDialog dlgLoading;
    protected FilteredSparksAdapter galleryAdapter;
    protected FilteredSparksAdapter customFilterAdapter;
    /**
     * Row id from the gallery's last selection; 0 means none, and then a gallery reload restores
     * the selection by position instead.
     */
    protected long selectedGalleryItemId;
    /**
     * Spark id set by sparkUpdated; it wins over selectedGalleryItemId for the next gallery reload
     * only and is then reset to 0.
     */
    protected long selectAfterReload;

    public SparkTabPage(Context context) {
        super(context);
    }

    public SparkTabPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        commonUISetup();
        postCreate();
    }

    protected abstract int getMainLayoutResource();

    protected abstract void postCreate();

    /**
     * The maps are created first since both adapters take filteredSparksCollections. The
     * navigation is populated and moved to page 0 before its listener is attached, so that move
     * cannot reach SparksFilterChangeListener and start a load.
     */
    protected void commonUISetup() {
        requests = new HashMap<>();
        filteredSparksCollections = new HashMap<>();

        vwLatestAndCustomArea = (ViewAnimator) findViewById(R.id.vw_latest_and_custom_area);
        glrvwSparks = (Gallery) findViewById(R.id.glrvw_newstab_contentview);

        customSearch = (EditText) findViewById(R.id.txtvw_search);

        vwCustomFilterNavigation = (NavigationControl) findViewById(R.id.vw_navigation);
        listenForSegmentChanges();
        populateNaviControl(vwCustomFilterNavigation);
        vwCustomFilterNavigation.gotoPage(0);
        vwCustomFilterNavigation.setListener(new SparksFilterChangeListener());

        // A view from the base adapter is used when it gives one; otherwise the subclass builds
        // the item. enablePagingItem gives the gallery the item whose selection loads the next
        // page.
        galleryAdapter = new FilteredSparksAdapter(filteredSparksCollections, getContentFilterLatest()) {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                View vw = super.getView(i, convertView, viewGroup);
                if (vw == null) {
                    vw = getViewForGallery(i, convertView, viewGroup);
                }
                return vw;
            }
        };
        galleryAdapter.enablePagingItem();
        glrvwSparks.setAdapter(galleryAdapter);

        // Starts on page 0's filter, matching gotoPage(0) above.
        customFilterAdapter = new FilteredSparksAdapter(filteredSparksCollections, ((SparksNaviPageDefinition) vwCustomFilterNavigation.getPageDefinition(0)).contentFilter) {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                return getViewForList(i, convertView, viewGroup);
            }
        };
        vwCustomContentList = (PagingListView) findViewById(R.id.vw_custom_content);
        vwCustomContentList.setAdapter(customFilterAdapter, true);
        customSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                }
                // Returns false, so the action is not reported as consumed.
                return false;
            }
        });

        Button btnSearch = (Button) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
        vwCustomContentList.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {
            @Override
            public void onLoadMoreContent() {
                SparksNaviPageDefinition page = (SparksNaviPageDefinition) vwCustomFilterNavigation.getPageDefinition(vwCustomFilterNavigation.getCurrentPage());

                PageableArrayList<Spark> sparks = filteredSparksCollections.get(page.contentFilter);
                // A missing list means nothing was loaded yet; once a list has no more pages,
                // scrolling fires nothing. The load is silent, so only the footer shows progress.
                if (sparks == null || sparks.hasMorePages()) {
                    updateContent(page.contentFilter, true);
                }
            }
        });
        vwCustomContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Object tag = view.getTag();
                if (Spark.class.isInstance(tag)) {
                    // Only rows tagged with a Spark open details; the back button is labelled with
                    // the Custom string.
                    displayPage(new SparkDetailsPage(getContext(), (Spark) tag), getContext().getString(R.string.Custom));
                }
            }
        });
        glrvwSparks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting the paging item loads the next gallery page non-silently, which opens
                // a loading dialog. The row id is recorded for every selection, the paging item
                // included.
                if (galleryAdapter.isPagingItem(i)) {
                    updateContent(galleryAdapter.getContentFilter(), false);
                }
                else if (NewsTabGalleryItem.class.isInstance(view)) {
                    ((NewsTabGalleryItem) view).loadSparkDetails();
                }
                selectedGalleryItemId = l;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void listenForSegmentChanges() {
        SegmentedControl segm = (SegmentedControl) findViewById(R.id.sgmvw_control);
        segm.setSegmentChangeListener(new SegmentedControl.SegmentChangeListener() {
            @Override
            public void onChange(int newSelectedSegment) {
                selectSegment(newSelectedSegment);
            }
        });
    }

    /**
     * A segment's list loads only if it is missing or has no pages loaded, e.g. a list with 2
     * pages is just shown again. Segment 0 loads with a dialog, segment 1 silently; other values
     * are ignored.
     */
    protected void selectSegment(int newSelectedSegment) {
        if (newSelectedSegment == 0) {
            vwLatestAndCustomArea.setDisplayedChild(vwLatestAndCustomArea.indexOfChild(vwLatestAndCustomArea.findViewById(R.id.vw_subview_latest)));
            PageableArrayList<Spark> sparks = filteredSparksCollections.get(getContentFilterLatest());
            if (sparks == null || sparks.getPagesLoaded() == 0) {
                updateGalleryView();
            }
        } else if (newSelectedSegment == 1) {
            vwLatestAndCustomArea.setDisplayedChild(vwLatestAndCustomArea.indexOfChild(vwLatestAndCustomArea.findViewById(R.id.vw_subview_custom)));
            SparksNaviPageDefinition page = (SparksNaviPageDefinition) vwCustomFilterNavigation.getPageDefinition(vwCustomFilterNavigation.getCurrentPage());
            PageableArrayList<Spark> sparks = filteredSparksCollections.get(page.contentFilter);
            if (sparks == null || sparks.getPagesLoaded() == 0) {
                updateListView();
            }
        }
    }

    /**
     * The search list is dropped so updateContent creates a fresh one and asks for its first page;
     * the adapter is notified so the old results vanish before the new ones arrive.
     */
    protected void performSearch() {
        if (filteredSparksCollections.containsKey(getContentFilterSearch())) {
            filteredSparksCollections.remove(getContentFilterSearch());
        }
        // A search still pending is dropped with its list, so the new text is sent.
        requests.remove(getContentFilterSearch());
        customFilterAdapter.notifyDataSetChanged();
        updateContent(getContentFilterSearch(), false);
    }

    protected void updateGalleryView() {
        updateContent(getContentFilterLatest(), false);
    }

    protected void updateListView() {
        SparksNaviPageDefinition page = (SparksNaviPageDefinition) vwCustomFilterNavigation.getPageDefinition(vwCustomFilterNavigation.getCurrentPage());
        updateContent(page.contentFilter, true);
    }

    protected void updateContent(SparksRequest.ContentFilter filter, boolean silent) {
        updateContent(filter, silent, false);
    }

    /**
     * While a request for the filter is pending only the footer is set to loading, even for the
     * gallery filter, and no second request is made. Otherwise the page asked for is 1 on refresh
     * or pages loaded + 1, e.g. 2 loaded gives page 3, always with 7 items to match the list.
     * Search text is sent only when non-empty, and the request is recorded before it is fired.
     * Only a non-silent gallery load opens the dialog; other filters set the footer, and a silent
     * gallery load shows nothing.
     */
    protected void updateContent(SparksRequest.ContentFilter filter, boolean silent, boolean refresh) {
        if (requests.containsKey(filter)) {
            vwCustomContentList.getFooterView().setStatus(LoadFooter.Status.LOADING);
        } else {
            PageableArrayList<Spark> sparks = filteredSparksCollections.get(filter);
            if (sparks == null) {
                sparks = new PageableArrayList<>(7);
                filteredSparksCollections.put(filter, sparks);
            }
            SparksRequest req = new SparksRequest(filter, refresh ? 1 : (sparks.getPagesLoaded() + 1), 7);
            if (filter == getContentFilterSearch() && customSearch.getText().toString().length() > 0) {
                req.setSearchQuery(customSearch.getText().toString());
            }
            requests.put(filter, req);
            req.fire(this);
            if (filter == getContentFilterLatest() && !silent) {
                dlgLoading = ProgressHelper.createProgressDialog(getContext(), R.string.loading, true);
            } else if (filter != getContentFilterLatest()) {
                vwCustomContentList.getFooterView().setStatus(LoadFooter.Status.LOADING);
            }
        }
    }

    /**
     * The dialog is dismissed whichever filter finished.
     */
    protected void requestComplete(SparksRequest.ContentFilter filter) {
        requests.remove(filter);
        if (dlgLoading != null) {
            dlgLoading.dismiss();
            dlgLoading = null;
        }
    }

    @Override
    public void onSuccess(BackgroundHttpRequest apiRequest) {
        SparksRequest.ContentFilter filter = ((SparksRequest) apiRequest).getContentFilter();
        // A request that a new search or a logout dropped has no list to fill any more.
        if (requests.get(filter) != apiRequest) {
            return;
        }
        requestComplete(filter);
        PageableArrayList<Spark> sparks = filteredSparksCollections.get(filter);
        try {
            ((SparksRequest) apiRequest).getSparks(sparks);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (filter != getContentFilterLatest()) {
            vwCustomContentList.getFooterView().setStatus(sparks.hasMorePages() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
        }

        if (filter == getContentFilterLatest()) {
            // The position is read before notifying, so it can be restored when no id was
            // selected; otherwise selectAfterReload, used once, takes precedence over the last
            // selected id.
            int selectedIndex = glrvwSparks.getSelectedItemPosition();
            galleryAdapter.notifyDataSetChanged();
            if (selectedGalleryItemId == 0) {
                glrvwSparks.setSelection(selectedIndex);
            }
            else {
                if (selectAfterReload == 0) {
                    selectGalleryItemBySparkId(selectedGalleryItemId);
                }
                else {
                    selectGalleryItemBySparkId(selectAfterReload);
                    selectAfterReload = 0;
                }
            }
        } else if (((SparksNaviPageDefinition) vwCustomFilterNavigation.getPageDefinition(vwCustomFilterNavigation.getCurrentPage())).contentFilter == filter) {
            customFilterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailure(BackgroundHttpRequest apiRequest, String message) {
        SparksRequest.ContentFilter filter = ((SparksRequest) apiRequest).getContentFilter();
        // Answers to dropped requests are ignored here too, so no footer or error is shown for
        // them.
        if (requests.get(filter) != apiRequest) {
            return;
        }
        requestComplete(filter);
        if (filter != getContentFilterLatest()) {
            PageableArrayList<Spark> sparks = filteredSparksCollections.get(filter);
            vwCustomContentList.getFooterView().setStatus(sparks.hasMorePages() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
        }
        ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
    }

    @Override
    public void onPageActivate() {
    }

    @Override
    public void onPageDeactivate() {
        // Leaving the tab pops every pushed page and selects toolbar segment 0 with notification.
        this.closeChildren();
        this.moveToolbarSegment(0);
    }

    @Override
    public void sparkUpdated(Spark spark, long sparkId, boolean needsRefresh) {
        // Remembered even without a refresh, so whichever gallery reload comes next selects this
        // spark.
        selectAfterReload = sparkId;
        if (needsRefresh) {
            refreshContent();
        }
    }

    abstract protected void populateNaviControl(NavigationControl navi);

    abstract protected boolean isFilterSearchable(SparksRequest.ContentFilter filter);

    abstract protected SparksRequest.ContentFilter getContentFilterLatest();

    abstract protected SparksRequest.ContentFilter getContentFilterSearch();

    abstract protected View getViewForGallery(int index, View convertView, ViewGroup parent);

    protected void selectGalleryItemBySparkId(long sparkId) {
        // Scans the whole adapter, skips null items and stops at the first spark whose media id
        // matches; with no match the selection is left unchanged.
        for (int i=0;i<galleryAdapter.getCount();i++) {
            Spark spark = (Spark) galleryAdapter.getItem(i);
            if (spark == null) {
                continue;
            }
            if (spark.getMediaId() == sparkId) {
                // Selected after the reload is laid out: that layout keeps the row selected
                // before, found by its id, and would undo a selection made now.
                final int position = i;
                glrvwSparks.post(new Runnable() {
                    @Override
                    public void run() {
                        glrvwSparks.setSelection(position, true);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onLoggedIn(String username, String nickname) {
    }

    @Override
    public void onLoggedOut() {
        // Everything is cleared, pending requests too, so content reloads after the next login.
        filteredSparksCollections.clear();
        requests.clear();
        // With no id remembered, the next gallery reload restores the selection by position.
        selectedGalleryItemId = 0;
        galleryAdapter.notifyDataSetChanged();
        customFilterAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoginFailed() {
    }

    @Override
    public void refreshContent() {
        Log.d("Backstage", "refreshing content for spark id " + selectAfterReload);
        SegmentedControl segm = (SegmentedControl) findViewById(R.id.sgmvw_control);
        if (segm.getSelectedButton() == 0) {
            updateContent(getContentFilterLatest(), true, true);
        }
        else if (segm.getSelectedButton() == 1) {
            SparksNaviPageDefinition page = (SparksNaviPageDefinition) vwCustomFilterNavigation.getPageDefinition(vwCustomFilterNavigation.getCurrentPage());
            updateContent(page.contentFilter, true, true);
        }
    }

    /**
     * Ties a navigation page's title to the content filter its list loads.
     */
    protected class SparksNaviPageDefinition extends NavigationControl.PageDefinition {
        protected final SparksRequest.ContentFilter contentFilter;

        public SparksNaviPageDefinition(String title, SparksRequest.ContentFilter contentFilter) {
            super(title, 0);
            this.contentFilter = contentFilter;
        }
    }

    /**
     * Shows the search box only for searchable filters, switches the list adapter to the page's
     * filter, and either redraws the cached list or loads the filter's first page silently.
     */
    protected class SparksFilterChangeListener implements NavigationControl.ChangeListener {
        @Override
        public void onChange(int newPage) {
            SparksNaviPageDefinition page = (SparksNaviPageDefinition) vwCustomFilterNavigation.getPageDefinition(newPage);
            findViewById(R.id.vw_search_wrapper).setVisibility((isFilterSearchable(page.contentFilter) ? VISIBLE : GONE));
            findViewById(R.id.vw_subview_custom).requestLayout();
            customFilterAdapter.setContentFilter(page.contentFilter);
            if (filteredSparksCollections.containsKey(page.contentFilter)) {
                customFilterAdapter.notifyDataSetChanged();
            }
            else {
                updateContent(page.contentFilter, true);
            }
        }
    }
}

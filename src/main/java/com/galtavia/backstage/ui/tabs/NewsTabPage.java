/*
 * Concrete spark tab for band content: supplies the layout, four filter pages for the custom list,
 * BAND_NEWEST as the gallery filter and BAND_SEARCH as the search filter, and builds the gallery
 * item views. Login state switches the area between the latest gallery and a guest view, and a
 * login loads the gallery.
 */
package com.galtavia.backstage.ui.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.SparksRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.ui.NavigationControl;
import com.galtavia.backstage.ui.NewsTabGalleryItem;

public class NewsTabPage extends SparkTabPage {
    public NewsTabPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getMainLayoutResource() {
        return R.layout.newstab;
    }

    @Override
    protected void postCreate() {
        // Runs from onFinishInflate after commonUISetup, so vwLatestAndCustomArea is already set;
        // when logged out the area is left as inflated and nothing is loaded.
        if (Backstage.loginManager.isLoggedIn()) {
            setupViewForLoggedInState(true);
            updateGalleryView();
        }
    }

    @Override
    protected void populateNaviControl(NavigationControl navi) {
        // The order fixes page indexes: page 0 uses BAND_SEARCH, which is the filter commonUISetup
        // hands to the custom list adapter and selects first.
        navi.addPage(new SparksNaviPageDefinition("All Material", SparksRequest.ContentFilter.BAND_SEARCH));
        navi.addPage(new SparksNaviPageDefinition("Most Commented", SparksRequest.ContentFilter.BAND_MOST_COMMENTED));
        navi.addPage(new SparksNaviPageDefinition("Top Rated", SparksRequest.ContentFilter.BAND_TOP_RATED));
        navi.addPage(new SparksNaviPageDefinition("Most Viewed", SparksRequest.ContentFilter.BAND_MOST_VIEWED));
    }

    @Override
    protected boolean isFilterSearchable(SparksRequest.ContentFilter filter) {
        // Only the BAND_SEARCH page shows the search box, as SparksFilterChangeListener uses this
        // to set its visibility.
        return filter == SparksRequest.ContentFilter.BAND_SEARCH;
    }

    @Override
    protected SparksRequest.ContentFilter getContentFilterLatest() {
        return SparksRequest.ContentFilter.BAND_NEWEST;
    }

    @Override
    protected SparksRequest.ContentFilter getContentFilterSearch() {
        return SparksRequest.ContentFilter.BAND_SEARCH;
    }

    protected void setupViewForLoggedInState(boolean loggedIn) {
        if (loggedIn) {
            // Children are found by id and turned into an index, so this works whatever their
            // order in the layout.
            vwLatestAndCustomArea.setDisplayedChild(vwLatestAndCustomArea.indexOfChild(vwLatestAndCustomArea.findViewById(R.id.vw_subview_latest)));
        } else {
            vwLatestAndCustomArea.setDisplayedChild(vwLatestAndCustomArea.indexOfChild(vwLatestAndCustomArea.findViewById(R.id.vw_subview_guest)));
        }
    }

    @Override
    protected View getViewForGallery(final int index, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; a new one is inflated without a parent.
        NewsTabGalleryItem itemView = (NewsTabGalleryItem) convertView;
        if (itemView == null) {
            itemView = (NewsTabGalleryItem) View.inflate(getContext(), R.layout.newstab_galleryitem, null);
        }
        // Shows the spark with a 1-based position out of the count the BAND_NEWEST list reports,
        // e.g. index 0 in a list reporting 20 gives position 1 of 20.
        itemView.setSpark((Spark) galleryAdapter.getItem(index), index + 1, filteredSparksCollections.get(SparksRequest.ContentFilter.BAND_NEWEST).getItemCount());
        return itemView;
    }

    @Override
    public void onLoggedIn(String username, String nickname) {
        // The base does nothing on login; the latest view is then shown and its first load fired.
        super.onLoggedIn(username, nickname);
        setupViewForLoggedInState(true);
        updateGalleryView();
    }

    @Override
    public void onLoggedOut() {
        // The base clears all lists and pending requests before the guest view is shown.
        super.onLoggedOut();
        setupViewForLoggedInState(false);
    }
}

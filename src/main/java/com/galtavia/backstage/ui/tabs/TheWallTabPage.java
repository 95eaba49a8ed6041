/*
 * Shows a public wall of Spark items in a gallery, with navigation pages for several content
 * filters, of which PUBLIC_SEARCH is the only searchable one. The SparkTabPage base drives loading
 * and calls the overridden hooks to get the layout, the filters and the per-item views. Each
 * gallery cell binds a Spark and two shared click listeners: one launches MediaActivity with the
 * Spark's media or text, the other pushes a SparkDetailsPage.
 */
package com.galtavia.backstage.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.SparksRequest.ContentFilter;
import com.galtavia.backstage.app.MediaActivity;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.ui.NavigationControl;
import com.galtavia.backstage.ui.TheWallGalleryItem;
import com.galtavia.backstage.ui.pages.SparkDetailsPage;
import com.galtavia.backstage.util.PageableArrayList;

public class TheWallTabPage extends SparkTabPage {

    public TheWallTabPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected int getMainLayoutResource() {
        return R.layout.thewalltab;
    }

    @Override
    protected void postCreate() {
    }
    
    @Override
    public void onPageActivate() {
        super.onPageActivate();
        
        // The collection cached under the latest filter (PUBLIC_NEWEST) decides whether to load. A
        // refresh happens only when nothing is cached or no page of it has loaded yet, so
        // returning to the tab keeps content that has already loaded.
        PageableArrayList<Spark> sparks = this.filteredSparksCollections.get(getContentFilterLatest());
        if(sparks == null || sparks.getPagesLoaded() == 0)
            this.updateGalleryView();
    }
    
    @Override
    protected void populateNaviControl(NavigationControl navi) {
        // Pages appear in this order, and each maps a label to the filter used for its request.
        navi.addPage(new SparksNaviPageDefinition("Top Rated", ContentFilter.PUBLIC_TOP_RATED));
        navi.addPage(new SparksNaviPageDefinition("My Material", ContentFilter.MY_SPARKS));
        navi.addPage(new SparksNaviPageDefinition("Most Commented", ContentFilter.PUBLIC_MOST_COMMENTED));
        navi.addPage(new SparksNaviPageDefinition("Most Viewed", ContentFilter.PUBLIC_MOST_VIEWED));
        navi.addPage(new SparksNaviPageDefinition("All Material", ContentFilter.PUBLIC_SEARCH));
    }

    @Override
    protected boolean isFilterSearchable(ContentFilter filter) {
        return filter == ContentFilter.PUBLIC_SEARCH;
    }
    
    @Override
    protected ContentFilter getContentFilterLatest() {
        return ContentFilter.PUBLIC_NEWEST;
    }
    
    @Override
    protected ContentFilter getContentFilterSearch() {
        return ContentFilter.PUBLIC_SEARCH;
    }

    //
    // Gallery
    //
    
    @Override
    protected View getViewForGallery(int index, View convertView, ViewGroup parent) {
        // Cells are recycled: a new item layout is inflated only when the gallery has none to
        // reuse, and the rebinding below overwrites the old Spark.
        if(convertView == null)
            convertView = View.inflate(getContext(), R.layout.thewalltab_gallery_item, null);
            

        TheWallGalleryItem sparkView = (TheWallGalleryItem) convertView.findViewById(R.id.spark_content);
        
        Spark spark = (Spark) galleryAdapter.getItem(index);
        sparkView.setSpark(spark);
        sparkView.setClickListeners(commentsBtnClickListener, sparkOpenClickListener);
        
        return convertView;
    }
    
    private View.OnClickListener sparkOpenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both listeners read the Spark from the clicked view's tag, so they rely on the
            // gallery item storing it there.
            Spark spark = (Spark) v.getTag();

            Intent i = new Intent(getContext(), MediaActivity.class);
            // With a MIME type, the media URL and type become the intent data; without one,
            // MediaActivity gets only the description as text.
            if(spark.getMediaMimeType() != null)
                i.setDataAndType(Uri.parse(spark.getMediaUrl()), spark.getMediaMimeType());
            else
                i.putExtra(MediaActivity.INTENT_SPARK_TEXT, spark.getDescription());
            
            getContext().startActivity(i);
        }
    };
    
    private View.OnClickListener commentsBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayPage(new SparkDetailsPage(getContext(), (Spark)v.getTag()));
        }
    };
}

/*
 * Sends a rating of 1 or 5 for the current spark when a thumbs button is tapped, then refreshes
 * the related rating widget from the updated spark. defaultAttach builds one listener and wires it
 * to whichever thumbs buttons exist in a layout. SparkProvider supplies the spark at click time
 * and is told after a successful update. A progress dialog covers the request, and either callback
 * dismisses it.
 */
package com.galtavia.backstage.ui;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.RateSparkRequest;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.ProgressHelper;

class RatingButtonsListener implements View.OnClickListener 
{
    /**
     * Supplies the spark to rate at each click and is called back after that spark has been
     * updated from the server's response.
     */
    public interface SparkProvider {
        public Spark getSpark();
        public void onSparkUpdated();
    }
    
    /**
     * May be null when the layout has no rating view; the success and failure paths both check for
     * that.
     */
    protected RatingView vwRelatedRating;
    protected SparkProvider sparkProvider;
    
    /**
     * Either thumbs button may be missing from the layout; only the ones found get the shared
     * listener.
     */
    public static void defaultAttach(View root, SparkProvider sparkProvider) 
    {
        RatingButtonsListener listener = new RatingButtonsListener((RatingView)root.findViewById(R.id.vw_rating), sparkProvider);
        
        ImageButton btnThumbsDown = (ImageButton) root.findViewById(R.id.btn_thumbs_down);
        if (btnThumbsDown != null)
            btnThumbsDown.setOnClickListener(listener);
        
        ImageButton btnThumbsUp = (ImageButton) root.findViewById(R.id.btn_thumbs_up);
        if (btnThumbsUp != null)
            btnThumbsUp.setOnClickListener(listener);
    }
    
    
    public RatingButtonsListener(RatingView vw, SparkProvider sparkProvider)
    {
        vwRelatedRating = vw;
        this.sparkProvider = sparkProvider;
    }
    
    @Override
    public void onClick(final View v)
    {
        // Without a provider there is no spark to rate, so the click is ignored before any dialog
        // is created.
        if (sparkProvider == null)
            return;
        
        final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(v.getContext(), R.string.rating_item_dots, false);
        final Spark spark = sparkProvider.getSpark();
        // Any view other than the thumbs-down button rates 5, so the thumbs-up button maps to the
        // top value.
        int rating = v.getId()==R.id.btn_thumbs_down? 1 : 5;
        
        Log.d("Backstage", String.format("rating item %d with %d", spark.getMediaId(), rating));
        
        RateSparkRequest req = new RateSparkRequest(spark.getMediaId(), rating);
        req.fire(new BackgroundHttpRequest.ResponseHandler() {

            @Override
            public void onSuccess(BackgroundHttpRequest apiRequest)
            {
                progressDialog.dismiss();
                
                ((RateSparkRequest)apiRequest).updateSpark(spark);
                
                // The spark has already been updated from the response, so its count and total are
                // what the widget shows.
                if (vwRelatedRating != null)
                    vwRelatedRating.setRating(spark.getRatingNum(), spark.getRatingTotal());
                
                sparkProvider.onSparkUpdated();
            }

            @Override
            public void onFailure(BackgroundHttpRequest apiRequest, String reason)
            {
                progressDialog.dismiss();
                // Falls back to the clicked view's context when there is no rating view.
                ErrorHandler.handleAPIError(vwRelatedRating != null ? vwRelatedRating.getContext() : v.getContext(), (APIRequest)apiRequest);                
            }
                    
        });
        
        // The dialog is shown after the request is fired; both callbacks dismiss it.
        progressDialog.show();
    }
}

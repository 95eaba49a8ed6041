/*
 * Shows one spark in a header above a paging list of its comments, loading comments seven per page
 * through SparkDetailsRequest. Built from a spark, it shows that spark at once and fetches its
 * next page. Built from an id, it starts empty and fills the header, title and adapter when the
 * first response arrives. The detailsRequest field marks a request in flight, and a sent comment
 * is merged into the header's spark before the list is redrawn.
 */
package com.galtavia.backstage.ui.pages;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.CommentSparkRequest;
import com.galtavia.backstage.api.SparkDetailsRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Comment;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.ui.LoadFooter;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.SparkViewHeader;
import com.galtavia.backstage.ui.adapters.CommentsAdapter;
import com.galtavia.backstage.ui.adapters.SparkViewCommentsAdapter;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.Formatter;

public class SparkDetailsPage extends LinearLayout implements BackstagePage {
   protected CommentsAdapter commentsAdapter;
   protected SparkViewHeader sparkViewHeader;
   protected PagingListView sparkView;
   /**
    * Non-null while a details request is in flight: set just before firing and cleared by both
    * response handlers.
    */
   protected SparkDetailsRequest detailsRequest;
   /**
    * Stays null when the page is built from an id until a response supplies the spark; updateView
    * and initializeView skip their spark work while it is null.
    */
   Spark spark;
   
   public SparkDetailsPage(Context context, Spark spark) {
      super(context);
      // Set before the layout and views are built, because initializeView and updateView read it.
      this.spark = spark;
      inflate(context, R.layout.common_toolbar_with_paginglist_layout, this);
      initializeView();
      updateView();
      requestSparkUpdate(spark);
   }
   
   public SparkDetailsPage(Context context, long sparkId) {
      super(context);
      inflate(context, R.layout.common_toolbar_with_paginglist_layout, this);
      initializeView();
      // spark is still null here, so this does nothing until the first response arrives.
      updateView();
      requestSparkUpdate(sparkId);
   }
   
   @Override
   public void onPageActivate() {
      // just needed to implement this interface
   }

   @Override
   public void onPageDeactivate() {
      // Stops media playback in the header when the page is deactivated.
      sparkViewHeader.stopMediaPlayback();
   }

   protected void initializeView() {
      sparkView = (PagingListView) findViewById(R.id.vw_list);
      sparkView.setDivider(null);
      sparkView.setDividerHeight(0);
      sparkView.setVerticalScrollBarEnabled(false);
      sparkViewHeader = new SparkViewHeader(getContext());
      sparkView.addHeaderView(sparkViewHeader);
      
      commentsAdapter = new SparkViewCommentsAdapter(getContext());
      
      if (spark != null) {
         commentsAdapter.setItem(spark);
      }
      
      sparkView.setAdapter(commentsAdapter, true);

      listenForCommentSend();
      // A further page is requested only when no request is pending (detailsRequest == null) and
      // the spark, which a failed first load by id leaves unknown, reports more comments.
      sparkView.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {
         @Override
         public void onLoadMoreContent() {
            Spark spark = sparkViewHeader.getSpark();
            
            if (detailsRequest == null && spark != null && spark.hasMoreComments()) {
               requestSparkUpdate(spark);
            }
         }
      });
      
      sparkView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View vw, int position, long id) {
            // Rows carry their data in the view tag; only a Comment tag opens the commenter's user
            // page, and any other row does nothing.
            Object obj = vw.getTag();
            
            if (Comment.class.isInstance(obj)) {
               Backstage.displayPage(new UserDetailsPage(getContext(), ((Comment) obj).getFrom()));
            }
         }
      });
   }

   protected void updateView() {
      if (spark != null) {
         // The second argument is true when the spark's author handle differs from the logged-in
         // user's handle.
         sparkViewHeader.setSpark(spark, spark.getFromUser().getHandle() != Backstage.loginManager.getLoggedInUserHandle());
         
         BackstageToolbar toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);
         toolbar.setTitle(Formatter.getDateForTitle(getContext(), spark.getCreated()));
      }
   }

   protected void requestSparkUpdate(final Spark spark) {
      // Asks for the page after those already loaded, seven comments per page: with two pages
      // loaded this requests page 3. The parameter hides the field of the same name.
      SparkDetailsRequest req = new SparkDetailsRequest(spark.getMediaId(), true, spark.getCommentsPagesLoaded() + 1, 7);
      
      BackgroundHttpRequest.ResponseHandler handler = new BackgroundHttpRequest.ResponseHandler() {
         public void onSuccess(BackgroundHttpRequest apiRequest) {
            ((SparkDetailsRequest) apiRequest).loadDetailsInto(spark);
            detailsRequest = null;
            commentsAdapter.notifyDataSetChanged();
            // The footer stays ready for more while the spark reports more comments, and shows
            // done otherwise.
            sparkView.getFooterView().setStatus(spark.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
            sparkView.requestLayout();
            Backstage.requestNotifications(getContext());
         }

         public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
            // On failure the footer returns to the state matching the spark's comment count, so
            // scrolling to the end can ask again.
            sparkView.getFooterView().setStatus(spark.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
            detailsRequest = null;
            ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
         }
      };

      // Marked pending before firing, so a load-more that arrives meanwhile is ignored; the footer
      // shows loading once the request is fired.
      detailsRequest = req;
      req.fire(handler);
      sparkView.getFooterView().setStatus(LoadFooter.Status.LOADING);
   }

   protected void requestSparkUpdate(long sparkId) {
      // A spark known only by id starts from page 1 with seven comments.
      SparkDetailsRequest req = new SparkDetailsRequest(sparkId, true, 1, 7);
      
      BackgroundHttpRequest.ResponseHandler handler = new BackgroundHttpRequest.ResponseHandler() {
         public void onSuccess(BackgroundHttpRequest apiRequest) {
            // The field is replaced with the loaded spark, which may be null; the header, adapter
            // and footer are only updated when it is not.
            spark = ((SparkDetailsRequest) apiRequest).loadSpark();
            detailsRequest = null;
            
            if (spark != null) {
               ((SparkDetailsRequest) apiRequest).loadDetailsInto(spark);
               updateView();
               commentsAdapter.setItem(spark);
               commentsAdapter.notifyDataSetChanged();
               sparkView.getFooterView().setStatus(spark.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
               sparkView.requestLayout();
            }
            
            Backstage.requestNotifications(getContext());
         }

         public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
            // After a failed first load the spark is still null, so the footer is left showing
            // loading.
            if (spark != null) {
               sparkView.getFooterView().setStatus(spark.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
            }
            
            detailsRequest = null;
            ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
         }
      };

      detailsRequest = req;
      req.fire(handler);
      sparkView.getFooterView().setStatus(LoadFooter.Status.LOADING);
   }

   protected void listenForCommentSend() {
      sparkViewHeader.setSendListener(new SparkViewHeader.SendCommentListener() {
         @Override
         public void commentSent(CommentSparkRequest apiRequest) {
            Spark spark = sparkViewHeader.getSpark();
            // The comment response is merged into the spark the header holds, then the header,
            // list and spark-update notification are refreshed.
            apiRequest.loadDetailsInto(spark);
            updateView();
            commentsAdapter.notifyDataSetChanged();
            Backstage.notifySparkUpdate(getContext(), null);
         }
      });     
   }
}

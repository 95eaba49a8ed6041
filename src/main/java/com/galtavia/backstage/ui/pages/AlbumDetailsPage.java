/*
 * Shows one album as a page: a toolbar title and a header with cover, description, rating, buy
 * button, owned-song count and a comment editor, above a paging list that a segmented control in
 * the header switches between comments and tracks. The constructor wires all listeners, then shows
 * the comments list and requests comment page 1. Comments arrive 7 per page when the list asks for
 * more; tracks come in a single request for up to 99. The Album object is the shared state:
 * request callbacks write into it, both adapters and the header read from it, and the footer
 * status is derived from its has-more flags.
 */
package com.galtavia.backstage.ui.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.ImageRequest;
import com.galtavia.backstage.api.ImageRequestManager;
import com.galtavia.backstage.api.MusicAlbumCommentsRequest;
import com.galtavia.backstage.api.MusicAlbumSongsRequest;
import com.galtavia.backstage.api.XMLRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Album;
import com.galtavia.backstage.data.Comment;
import com.galtavia.backstage.data.SongItem;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.ui.LoadFooter;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.RatingView;
import com.galtavia.backstage.ui.SegmentedControl;
import com.galtavia.backstage.ui.adapters.CommentsAdapter;
import com.galtavia.backstage.ui.adapters.DefaultCommentsAdapter;
import com.galtavia.backstage.ui.adapters.MusicAlbumTracksAdapter;
import com.galtavia.backstage.ui.tabs.MusicTabPage;
import com.galtavia.backstage.util.CommentPostingHelper;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.HTTPQueryBuilder;
import com.galtavia.backstage.util.ProgressHelper;

public class AlbumDetailsPage extends LinearLayout {

    /**
     * Tracks which adapter is on screen; load-more and item clicks are gated on it.
     */
    private enum CONTENT {
        COMMENTS,
        TRACKS,
    }

    private PagingListView vwList;
    private CommentsAdapter commentsAdapter;
    private MusicAlbumTracksAdapter tracksAdapter;

    private BackstageToolbar toolbar;

    private ListHeaderWithAlbumInfo vwHeader;

    /**
     * Package-private and shared by every callback; several paths check it for null before use.
     */
    Album album;

    private CONTENT currentlyDisplaying;

    public AlbumDetailsPage(final Context context, final Album album) {

        super(context);
        this.album = album;

        // Must run before initializeView, since the views it looks up exist only after inflation.
        View.inflate(context, R.layout.common_toolbar_with_paginglist_layout, this);
        initializeView();
        listenSegmentedControl();
        listenForLoadMoreEvents();
        listenItemClicks();
        listenCommentEditor();

        updateView();
        loadComments(1);
    }

    private void listenForLoadMoreEvents() {

        vwList.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {

            @Override
            public void onLoadMoreContent() {

                // STAYHERE means no request is pending and more pages remain; loadComments
                // switches the footer to LOADING, so repeated scroll events do not queue duplicate
                // requests. With 2 pages loaded this requests page 3.
                if (vwList.getFooterView().getStatus() == LoadFooter.Status.STAYHERE && album != null
                        && currentlyDisplaying == CONTENT.COMMENTS) {

                    loadComments(album.getCommentsPagesLoaded() + 1);
                }
            }
        });
    }

    private void initializeView() {

        vwList = (PagingListView) findViewById(R.id.vw_list);

        vwList.setVerticalScrollBarEnabled(false);
        vwList.setBackgroundResource(R.drawable.bgr_album_info);

        vwHeader = new ListHeaderWithAlbumInfo(getContext());
        vwList.addHeaderView(vwHeader);

        toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);

        // Both adapters are built once and kept, so switching segments swaps adapters without
        // losing loaded data.
        commentsAdapter = new DefaultCommentsAdapter();
        commentsAdapter.setItem(album);

        tracksAdapter = new MusicAlbumTracksAdapter();
        tracksAdapter.setAlbum(album);

        vwList.setAdapter(commentsAdapter, true);
        currentlyDisplaying = CONTENT.COMMENTS;

    }

    private void updateView() {

        if (album != null) {

            toolbar.setTitle(album.getName());
            vwHeader.update(album);
        }
    }

    private void listenSegmentedControl() {

        ((SegmentedControl) vwHeader.findViewById(R.id.vw_content_segments)).setSegmentChangeListener(new SegmentedControl.SegmentChangeListener() {

            @Override
            public void onChange(final int newSelectedSegment) {

                // Segment 0 shows comments, segment 1 shows tracks; any other index is ignored.
                switch (newSelectedSegment) {

                    case 0:
                        changeContentListAdapter(CONTENT.COMMENTS);
                        break;
                    case 1:
                        changeContentListAdapter(CONTENT.TRACKS);
                        break;
                }
            }
        });
    }

    private void listenItemClicks() {

        vwList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> vw, final View item, final int position, final long id) {

                // Uses the tag that each row view sets instead of the position, so rows without a
                // Comment or SongItem tag, such as the header, do nothing.
                if (currentlyDisplaying == CONTENT.COMMENTS && Comment.class.isInstance(item.getTag())) {

                    Backstage.displayPage(new UserDetailsPage(vwList.getContext(), ((Comment) item.getTag()).getFrom()));
                } else if (currentlyDisplaying == CONTENT.TRACKS && SongItem.class.isInstance(item.getTag())) {

                    Backstage.displayPage(new AlbumTrackDetailsPage(getContext(), (SongItem) item.getTag()), getContext().getString(R.string.Songs));
                }
            }
        });
    }

    private void listenCommentEditor() {

        ((EditText) vwHeader.findViewById(R.id.txtvw_post_comment)).setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View vw, final int keyCode, final KeyEvent event) {

                // Reacting only to ACTION_DOWN posts once per Enter press instead of on both down
                // and up; returning true keeps Enter from inserting a newline.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    postComment(vw);
                    return true;
                }
                return false;
            }
        });

        Button btnSend = (Button) vwHeader.findViewById(R.id.btn_send);
        // The send button is optional in the header layout, so Enter is the only way to post when
        // it is absent.
        if (btnSend != null) {
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    postComment(vwHeader.findViewById(R.id.txtvw_post_comment));
                }
            });
        }
    }

    protected void postComment(final View vw) {

        // The helper reads the text from the view, builds the request through getAPIRequest and
        // calls back on success, where comment page 1 is reloaded so the new comment shows.
        CommentPostingHelper.postComment((TextView) vw, new CommentPostingHelper.CommentPostedListener() {

            @Override
            public void onCommentPosted(final BackgroundHttpRequest apiRequest) {

                loadComments(1);
            }

            @Override
            public BackgroundHttpRequest getAPIRequest(final String commentText) {

                return new XMLRequest() {

                    @Override
                    public String getCommand() {

                        return "mediaMgnt";
                    }

                    @Override
                    public String getParams() {

                        // The comment text goes in v1 and the album's media id in v2, next to the
                        // album id and a fixed bandId.
                        return new HTTPQueryBuilder()
                            .add("bandId", "75")
                            .add("a", "post")
                            .add("albumId", album.getId())
                            .add("v1", commentText)
                            .add("v2", album.getMediaId())
                            .toString();
                    }
                };
            }
        });
    }

    private void changeContentListAdapter(final CONTENT content) {

        currentlyDisplaying = content;

        // Each branch swaps the adapter and shows or hides the header's comment editor and album
        // details to match.
        switch (currentlyDisplaying) {

            case COMMENTS:
                vwList.setAdapter(commentsAdapter);
                vwHeader.vwCommentBlock.setVisibility(View.VISIBLE);
                vwHeader.vwAlbumDetails.setVisibility(View.VISIBLE);

                if (album != null) {

                    // The footer is reset from the album's flags because the tracks view may have
                    // left it in another state.
                    vwList.getFooterView().setStatus(album.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);

                    // Page 1 is requested here only if more comments exist and none were loaded
                    // yet.
                    if (album.hasMoreComments() && album.getCommentsPagesLoaded() == 0)
                        loadComments(1);
                }
                break;

            case TRACKS:
                vwList.setAdapter(tracksAdapter);
                vwHeader.vwCommentBlock.setVisibility(View.GONE);
                vwHeader.vwAlbumDetails.setVisibility(View.GONE);

                // Tracks are fetched only on the first switch, when no track page is loaded.
                if (album != null && album.getTracksPagesLoaded() == 0) {

                    vwList.getFooterView().setStatus(album.hasMoreTracks() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
                    loadTracks();
                }
                break;
        }
    }

    /**
     * Pages are 1-based and hold 7 comments each; the progress dialog is dismissed in both
     * callbacks.
     */
    private void loadComments(final int page) {

        final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(getContext(), R.string.loading, false);

        APIRequestManager.perform(new MusicAlbumCommentsRequest(album.getId(), page, 7), new BackgroundHttpRequest.ResponseHandler() {

            @Override
            public void onSuccess(final BackgroundHttpRequest apiRequest) {

                progressDialog.dismiss();
                MusicAlbumCommentsRequest req = (MusicAlbumCommentsRequest) apiRequest;
                // The request merges its comments into the album, then the header and adapter are
                // refreshed from it before the footer status is derived.
                req.updateAlbum(album);
                updateView();

                commentsAdapter.notifyDataSetChanged();
                vwList.getFooterView().setStatus(album.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
            }

            @Override
            public void onFailure(final BackgroundHttpRequest apiRequest, final String reason) {

                progressDialog.dismiss();
                // Falling back to STAYHERE lets a later scroll to the bottom retry the same page.
                vwList.getFooterView().setStatus(LoadFooter.Status.STAYHERE);
                ErrorHandler.handleAPIError(vwList.getContext(), (APIRequest) apiRequest);
            }
        });
        vwList.getFooterView().setStatus(LoadFooter.Status.LOADING);
        if (album == null)
            progressDialog.show();
    }

    private void loadTracks() {

        // A single request for page 1 with size 99; the same page and size are passed when the
        // response is merged into the album.
        APIRequestManager.perform(new MusicAlbumSongsRequest(album.getId(), 1, 99), new BackgroundHttpRequest.ResponseHandler() {

            @Override
            public void onSuccess(final BackgroundHttpRequest apiRequest) {

                album.loadMoreTracks(((XMLRequest) apiRequest).getResponseNode(), 1, 99);
                tracksAdapter.notifyDataSetChanged();
                vwList.getFooterView().setStatus(album.hasMoreTracks() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
            }

            @Override
            public void onFailure(final BackgroundHttpRequest apiRequest, final String reason) {

                vwList.getFooterView().setStatus(LoadFooter.Status.STAYHERE);
                ErrorHandler.handleAPIError(vwList.getContext(), (APIRequest) apiRequest);
            }
        });
        vwList.getFooterView().setStatus(LoadFooter.Status.LOADING);
    }

    /**
     * List header holding the album info and the comment editor; its public views let the page
     * toggle their visibility when the segment changes.
     */
    protected static class ListHeaderWithAlbumInfo extends LinearLayout {

        public EditText txtvwNewComment;
        public View vwCommentBlock;
        public View vwAlbumDetails;

        public ListHeaderWithAlbumInfo(final Context context) {

            super(context);
            View.inflate(context, R.layout.musicalbum_header_view, this);

            vwAlbumDetails = findViewById(R.id.vw_album_details);
            vwCommentBlock = findViewById(R.id.vw_post_comment_wrapper);
            txtvwNewComment = (EditText) findViewById(R.id.txtvw_post_comment);

            ((Button) findViewById(R.id.btn_buy)).setOnClickListener(MusicTabPage.buyClickListener);
        }

        public void update(final Album album) {

            // The cover bitmap is fetched in the background and set on the image view when it
            // arrives.
            ImageRequestManager.fetchBitmapAndSet(
                new ImageRequest(album.getCoverImageUrl(), getContext()),
                (ImageView) findViewById(R.id.imgvw_album_cover),
                null);
            ((TextView) findViewById(R.id.txtvw_description)).setText(album.getDescription());

            ((RatingView) findViewById(R.id.vw_rating)).setRating(album.getRating());
            final Button btnBuy = ((Button) findViewById(R.id.btn_buy));
            // INVISIBLE keeps the button's layout space when there is no buy URL; the tag carries
            // the URL to the shared buy click listener.
            btnBuy.setVisibility(album.getBuyUrl() == null ? View.INVISIBLE : View.VISIBLE);
            btnBuy.setTag(album.getBuyUrl());

            // The song count stays hidden until the album has loaded tracks; the listener fills it
            // in once they arrive.
            if (album.getTracksPagesLoaded() == 0) {

                findViewById(R.id.txtvw_songscount).setVisibility(View.INVISIBLE);

                album.loadTracks(new Album.AlbumEventListener() {

                    @Override
                    public void onTracksLoaded(final Album album) {

                        updateTracksCount(album);
                    }
                });
            } else
                updateTracksCount(album);
        }

        /**
         * Shows owned tracks against loaded tracks; for example 3 owned of 12 loaded gives "You
         * currently own 3/12 songs".
         */
        protected void updateTracksCount(final Album album) {

            findViewById(R.id.txtvw_songscount).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtvw_songscount)).setText(
                String.format("You currently own %d/%d songs",
                    Backstage.musicManager.countTracksInAlbum(album),
                    album.getTracksLoaded()));
        }
    }
}

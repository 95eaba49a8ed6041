/*
 * Shows one song as a page that switches between a paged comments list and a lyrics view inside a
 * ViewAnimator, with the list's header holding song info, the buy button, a rating control and a
 * comment editor. Comments arrive seven per page from MusicSongCommentsRequest; each response is
 * stored in the song, the adapter is refreshed, and the footer status (LOADING, STAYHERE or DONE)
 * decides whether scrolling may request another page. Rating, posting a comment and editing lyrics
 * each send a mediaMgnt XMLRequest. On success, rating shows a toast, lyrics edits update the song
 * and its view, and a posted comment reloads comments from page 1.
 */
package com.galtavia.backstage.ui.pages;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.APIResponseXMLHandler;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.MusicSongCommentsRequest;
import com.galtavia.backstage.api.XMLRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.ItemFactory;
import com.galtavia.backstage.data.SongItem;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.ui.EditTextDialog;
import com.galtavia.backstage.ui.LoadFooter;
import com.galtavia.backstage.ui.PagingListView;
import com.galtavia.backstage.ui.RatingViewWithButtons;
import com.galtavia.backstage.ui.SegmentedControl;
import com.galtavia.backstage.ui.adapters.CommentsAdapter;
import com.galtavia.backstage.ui.adapters.DefaultCommentsAdapter;
import com.galtavia.backstage.ui.tabs.MusicTabPage;
import com.galtavia.backstage.util.CommentPostingHelper;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.HTTPQueryBuilder;
import com.galtavia.backstage.util.ProgressHelper;

public class AlbumTrackDetailsPage extends LinearLayout {

	/**
	 * Tracks which page is shown; it drives segment selection and is one of the conditions for
	 * loading more comments.
	 */
	private enum CONTENT {
		COMMENTS,
		LYRICS
	};

	/**
	 * May be null; initializeView, updateView and the comments success handler check for that, and
	 * the handler fills it from a "song" node in the response.
	 */
	SongItem song;
	private PagingListView vwList;
	private ViewAnimator vwPages;
	private ListHeaderWithSongInfo vwHeader;
	private View vwLyrics;
	private CommentsAdapter commentsAdapter;
	/**
	 * The page opens on COMMENTS; load-more only pages comments while this is COMMENTS.
	 */
	private CONTENT currentlyDisplaying;

	public AlbumTrackDetailsPage(Context context, SongItem song) {
		super(context);
		this.song= song;
		// Must run before initializeView, whose findViewById calls need the inflated layout.
		inflate(context, R.layout.musicsongview, this);

		initializeView();

		listenSegmentedControl();
		listenCommentEditor();
		listenForLoadMoreEvents();
		listenRatingControl();
		listenEditLyricsButton();

		// Fills the header and lyrics before the first comments page is requested.
		updateView();
		loadComments( 1 );
	}

	private void initializeView() {
		vwList= (PagingListView) findViewById(R.id.lstvw_album);
		vwHeader= new ListHeaderWithSongInfo(getContext());
		vwList.addHeaderView(vwHeader);
		vwList.setVerticalScrollBarEnabled(false);
		vwLyrics= findViewById(R.id.vw_lyrics);
		((TextView) vwLyrics.findViewById(R.id.txtvw_lyrics)).setMovementMethod(new ScrollingMovementMethod());
		vwPages= (ViewAnimator) findViewById(R.id.vw_pages);
		commentsAdapter= new DefaultCommentsAdapter();
		vwList.setAdapter(commentsAdapter, true);
		// Set here so the load-more check works before any segment is tapped.
		currentlyDisplaying= CONTENT.COMMENTS;
		if (song != null) {
			commentsAdapter.setItem(song);
		}
	}

	private void updateView() {
		if (song != null) {
			BackstageToolbar toolbar= (BackstageToolbar) findViewById(R.id.vw_toolbar);
			toolbar.setTitle(song.getName());
			vwHeader.update(song);
			// Both null checks leave the layout's own text in place when the song lacks that
			// field.
			if (song.getLastEditedBy() != null) {
				((TextView) vwLyrics.findViewById(R.id.txtvw_lasteditedby)).setText(song.getLastEditedBy());
			}
			if (song.getLyrics() != null) {
				((TextView) vwLyrics.findViewById(R.id.txtvw_lyrics)).setText(song.getLyrics());
			}

			/* an owned song gets the "owned" backgrounds and no buy button */
			if (Backstage.musicManager.isOwned(song)) {
				// Runs after vwHeader.update has set the buy button's visibility, so an owned song
				// stays without the button even if it has a buy URL.
				vwHeader.findViewById(R.id.vw_song_details).setBackgroundResource(R.drawable.bgr_songdetails_owned);
				findViewById(R.id.vw_lyrics_background).setBackgroundResource(R.drawable.bgr_lyrics_owned);
				((ImageButton) vwHeader.findViewById(R.id.btn_buy)).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The header and the lyrics view each hold a segmented control with the same id, and both
	 * share this listener: segment 0 shows comments, 1 shows lyrics, and any other value is
	 * ignored.
	 */
	private void listenSegmentedControl() {
		SegmentedControl.SegmentChangeListener listener= new SegmentedControl.SegmentChangeListener() {

			@Override
			public void onChange(int newSelectedSegment) {
				switch (newSelectedSegment) {
				case 0:
					changeContentListAdapter(CONTENT.COMMENTS);
					break;
				case 1:
					changeContentListAdapter(CONTENT.LYRICS);
					break;
				}
			}
		};
		((SegmentedControl) vwHeader.findViewById(R.id.sgmvw_me_segments)).setSegmentChangeListener(listener);
		((SegmentedControl) vwLyrics.findViewById(R.id.sgmvw_me_segments)).setSegmentChangeListener(listener);
	}

	private void changeContentListAdapter(CONTENT content) {
		currentlyDisplaying= content;
		switch (currentlyDisplaying) {
		case COMMENTS:
			((SegmentedControl) vwHeader.findViewById(R.id.sgmvw_me_segments)).setSelectedButton(0);
			// The child index is looked up from the view id, so the order of children in the
			// layout does not matter.
			vwPages.setDisplayedChild(vwPages.indexOfChild(vwPages.findViewById(R.id.lstvw_album)));
			// STAYHERE lets the load-more listener fire; DONE stops it.
			if (song != null) {
				/* set initial footer status */
				vwList.getFooterView().setStatus(song.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);

				// we may already have loaded the first comments page, otherwise we'll load it now
				if (song.hasMoreComments() && song.getCommentsPagesLoaded() == 0) {
					// More comments but zero pages loaded means no first page has been stored yet,
					// for example when an earlier request failed.
					loadComments(1);
				}
			} else {
				// no song yet: load the first comments page
				loadComments(1);
			}
			break;
		case LYRICS:
			((SegmentedControl) vwLyrics.findViewById(R.id.sgmvw_me_segments)).setSelectedButton(1);
			vwPages.setDisplayedChild(vwPages.indexOfChild(vwPages.findViewById(R.id.vw_lyrics)));
			break;
		}
	}

	/**
	 * Pages start at 1 and hold 7 comments; with 2 pages loaded, load-more asks for page 3. The
	 * footer is set to LOADING after the request is queued, and the response handlers later
	 * replace that status.
	 */
	private void loadComments(int page) {
		APIRequestManager.perform(new MusicSongCommentsRequest( song.getId(), page, 7 ),
				new BackgroundHttpRequest.ResponseHandler() {

					@Override
					public void onSuccess(BackgroundHttpRequest apiRequest) {
						APIResponseXMLHandler.Node node= ((XMLRequest) apiRequest).getResponseNode();
						// Only the first response for a page opened without a song supplies one,
						// and the adapter then gets the same instance.
						if (song==null && node.hasChild( "song" )) {
							song= (SongItem) ItemFactory.get(node.getChild("song"), SongItem.class);
							commentsAdapter.setItem(song);
						}
						if (node.hasChild("comments")) {
							// The song keeps these comments along with the page number and size,
							// and its getters later report the pages loaded and whether more
							// remain.
							song.loadMoreComments(node.getChild("comments"), page, 7);
						}
						updateView();
						commentsAdapter.notifyDataSetChanged();
						// Ends each load by deciding whether scrolling may fetch the next page.
						vwList.getFooterView().setStatus(song.hasMoreComments() ? LoadFooter.Status.STAYHERE : LoadFooter.Status.DONE);
					}

					@Override
					public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
						// Back to STAYHERE so the next scroll retries, since the loaded page count
						// did not grow.
						vwList.getFooterView().setStatus(LoadFooter.Status.STAYHERE);
						ErrorHandler.handleAPIError(vwList.getContext(), (APIRequest) apiRequest);
					}
				});
		vwList.getFooterView().setStatus(LoadFooter.Status.LOADING);
	}

	private void listenCommentEditor() {
		((EditText) vwHeader.findViewById(R.id.txtvw_post_comment)).setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View vw, int keyCode, KeyEvent event) {
				boolean handled= false;
				// Only ACTION_DOWN is checked, so one Enter press posts once rather than again on
				// key release; returning true consumes the key.
				if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) {
					postComment(vw);
					handled= true;
				}
				return handled;
			}
		});
		Button btnSend= (Button) vwHeader.findViewById(R.id.btn_send);
		// The send button may be missing from the header layout, so a listener is only attached
		// when it exists.
		if (btnSend!=null) {
	        btnSend.setOnClickListener(new OnClickListener() {

	            @Override
	            public void onClick(View btn) {
	            	postComment( vwHeader.findViewById( R.id.txtvw_post_comment ) );
	            }
	        });
		}
	}

	/**
	 * CommentPostingHelper takes the text from this view and builds the request through
	 * getAPIRequest; once the comment is posted, comments reload from page 1.
	 */
	protected void postComment( View vw ) {
		CommentPostingHelper.postComment( (TextView) vw, new CommentPostingHelper.CommentPostedListener() {

			@Override
			public void onCommentPosted(BackgroundHttpRequest apiRequest) {
                /* reload comments from the first page */
				loadComments( 1 );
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
						// Posts the comment as v1 and the song's media id as v2, along with the
						// song id.
						return new HTTPQueryBuilder().
								add("bandId", "75").
								add("a", "post").
								add("songId", song.getId()).
								add("v1", commentText).
								add("v2", song.getMediaId()).
								toString();
					}
				};
			}
		});
	}

	private void listenForLoadMoreEvents() {
		vwList.setLoadMoreContentListener(new PagingListView.OnLoadMoreContentListener() {
			@Override
			public void onLoadMoreContent() {
				// Loads only while the footer is STAYHERE (not LOADING or DONE), a song is known
				// and comments are showing.
				if (vwList.getFooterView().getStatus()== LoadFooter.Status.STAYHERE && song!=null && currentlyDisplaying==CONTENT.COMMENTS) {
					// For example, with 3 pages loaded this requests page 4.
					loadComments( song.getCommentsPagesLoaded() + 1 );
				}
			}
		});
	}

	private void listenRatingControl() {
		final RatingViewWithButtons ctrl= (RatingViewWithButtons) vwHeader.findViewById(R.id.vw_rating);
        ctrl.setOnClickListener(new OnClickListener() {

			@Override
            public void onClick(View v) {
				// Reads the control's rating at click time and sends it.
				rateSong(ctrl.getRating());
            }
        });
	}

	private void rateSong( final int rating ) {
        // The progress dialog stays up until either handler dismisses it.
        final ProgressDialog progressDialog= ProgressHelper.createProgressDialog(AlbumTrackDetailsPage.this.getContext(), R.string.rating_item_dots, true);

    	APIRequestManager.perform( new XMLRequest() {

    			@Override
    			public String getCommand() {
    				return "mediaMgnt";
    			}

    			@Override
    			public String getParams() {
    				// Sends the rating as v1 and the media id as v2.
    				return new HTTPQueryBuilder().
    						add("bandId", "75").
    						add("a", "rate").
    						add("songId", song.getId()).
    						add("v1", rating).
    						add("v2", song.getMediaId()).
    						toString();
    			}
    		}, new BackgroundHttpRequest.ResponseHandler() {

    			@Override
    			public void onSuccess(BackgroundHttpRequest apiRequest) {
    				progressDialog.dismiss();
    				Toast toast= Toast.makeText(getContext(), R.string.Item_rated, Toast.LENGTH_SHORT);
					toast.show();
    			}

    			@Override
    			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
    				progressDialog.dismiss();
        			ErrorHandler.handleAPIError( getContext(), (APIRequest) apiRequest );
    			}
    		}
    	);
    }

	private void listenEditLyricsButton() {
		((Button) findViewById( R.id.btn_edit ) ).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditTextDialog dlg= new EditTextDialog(AlbumTrackDetailsPage.this.getContext(), AlbumTrackDetailsPage.this.getContext().getString( R.string.Edit_lyrics ), new EditTextDialog.TextCompletionListener() {

					@Override
					public boolean onTextCompleted( String text, Dialog dlg ) {
						updateLyrics(text, dlg);
						// updateLyrics closes this dialog only on success, so after a failure the
						// edited text is still there to try again.
						return false;
					}
				} );
				// Opens prefilled with the current lyrics.
				dlg.setText( song.getLyrics() );
				dlg.show();
			}
		});
	}

	private void updateLyrics( final String txt, final Dialog dlg ) {
        final ProgressDialog progressDialog = ProgressHelper.createProgressDialog( AlbumTrackDetailsPage.this.getContext(), R.string.updating_song_dots, true );

    	APIRequestManager.perform( new XMLRequest() {

    			@Override
    			public String getCommand() {
    				return "mediaMgnt";
    			}

    			@Override
    			public String getParams() {
    				// The lyrics text goes to the server as the song's description.
    				return new HTTPQueryBuilder().
    						add("bandId", "75").
    						add("a", "editSongDescription").
    						add("songId", song.getId()).
    						add("description", txt).
    						toString();
    			}
    		}, new BackgroundHttpRequest.ResponseHandler() {

    			@Override
    			public void onSuccess(BackgroundHttpRequest apiRequest) {
    				progressDialog.dismiss();
    				dlg.dismiss();
    				Toast toast= Toast.makeText(getContext(), R.string.Song_updated, Toast.LENGTH_SHORT);
					toast.show();
					// The song and lyrics view change only after the server accepts the edit.
					song.setLyrics(txt);
					((TextView) vwLyrics.findViewById(R.id.txtvw_lyrics)).setText(txt);
    			}

    			@Override
    			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
    				progressDialog.dismiss();
        			ErrorHandler.handleAPIError( getContext(), (APIRequest) apiRequest );
    			}
    		}
    	);
	}

	/**
	 * Header row above the comments list with the song's buy button, rating control, segmented
	 * control and comment editor.
	 */
	protected static class ListHeaderWithSongInfo extends LinearLayout {

		public ListHeaderWithSongInfo(Context context) {
			super(context);
			// The buy button uses the click listener shared from MusicTabPage.
			inflate(context, R.layout.musictab_song_header_view, this);
			((ImageButton) findViewById(R.id.btn_buy)).setOnClickListener(MusicTabPage.buyClickListener);
		}

		public void update(SongItem song) {
			ImageButton btnBuy= (ImageButton) findViewById(R.id.btn_buy);
			// Hidden when there is no buy URL; the URL is also stored as the button's tag.
			btnBuy.setVisibility(song.getBuyUrl()==null ? View.INVISIBLE : View.VISIBLE);
			btnBuy.setTag(song.getBuyUrl());
			RatingViewWithButtons ctrl= (RatingViewWithButtons) findViewById(R.id.vw_rating);
			// Casting to int drops any fractional part of the rating.
			ctrl.setRating( (int) song.getMyRating() );
		}
	}
}

/*
 * Shows albums and songs as two galleries, each backed by a seven-item pageable list. Each adapter
 * has a paging item, and selecting it fetches the next page. Selecting an album with no tracks
 * loaded starts loading them and updates that album's track count in its view. Albums load on the
 * first activation and songs when their segment is first shown. Buy buttons open the item's buy
 * URL through a view intent, and taps on a cover open album or track details inside this tab.
 * After a page loads, the gallery selection is set back to the last selected position.
 */
package com.galtavia.backstage.ui.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ViewAnimator;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.MusicAlbumsRequest;
import com.galtavia.backstage.api.MusicSongsRequest;
import com.galtavia.backstage.data.Album;
import com.galtavia.backstage.data.SongItem;
import com.galtavia.backstage.ui.SegmentedControl;
import com.galtavia.backstage.ui.adapters.MusicAlbumsGalleryAdapter;
import com.galtavia.backstage.ui.adapters.MusicSongsGalleryAdapter;
import com.galtavia.backstage.ui.pages.AlbumDetailsPage;
import com.galtavia.backstage.ui.pages.AlbumTrackDetailsPage;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.PageableArrayList;
import com.galtavia.backstage.util.ProgressHelper;

public class MusicTabPage extends NavigatableTabPage {

    protected AdapterView.OnItemSelectedListener albumSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, final View vw, int position, long id) {
            // The paging item stands for more albums, so selecting it fetches the next page
            // instead of reading an album.
            if (albumsAdapter.isPagingItem(position)) {
                updateAlbums();
            } else {
                final Album album = (Album) albumsAdapter.getItem(position);
                // Tracks are fetched only when no pages are loaded. The callback checks that the
                // view's tag still holds this album, because by the time the tracks arrive the
                // view may show a different album.
                if (album.getTracksPagesLoaded() == 0) {
                    album.loadTracks(new Album.AlbumEventListener() {
                        @Override
                        public void onTracksLoaded(Album loadedAlbum) {
                            if (vw.getTag(R.id.tag_object) == loadedAlbum)
                            albumsAdapter.updateTracksCount(vw, loadedAlbum);
                        }
                    });
                }
            }
            // Stored so that updateAlbums can set the selection back after the adapter changes.
            selectedAlbumItem = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    protected AdapterView.OnItemSelectedListener trackSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View vw, int position, long id) {
            if (songsAdapter.isPagingItem(position)) {
                updateSongs();
            }
            // Kept for updateSongs, which reselects this position after adding a page.
            selectedSongItem = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    private Gallery glryAlbums;
    private Gallery glrySongs;
    private MusicAlbumsGalleryAdapter albumsAdapter;
    private MusicSongsGalleryAdapter songsAdapter;
    private PageableArrayList<Album> albums;
    private PageableArrayList<SongItem> songs;
    private int selectedAlbumItem;
    private int selectedSongItem;
    /**
     * The albums page request in flight, or null: the paging item can be selected again before it
     * answers.
     */
    private MusicAlbumsRequest albumsRequest;

    public MusicTabPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both lists exist before initUI, because the adapters are built over them.
        albums = new PageableArrayList<Album>(7);
        songs = new PageableArrayList<SongItem>(7);

        initUI();
        listenToolbar();
        listenAlbumClick();
        listenSongClick();

        // Paging items and selection listeners are added last, after initUI has created the
        // adapters and galleries.
        albumsAdapter.enablePagingItem();
        glryAlbums.setOnItemSelectedListener(albumSelectionListener);
        songsAdapter.enablePagingItem();
        glrySongs.setOnItemSelectedListener(trackSelectionListener);
    }

    private void initUI() {
        glryAlbums = (Gallery) findViewById(R.id.vw_albums);
        albumsAdapter = new MusicAlbumsGalleryAdapter(albums);
        glryAlbums.setAdapter(albumsAdapter);

        glrySongs = (Gallery) findViewById(R.id.vw_songs);
        songsAdapter = new MusicSongsGalleryAdapter(songs);
        glrySongs.setAdapter(songsAdapter);
    }

    /**
     * The buy button carries its URL as the view tag. Clicks from other views, or from a button
     * with no tag, do nothing.
     */
    public final static OnClickListener buyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_buy && v.getTag() != null) {
                openBuyPage(v.getContext(), (String) v.getTag());
            }
        }
    };

    public static void openBuyPage(Context context, String buyUrl) {
        // A missing URL shows an error message instead of starting an activity with a null URI.
        if (buyUrl == null) {
            ErrorHandler.displayError(context, context.getString(R.string.Buy_url_not_specified));
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl));
            context.startActivity(browserIntent);
        }
    }

    private void listenToolbar() {
        SegmentedControl segm = (SegmentedControl) findViewById(R.id.sgmvw_control);

        segm.setSegmentChangeListener(new SegmentedControl.SegmentChangeListener() {

            @Override
            public void onChange(int newSelectedSegment) {
                // Each sub-page is found by view id and then by index, so the order of the
                // animator's children does not matter.
                ViewAnimator subpages = (ViewAnimator) findViewById(R.id.vw_subpages);
                if (newSelectedSegment == 0) {
                    subpages.setDisplayedChild(subpages.indexOfChild(subpages.findViewById(R.id.vw_albums)));
                } else if (newSelectedSegment == 1) {
                    subpages.setDisplayedChild(subpages.indexOfChild(subpages.findViewById(R.id.vw_songs)));
                    // Songs load only the first time their segment is shown; later pages come from
                    // the paging item.
                    if (songs.getPagesLoaded() == 0) {
                        updateSongs();
                    }
                }
            }

        });
    }

    private void listenAlbumClick() {
        glryAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View btn, int position, long id) {
                Album album = (Album) albumsAdapter.getItem(position);
                // The clicked view's id decides the action: the buy button opens the album's URL,
                // the cover opens its details page with the Albums string.
                if (btn.getId() == R.id.btn_buy) {
                    openBuyPage(getContext(), album.getBuyUrl());
                } else if (btn.getId() == R.id.imgbtn_album_cover) {
                    MusicTabPage.this.displayPage(new AlbumDetailsPage(getContext(), album), getContext().getString(R.string.Albums));
                }
            }

        });
    }

    private void listenSongClick() {
        glrySongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View btn, int position, long id) {
                // Song views carry their SongItem as the tag; a click with no tag does nothing.
                SongItem track = (SongItem) btn.getTag();
                if (track != null && btn.getId() == R.id.btn_buy) {
                    openBuyPage(getContext(), track.getBuyUrl());
                } else if (track != null && btn.getId() == R.id.btn_album_cover){
                    MusicTabPage.this.displayPage(new AlbumTrackDetailsPage(getContext(), track));
                }
            }
        });
    }

    private void updateAlbums() {
        if (albumsRequest != null) {
            return;
        }
        final ProgressDialog progress = ProgressHelper.createProgressDialog(getContext(), R.string.loading, false);
        // Asks for the page after those loaded: page 1 of 7 on first activation, page 2 after one
        // page.
        final MusicAlbumsRequest req = new MusicAlbumsRequest(albums.getPagesLoaded() + 1, albums.getPageSize());
        albumsRequest = req;
        req.fire(new BackgroundHttpRequest.ResponseHandler() {
            @Override
            public void onSuccess(BackgroundHttpRequest apiRequest) {
                albumsRequest = null;
                progress.dismiss();
                req.updateAlbumsList(albums);
                albumsAdapter.notifyDataSetChanged();
                // The gallery is reset to the position the user last selected, so adding items
                // does not move the selection.
                glryAlbums.setSelection(selectedAlbumItem);
            }

            @Override
            public void onFailure(BackgroundHttpRequest apiRequest, String errorMessage) {
                albumsRequest = null;
                progress.dismiss();
                ErrorHandler.handleAPIError(MusicTabPage.this.getContext(), (APIRequest) apiRequest);
            }
        });
        // The dialog is shown only while the first page loads; later pages load without it, and
        // both callbacks still dismiss it.
        if (albums.getPagesLoaded() == 0) {
            progress.show();
        }
    }

    protected void updateSongs() {
        final ProgressDialog progress = ProgressHelper.createProgressDialog(getContext(), R.string.loading, true);
        final MusicSongsRequest req = new MusicSongsRequest(MusicSongsRequest.SORTTYPE_RELEASETIME, songs.getPagesLoaded() + 1, songs.getPageSize());
        req.fire(new BackgroundHttpRequest.ResponseHandler() {
            @Override
            public void onSuccess(BackgroundHttpRequest apiRequest) {
                progress.dismiss();
                req.updateSongsList(songs);
                songsAdapter.notifyDataSetChanged();
                // Reapplies the last selected song position once the new page is in the adapter.
                glrySongs.setSelection(selectedSongItem);
            }

            @Override
            public void onFailure(BackgroundHttpRequest apiRequest, String errorMessage) {
                progress.dismiss();
                ErrorHandler.handleAPIError(MusicTabPage.this.getContext(), (APIRequest) apiRequest);
            }
        });
    }

    @Override
    public void onPageActivate() {
        // Later activations reuse the albums already loaded.
        if (albums.getPagesLoaded() == 0) {
            updateAlbums();
        }
    }

    @Override
    public void onPageDeactivate() {
        closeChildren();
        // Leaving the tab closes pushed pages and returns the toolbar to segment 0, the albums
        // segment.
        moveToolbarSegment(0);
    }
}

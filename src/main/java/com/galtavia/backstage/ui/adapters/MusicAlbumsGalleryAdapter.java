/*
 * Shows a pageable list of Album as Gallery items with cover, name, rating, comment count and buy
 * button. Once track pages are loaded, each item also shows how many of the album's tracks are
 * owned. The paging row is handed to PageableArrayListAdapter. The cover and buy buttons share one
 * listener, which finds the enclosing gallery item and replays the click as the gallery's item
 * click, using the position and album that getView stored as tags on that item.
 */
package com.galtavia.backstage.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.ImageRequest;
import com.galtavia.backstage.api.ImageRequestManager;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Album;
import com.galtavia.backstage.ui.RatingView;
import com.galtavia.backstage.util.PageableArrayList;

public class MusicAlbumsGalleryAdapter extends PageableArrayListAdapter<Album> {

	public MusicAlbumsGalleryAdapter(PageableArrayList<Album> attachTo) {
		super(attachTo);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View btn) {
			// Walks up from the clicked button to the ancestor whose own parent is the Gallery,
			// which is the item view. The search stops at the first such ancestor whether or not
			// it carries the tags, and does nothing if no Gallery is found.
			ViewParent vwParentSearch = btn.getParent();
			while (vwParentSearch != null) {
				if (vwParentSearch.getParent() instanceof Gallery) {
					// Чекаем, является ли найденный контейнер
					// тем, который является на самом деле нужным элементом Галереи
					ViewGroup vwItem = (ViewGroup) vwParentSearch;
					if (vwItem.getTag(R.id.tag_position) != null &&
							vwItem.getTag(R.id.tag_object) != null) {
	
						// Имитация клика по элементу Галереи
						Gallery glry = ((Gallery)vwItem.getParent());
						if (glry.getOnItemClickListener() != null) {
							// The clicked button, not the item view, is passed as the view
							// argument, with the album id as the row id.
							glry.getOnItemClickListener().onItemClick(glry, btn, 
									(Integer)vwItem.getTag(R.id.tag_position),
									((Album)vwItem.getTag(R.id.tag_object)).getId());
						}
					}
					break;
				}
				
				vwParentSearch = vwParentSearch.getParent();
			}
		}};

	@Override
	public View getView(int position, View oldView, ViewGroup parent) {
		// The paging item returns its own view and is never bound as an album.
		if (isPagingItem(position))
			return getPagingItemView(parent);
		if (oldView == null) {
			oldView = View.inflate(parent.getContext(), R.layout.musicalbum_gallery_item, null);
			listenEvents(oldView);
		}
		Album album = (Album) getItem(position);

		// Both tags are rewritten on every bind so that a recycled item reports its current album
		// and position to clickListener.
		oldView.setTag(R.id.tag_object, getItem(position));
		oldView.setTag(R.id.tag_position, position);
		
		updateView(oldView, album);
		
		return oldView;
	}
	
	private void updateView(View vw, Album album) {
		ImageRequestManager.fetchBitmapAndSet(new ImageRequest(album.getCoverImageUrl(), vw.getContext()),
				(ImageView) vw.findViewById(R.id.imgbtn_album_cover), null);
		((TextView) vw.findViewById(R.id.txtvw_name)).setText(album.getName());
		((RatingView)vw.findViewById(R.id.vw_rating)).setRating(album.getRating());
		((TextView) vw.findViewById(R.id.txtvw_comments_count)).setText(vw.getContext().getResources().getQuantityString(R.plurals.n_comments, album.getCommentCount(), album.getCommentCount()));
		((ImageButton)vw.findViewById(R.id.btn_buy)).setVisibility(album.getBuyUrl() == null ? View.INVISIBLE : View.VISIBLE);
		// The owned count stays hidden until a page of tracks has loaded; updateTracksCount shows
		// it and fills it in.
		if (album.getTracksPagesLoaded() == 0) {
			vw.findViewById(R.id.txtvw_songscount).setVisibility(View.INVISIBLE);
		} else {
			updateTracksCount(vw, album);
		}
	}
	
	private void listenEvents(View vw) {
		((ImageButton)vw.findViewById(R.id.imgbtn_album_cover)).setOnClickListener(clickListener);
		((ImageButton)vw.findViewById(R.id.btn_buy)).setOnClickListener(clickListener);
	}
	
	public void updateTracksCount(View vw, Album album) {
		vw.findViewById(R.id.txtvw_songscount).setVisibility(View.VISIBLE);
		((TextView)vw.findViewById(R.id.txtvw_songscount)).setText(
				String.format("You currently own %d/%d songs",
						Backstage.musicManager.countTracksInAlbum(album),
						album.getTracksCount()));
	}

}

/*
 * Shows a pageable list of SongItem as Gallery items. Each item has a name, album name, rating,
 * comment count, buy button, an owned or not-owned cover image and its one-based number drawn as a
 * row of digit images. The paging row is handed to PageableArrayListAdapter. The cover and buy
 * buttons share one listener that forwards their clicks to the Gallery's item click listener, and
 * each button carries its track as tag.
 */
package com.galtavia.backstage.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.SongItem;
import com.galtavia.backstage.ui.RatingView;
import com.galtavia.backstage.util.PageableArrayList;

public class MusicSongsGalleryAdapter extends PageableArrayListAdapter<SongItem> {

	public MusicSongsGalleryAdapter(PageableArrayList<SongItem> attachTo) {
		super(attachTo);
	}
	
	/**
	 * Built once per adapter and shared by its views. It keeps the parent from the adapter's first
	 * listenEvents call.
	 */
	private View.OnClickListener clickListener;

	@Override
	public View getView(int position, View oldView, ViewGroup parent) {
		if(isPagingItem(position)){
			return getPagingItemView(parent);
			
		}else{
			if (oldView == null) {
				oldView = View.inflate(parent.getContext(), R.layout.musictab_songs_gallery_item, null);
				listenEvents(oldView, parent);
			}
	
			// The item's tag, and the buttons' tags set in updateView, are refreshed on every bind
			// so that recycled views point at the current track.
			oldView.setTag(getItem(position));
			
			updateView(oldView, position, (SongItem) getItem(position));
			
			return oldView;
		}
	}
	
	private void updateView(View vw, int position, SongItem track) {
		((TextView)vw.findViewById(R.id.txtvw_name)).setText(track.getName());
		((TextView)vw.findViewById(R.id.txtvw_album_name)).setText(track.getAlbumName());
		((RatingView)vw.findViewById(R.id.vw_rating)).setRating(track.getRating());
		((TextView)vw.findViewById(R.id.txtvw_comments_count)).setText(vw.getContext().getResources().getQuantityString(R.plurals.n_comments, track.getCommentCount(), track.getCommentCount()));
		((ImageButton)vw.findViewById(R.id.btn_buy)).setVisibility(track.getBuyUrl() == null ? View.INVISIBLE : View.VISIBLE);
		((ImageButton)vw.findViewById(R.id.btn_buy)).setTag(track);
		((Button)vw.findViewById(R.id.btn_album_cover)).setTag(track);
		ImageView vwCover = (ImageView) vw.findViewById(R.id.imgbtn_album_cover);
		// Ownership overrides the buy-url visibility set above: owned tracks hide the buy button,
		// and the others keep it.
		if (Backstage.musicManager.isOwned(track)) {
			vwCover.setImageResource(R.drawable.bgr_coverflow_owned_song);
			((ImageButton)vw.findViewById(R.id.btn_buy)).setVisibility(View.INVISIBLE);
		} else {
			vwCover.setImageResource(R.drawable.bgr_coverflow_havent_song);
		}
		// Numbers are one-based: position 0 shows 1.
		generateNumberImage(vw, position + 1);
	}
	
	private void generateNumberImage(View parent, int number) {
		LinearLayout vw =
				(LinearLayout)parent.findViewById(R.id.vw_place_for_numbers);
		// Example: position 11 gives the number 12, the string "12" and two images, number_1 then
		// number_2, each with 3-pixel margins on the left and right.
		String strNumber = String.format("%d", number);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(3, 0, 3, 0);
		// A reused item view still holds the digits of the number it showed before.
		vw.removeAllViews();
		for (int i = 0; i < strNumber.length(); i++) {
			ImageView img = new ImageView(parent.getContext());
			img.setImageResource(getNumberResourceImageFor(strNumber.charAt(i)));
			img.setLayoutParams(lp);
			vw.addView(img);
		}
	}
	
	private int getNumberResourceImageFor(char ch) {
		switch (ch) {
		// Any character other than '0' to '9' falls through to the zero image.
		default:
		case '0':	return R.drawable.number_0;
		case '1':	return R.drawable.number_1;
		case '2':	return R.drawable.number_2;
		case '3':	return R.drawable.number_3;
		case '4':	return R.drawable.number_4;
		case '5':	return R.drawable.number_5;
		case '6':	return R.drawable.number_6;
		case '7':	return R.drawable.number_7;
		case '8':	return R.drawable.number_8;
		case '9':	return R.drawable.number_9;
		}
	}
	
	private void listenEvents(View vw, final ViewGroup parent) {
		if (clickListener == null) {
			// The listener does nothing unless the captured parent is a Gallery with an item click
			// listener.
			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View btn) {
					// Имитация клика по элементу Галереи
					if (parent instanceof Gallery) {
						Gallery glry = (Gallery) parent;
						if (glry.getOnItemClickListener() != null) {
							// Position and id are always passed as 0, whatever item was clicked;
							// the clicked track is only available from the button's tag.
							glry.getOnItemClickListener().onItemClick(glry, btn, 0, 0);
						}
					}
				}
			};
		}
		((Button)vw.findViewById(R.id.btn_album_cover)).setOnClickListener(clickListener);
		((ImageButton)vw.findViewById(R.id.btn_buy)).setOnClickListener(clickListener);
	}
	
}

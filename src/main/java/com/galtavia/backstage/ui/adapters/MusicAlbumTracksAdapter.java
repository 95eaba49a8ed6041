/*
 * Lists the loaded tracks of the Album given to setAlbum as musicalbum_tracklist_item rows showing
 * number and name, album name, rating and a buy button. Owned tracks get a different background
 * and no buy button. Tapping a row opens an AlbumTrackDetailsPage for its track, and tapping the
 * buy button opens the track's buy page. Both listeners find the track through the tag set on the
 * view they are attached to.
 */
package com.galtavia.backstage.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Album;
import com.galtavia.backstage.data.SongItem;
import com.galtavia.backstage.ui.RatingView;
import com.galtavia.backstage.ui.pages.AlbumTrackDetailsPage;
import com.galtavia.backstage.ui.tabs.MusicTabPage;

public class MusicAlbumTracksAdapter extends BaseAdapter {
	
	private Album album;

	@Override
	public int getCount() {
		// Reads album without a null check, so setAlbum has to run before the adapter is attached
		// to a list.
		return album.getTracksLoaded();
	}

	@Override
	public Object getItem(int position) {
		return album.getTrack(position);
	}

	@Override
	public long getItemId(int position) {
		return ((SongItem)getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = View.inflate(parent.getContext(), R.layout.musicalbum_tracklist_item, null);
			((ImageButton)convertView.findViewById(R.id.btn_buy)).setOnClickListener(buyLinkListener);
			convertView.setOnClickListener(trackClickListener);
		}
		
		SongItem track = (SongItem) getItem(position);
		// The row's tag is what trackClickListener reads; it is reset on every bind so that a
		// recycled row opens its current track.
		convertView.setTag(track);
		
		((TextView) convertView.findViewById(R.id.txtvw_track_name)).setText(String.format("%d. %s", track.getTrackNumber(), track.getName()));
		((TextView) convertView.findViewById(R.id.txtvw_album_name)).setText(album.getName());
		((ImageButton)convertView.findViewById(R.id.btn_buy)).setVisibility(track.getBuyUrl() == null ? View.INVISIBLE : View.VISIBLE);
		((ImageButton)convertView.findViewById(R.id.btn_buy)).setTag(track);
		((RatingView) convertView.findViewById(R.id.vw_rating)).setRating(track.getRating());
		
		// Ownership overrides the visibility set above from the track's buy url. Owned tracks hide
		// the button, and the others keep it.
		ImageButton btnBuy = (ImageButton) convertView.findViewById(R.id.btn_buy);
		if(Backstage.musicManager.isOwned(track)){
			convertView.setBackgroundResource(R.drawable.bgr_songcell_owned);
			btnBuy.setVisibility(View.INVISIBLE);
		}else{
			convertView.setBackgroundResource(R.drawable.bgr_songcell_unowned);
		}
		
		return convertView;
	}
	
	protected View.OnClickListener buyLinkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// isInstance is false for a null tag, so a view that was never bound does nothing.
			if(SongItem.class.isInstance(v.getTag())){
				SongItem track = (SongItem) v.getTag();
				MusicTabPage.openBuyPage(v.getContext(), track.getBuyUrl());
			}
		}
	};
	
	protected View.OnClickListener trackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(SongItem.class.isInstance(v.getTag())){
				SongItem track = (SongItem) v.getTag();
				Backstage.displayPage(new AlbumTrackDetailsPage(v.getContext(), track));
			}
		}
	};

	public void setAlbum(Album album) {
		this.album = album;
	}
	
}

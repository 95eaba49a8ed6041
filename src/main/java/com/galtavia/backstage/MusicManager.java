/*
 * Scans the device's media store in the background for music tracks by one artist and records
 * which album and track titles are present. The background task builds a map from album to track
 * title to media id, reading the external content URI first and then the internal one. It replaces
 * `tracksFound` when it finishes. Until that happens the lookup methods see an empty map, so
 * `isOwned` is false, counts are 0 and `getDataList` is empty.
 */
package com.galtavia.backstage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.galtavia.backstage.data.Album;
import com.galtavia.backstage.data.SongItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicManager {
	
	public static final String DATAITEM_TRACK_TITLE = "trackTitle";
	public static final String DATAITEM_ALBUM_TITLE = "albumTitle";
	public static final String	DATAITEM_TRACK_MEDIA_ID = "mediaItemId";
	
	protected Context 								ctx;
	/**
	 * Album title to track title to media-store id, matched by exact title strings.
	 */
	protected HashMap<String, HashMap<String, Integer>> 	tracksFound;
	
	public MusicManager(Context context) {
	
		ctx = context;
		tracksFound = new HashMap<String, HashMap<String, Integer>>();		
	}
	
	public void asyncLoadLocalMusicFiles() {		
		new BackgroundMusicFilesLoader().execute();
	}
		
	/**
	 * Matches on album name and track name together, so a track with the same title under another
	 * album name counts as not owned.
	 */
	public boolean isOwned(SongItem track) {
		return tracksFound.containsKey(track.getAlbumName()) && tracksFound.get(track.getAlbumName()).containsKey(track.getName());
	}
	
	public int countTracksInAlbum(Album album) {
		return tracksFound.containsKey(album.getName()) ? tracksFound.get(album.getName()).size() : 0;
	}

	/**
	 * Flattens the map into one row per track, keyed by the three `DATAITEM_` names, with the id
	 * as a string; row order follows HashMap iteration and is not fixed.
	 */
	public List<? extends Map<String, ?>> getDataList() {
		ArrayList<HashMap<String, ?>> data = new ArrayList<HashMap<String,?>>();
		for (Map.Entry<String, HashMap<String, Integer>> tracks : tracksFound.entrySet()) {
			for (Map.Entry<String, Integer> track : tracks.getValue().entrySet()) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put(DATAITEM_ALBUM_TITLE, tracks.getKey());
				item.put(DATAITEM_TRACK_TITLE, track.getKey());
				item.put(DATAITEM_TRACK_MEDIA_ID, track.getValue().toString());
				data.add(item);
			}
		}
		return data;
	}
	
	protected class BackgroundMusicFilesLoader extends AsyncTask<Void, Void, HashMap<String, HashMap<String, Integer>>> {
				
		public BackgroundMusicFilesLoader() {
			super();
		}

		@Override
		protected HashMap<String, HashMap<String, Integer>> doInBackground(Void... v) {
			
			String[] projection = {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ARTIST
				};
			
			// Limits the query to entries flagged as music whose artist equals the single argument
			// below.
			String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
			selection += " AND " + MediaStore.Audio.Media.ARTIST + "=?";
			
			// only tracks by this artist are looked up
			String[] selectionArgs = {
					"Evanescence"
			};
			
			// The external scan runs first and only the first id for each album and title is kept,
			// so a track present on both stores keeps its external id.
			HashMap<String, HashMap<String, Integer>> localTracks = new HashMap<String, HashMap<String,Integer>>();
			
			// load from external storage
			loadFromUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, localTracks);
			
			// load from internal storage
			loadFromUri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, selection, selectionArgs, localTracks);
			
			return localTracks;
		}
		
		@Override
		protected void onPostExecute(HashMap<String, HashMap<String, Integer>> result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread after the scan; the old map is emptied and replaced by the new
			// result, so only the latest scan counts.
			tracksFound.clear();
			tracksFound = null;
			
			tracksFound = result;
		}
		
		/**
		 * Adds the rows of one content URI into `localTracks`, creating the inner album map on
		 * first sight of an album.
		 */
		protected void loadFromUri(Uri contentUri, String[] projection, String selection, String[] selectionArgs, HashMap<String, HashMap<String, Integer>> localTracks) {
			Cursor cursor = ctx.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
			
			// cursor can be null when there was an error... i.e. no external media was available
			if (cursor != null) {
				
				Log.d("Backstage", "" + cursor.getCount() + " items found on media URI: " + contentUri.toString());
				
				// The count check is needed because the do-while reads a row before testing
				// `moveToNext`, which would fail on an empty cursor.
				if (cursor.getCount() != 0) {
					int media_item_id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
					int track_title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
					int album_title = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
					int track_artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
					
					cursor.moveToFirst();
					
					do {
						Log.d("Backstage", "media item #" + cursor.getInt(media_item_id) + ": " + cursor.getString(track_title) + ": " + cursor.getString(track_artist) + ", " + cursor.getString(album_title));
						String album = cursor.getString(album_title);
						String track = cursor.getString(track_title);
						
						if (!localTracks.containsKey(album)) {
							HashMap<String, Integer> album_tracks = new HashMap<String, Integer>();
							localTracks.put(album, album_tracks);
						}
						
						// For example, ids 5 then 9 for "Song A" in album "X" leave X → {Song A:
						// 5}.
						if (!localTracks.get(album).containsKey(track)) {
							localTracks.get(album).put(track, cursor.getInt(media_item_id));
						}
					} while (cursor.moveToNext());
				}
				
				cursor.close();
			}	
		}		
	}
}

/*
 * Fakes the device around the app in Robolectric tests: a MediaStore content provider backed by an
 * in-memory SQLite table, files under the app's external files folder, and the binder that
 * bindService returns for MusicPlayerService. installMediaStore must run first, because addSong
 * and addPicked insert through the static provider it registers. addSong also tells
 * ShadowMediaPlayer how long each file plays. query turns a Uri's path into column filters and
 * records the cursors of single-row queries in rowCursors, so tests can check that those cursors
 * were closed.
 */
package com.galtavia.backstage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.galtavia.backstage.service.MusicPlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the device does around the app that Robolectric leaves to the test: its MediaStore (rows of
 * audio, images and video under content://media/{volume}/{audio|images|video}/media[/id], kept in
 * SQLite and queried with the caller's own selection), its files, and binding the player service.
 */
public class Device extends ContentProvider {

	/**
	 * The provider registered by the last installMediaStore call. It is null before that call, so
	 * addSong or addPicked would then throw NullPointerException.
	 */
	private static Device mediaStore;
	/** The cursors handed out for one media row (content://media/.../media/id), newest last. */
	public static final List<Cursor> rowCursors = new ArrayList<Cursor>();
	private SQLiteDatabase db;

	/** Registers the MediaStore; call before the app starts. */
	public static void installMediaStore() {
		mediaStore = Robolectric.setupContentProvider(Device.class, MediaStore.AUTHORITY);
		// The list is static, so without this clear the cursors from an earlier test would still
		// be counted.
		rowCursors.clear();
	}

	/** Creates the player service as the system does for the first bindService, and hands its binder to whoever binds. */
	public static MusicPlayerService playerService() {
		MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric hands this binder to any bindService call for this component, so this must
		// be called before the screen that binds is created.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class), service.onBind(null));
		return service;
	}

	/** A song on the external volume, as the media scanner adds it, with its file, 200 s long to the host's player; returns its media id. */
	public static long addSong(String title, String album, String artist, String file) {
		String path = file(file, new byte[] {1, 2, 3}).getPath();
		// The 200000 ms here matches the DURATION column and shows as 3:20. The 0 is the
		// preparation delay, so prepare completes at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(200000, 0));
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.TITLE, title);
		v.put(MediaStore.Audio.Media.ALBUM, album);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		v.put(MediaStore.Audio.Media.DURATION, 200000);
		v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		v.put(MediaStore.MediaColumns.DATA, path);
		// The Uri returned by insert ends in the new row id, which parseId reads back.
		return ContentUris.parseId(mediaStore.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
	}

	/** A photo or video in the gallery, as the picker answers it: a content Uri whose DATA is the file. */
	public static Uri addPicked(Uri volume, File data) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, data.getPath());
		return mediaStore.insert(volume, v);
	}

	/** A file on the device's storage with these bytes. */
	public static File file(String name, byte[] bytes) {
		return write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name), bytes);
	}

	public static File write(File f, byte[] bytes) {
		// mkdirs creates any missing folders for nested names. An IOException is rethrown
		// unchecked, so callers need no throws clause.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return f;
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each installMediaStore call starts with an
		// empty table.
		db = SQLiteDatabase.create(null);
		// The column names equal the MediaStore constants used in addSong, so ContentValues keys
		// go straight into insert. The volume and kind columns hold the Uri's first two path
		// segments.
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, volume TEXT, kind TEXT, title TEXT, album TEXT, artist TEXT,"
				+ " is_music INTEGER, duration INTEGER, mime_type TEXT, _data TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = new ArrayList<String>(uri.getPathSegments());
		// Drops the fixed "media" segment. For example, external/audio/media/5 becomes [external,
		// audio, 5], which binds in order to volume, kind and _id.
		path.remove(2);
		String where = "volume=? AND kind=?" + (path.size() > 2 ? " AND _id=?" : "");
		if (selectionArgs != null)
			path.addAll(Arrays.asList(selectionArgs));
		Cursor cursor = db.query("media", projection, selection == null ? where : where + " AND (" + selection + ")",
				path.toArray(new String[0]), null, null, sortOrder);
		// Only row Uris, which have an id after "media", are recorded; list queries are not.
		if (uri.getPathSegments().size() > 3)
			rowCursors.add(cursor);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// For EXTERNAL_CONTENT_URI the segments are external/audio/media, so the row is stored
		// with volume external and kind audio.
		values.put("volume", uri.getPathSegments().get(0));
		values.put("kind", uri.getPathSegments().get(1));
		return ContentUris.withAppendedId(uri, db.insert("media", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

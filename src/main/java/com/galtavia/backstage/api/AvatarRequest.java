/*
 * Fetches a user's avatar thumbnail from avatarthumb/{id}, writes the response body to
 * avatar_{id}.jpg in the app cache directory, and decodes it subsampled to about 100 dp wide.
 * Caching has two levels, shared by every instance: a static map from avatar id to decoded Bitmap,
 * and the cache file. isCached checks both; restoreFromCache reads from the map or decodes the
 * file and adds the result to the map; storeToCache puts the current bitmap into the map.
 */
package com.galtavia.backstage.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galtavia.backstage.util.HTTPQueryBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;

public class AvatarRequest extends APIRequest implements CacheableAPI, ImageRequestAPI {
	protected Bitmap avatar;
	protected Context context;
	protected String avatarId;

	/**
	 * Created by the first constructor call and keyed by avatar id.
	 */
	protected static HashMap<String, Bitmap> cachedBitmapsStore;

	public AvatarRequest(String avatarId, Context ctx) {
		super();
		this.context = ctx;
		this.avatarId = avatarId;
		if (cachedBitmapsStore == null) {
			cachedBitmapsStore = new HashMap<String, Bitmap>();
		}
	}

	@Override
	public String getCommand() {
		return APIDefinition.fetchAvatar + "/" + avatarId;
	}

	@Override
	public String getParams() {
		HTTPQueryBuilder builder = new HTTPQueryBuilder();
		builder.add("bandId", "75");
		return builder.toString();
	}

	/**
	 * Decodes once and keeps the result; while avatar is null this reads httpResponse, so a
	 * response must already have been received.
	 */
	public Bitmap getBitmap() throws IOException {
		if (avatar == null) {
			// Save to a local file before decoding
			String filename = loadAvatarIntoFile(httpResponse);
			avatar = createBitmapFromFile(filename);
		}
		return avatar;
	}

	private Bitmap createBitmapFromFile (String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		float density  = context.getResources().getDisplayMetrics().density;
		// 100 dp converted to pixels and rounded, so density 2.0 gives 200; an image 800 pixels
		// wide then gets inSampleSize 4.
		int thumbSize = (int)(100.0f * density + 0.5f);
		// Subsample so the decoded width approaches the thumbnail size
		options.inJustDecodeBounds = false;
		options.inSampleSize = options.outWidth / thumbSize;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(filename, options);
		} catch (java.lang.OutOfMemoryError e) {
			// If decoding runs out of memory, the method returns null instead of failing the
			// caller.
			e.printStackTrace();
		}
		return bitmap;
	}

	public Object getHint() {
		return avatarId;
	}


	protected String loadAvatarIntoFile(HttpResponse httpResponse)
			throws IOException {

		HttpEntity entity = httpResponse.getEntity();
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

		// copy the response body into the cache file
		InputStream is = bufHttpEntity.getContent();
		// isCached and restoreFromCache build the same file name, so all three must stay in step.
		File avatarFile = new File(context.getCacheDir(), 
				String.format("avatar_%s.jpg", avatarId));
		avatarFile.createNewFile();

		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(avatarFile));
		int len;
		// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
		byte[] buf = new byte[1024];
		try {
			while ((len = is.read(buf)) > 0) out.write(buf, 0, len);
			out.flush();
		} catch (IOException e) {
			// a partial file would later count as cached
			avatarFile.delete();
			throw e;
		} finally {
			out.close();
			is.close();
		}
		
		return avatarFile.getPath();
	}

	@Override
	public boolean isCached() {
		if (cachedBitmapsStore.containsKey(avatarId)) return true;
		File avatarFile = new File(context.getCacheDir(), 
				String.format("avatar_%s.jpg", avatarId));
		return avatarFile.exists();
	}

	@Override
	public boolean restoreFromCache() {
		if (cachedBitmapsStore.containsKey(avatarId)) {
			avatar = cachedBitmapsStore.get(avatarId);
		} else {
			File avatarFile = new File(context.getCacheDir(), 
					String.format("avatar_%s.jpg", avatarId));
			avatar = createBitmapFromFile(avatarFile.getPath());
			// A file that does not decode leaves avatar null, and the request goes to the network.
			if (avatar != null) {
				try {
					// avatar is already set here, so getBitmap returns it without touching
					// httpResponse.
					storeToCache();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return avatar != null;
	}

	@Override
	public void storeToCache() throws IOException {
		cachedBitmapsStore.put(avatarId, getBitmap());
	}

}

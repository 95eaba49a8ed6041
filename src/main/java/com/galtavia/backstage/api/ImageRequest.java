/*
 * Downloads an image through BackgroundHttpRequest and keeps it in the app cache directory, in a
 * file named after the percent-encoded URL. As a CacheableAPI, fire checks that file first and, if
 * it decodes, reports success without a network call. storeToCache does nothing, so in this class
 * the file is written only by getBitmap after a fresh download. Decoding downsamples images that
 * are much wider than the screen's longer edge.
 */
package com.galtavia.backstage.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galtavia.backstage.app.Backstage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;

public class ImageRequest extends BackgroundHttpRequest implements CacheableAPI, ImageRequestAPI {
	protected Context context;
	protected String key;
	protected Object hint;

	/**
	 * Set by a cache restore or by the first getBitmap; once set, getBitmap returns it without
	 * touching the response.
	 */
	protected Bitmap loadedBitmap;

	public ImageRequest(String uri, Context ctx) {
		this.context = ctx;
		this.setURI(uri);
	}

	private String getKey() {
		if (key == null) {
			// Percent-encoding keeps every character's place, so distinct URLs get distinct files.
			key = Uri.encode(getURI());
		}
		return key;
	}
	
	public void setHint(Object hint) {
		this.hint = hint;
	}
	
	@Override
	public void storeToCache() throws IOException {
	}

	@Override
	public boolean isCached() {
		File imageFile = new File(context.getCacheDir(), getKey());
    	return imageFile.exists();
	}

	@Override
	public boolean restoreFromCache() {

		File imageFile = new File(context.getCacheDir(), getKey());

		loadedBitmap = createBitmapFromFile(imageFile.getPath());
		
		return loadedBitmap != null;
	}

	@Override
	public Bitmap getBitmap() throws IOException {
		if (loadedBitmap == null) {
			// Reads the response entity, so this path needs a network response; after a cache hit
			// loadedBitmap is already set.
			String filename = loadBitmapIntoFile(httpResponse);
			loadedBitmap = createBitmapFromFile(filename);
		}
		return loadedBitmap;
	}
	
	private Bitmap createBitmapFromFile(String filename) {
		Bitmap bitmap;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the dimensions into outWidth and outHeight, without
		// allocating pixels.
		BitmapFactory.decodeFile(filename, options);
		
		// set fixed length of largest edge to minimize bitmap size
		int longEdge = Backstage.displayMetrics.heightPixels > Backstage.displayMetrics.widthPixels ? Backstage.displayMetrics.heightPixels : Backstage.displayMetrics.widthPixels;
		
		options.inJustDecodeBounds = false;
		// Integer division: a 2400-pixel-wide image on a 1280-pixel long edge gives 1, so only
		// images at least twice as wide are shrunk; BitmapFactory treats values below 1 as 1.
		options.inSampleSize = options.outWidth/longEdge;
        
        try {
			bitmap = BitmapFactory.decodeFile(filename, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// A null result makes restoreFromCache report a failed restore.
			bitmap = null;
		}
		
        return bitmap;
	}
	
	public Object getHint() {
		return hint;
	}

	protected String loadBitmapIntoFile(HttpResponse httpResponse) throws IOException {
		HttpEntity entity = httpResponse.getEntity();
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		InputStream is = bufHttpEntity.getContent();
		File imageFile = new File(context.getCacheDir(), getKey());
    	imageFile.createNewFile();
    	BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(imageFile));
    	byte[] buf = new byte[1024];
    	int len = 0;
    	try {
    		while ((len = is.read(buf)) > 0) {
    			out.write(buf, 0, len);
    		}
    		out.flush();
    	} catch (IOException e) {
    		// a partial file would later count as cached
    		imageFile.delete();
    		throw e;
    	} finally {
    		out.close();
    		is.close();
    	}

    	return imageFile.getPath();
	}
}

/*
 * What image consumers need from an image request: the decoded bitmap and the hint the caller
 * attached.
 */
package com.galtavia.backstage.api;

import android.graphics.Bitmap;

import java.io.IOException;

public interface ImageRequestAPI {
	public Bitmap getBitmap() throws IOException;
	public Object getHint();
}

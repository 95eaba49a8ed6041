package com.galtavia.backstage.api;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galtavia.backstage.data.Spark;

public class ImageRequestManager {
	/**
	 * Applies a fetched bitmap to an ImageView, a view's background, or both, then asks an
	 * optional view to re-layout. Failures are only logged.
	 */
	protected static class ImageRequestHandler implements BackgroundHttpRequest.ResponseHandler {
		private ImageView imgvwTarget;
		private View vwTargetForBackground;
		private View vwNeedsLayout;

		public ImageRequestHandler(ImageView imgvwTarget, View layoutForBackground, View viewToLayoutOnCompletion) {
			this.imgvwTarget = imgvwTarget;
			this.vwTargetForBackground = layoutForBackground;
			this.vwNeedsLayout = viewToLayoutOnCompletion;
		}

		@Override
		public void onSuccess(BackgroundHttpRequest apiRequest) {
			try {
				// The cast cannot fail for requests passed through fetchBitmapAndSet, which
				// rejects anything that is not an ImageRequestAPI.
				ImageRequestAPI req = (ImageRequestAPI) apiRequest;

				// only set the image if the target has no tag or its tag matches the request hint
				if (imgvwTarget != null
						&& (imgvwTarget.getTag() == null || imgvwTarget.getTag().equals(req.getHint()))) {
					// A view reused for another item may be re-tagged before the response arrives.
					// A tag that no longer equals the hint marks the result as stale, so it is
					// dropped.
					imgvwTarget.setImageBitmap(req.getBitmap());
					imgvwTarget.invalidate();

					if (vwNeedsLayout != null) vwNeedsLayout.requestLayout();
				}

				// Checked independently of the ImageView, so one response can fill both targets.
				// In that case requestLayout runs twice on vwNeedsLayout.
				if (vwTargetForBackground != null
						&& (vwTargetForBackground.getTag() == null || vwTargetForBackground.getTag().equals(req.getHint()))) {
					Bitmap bm = req.getBitmap();
					// Passing the view's Resources gives the drawable the display density, so the
					// bitmap is not drawn at the default density.
					BitmapDrawable bmd = new BitmapDrawable(vwTargetForBackground.getContext().getResources(), bm);
					vwTargetForBackground.setBackgroundDrawable(bmd);
					vwTargetForBackground.invalidate();

					if (vwNeedsLayout != null) vwNeedsLayout.requestLayout();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Backstage", String.format("Failed to fetch image from %s", apiRequest.getURI()));
			}
		}

		@Override
		public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
			Log.e("Backstage", String.format("Failed to fetch image from %s, error %s", apiRequest.getURI(), reason));
		}
	}

	/**
	 * Fetch a Bitmap from a BackgroundHttpRequest that implements ImageRequestAPI
	 * and then set the image on an ImageView and/or background of a view
	 * the image updates asynchronously
	 * @param request a new BackgroundHttpRequest that implements ImageRequestAPI for a call to fetch
	 * @param imgvwTarget ImageView on which to set the fetched image
	 * @param vwTargetForBackground View for which to set the fetched image as the background drawable
	 * @param vwNeedsLayout a view that should be asked to re-layout on completion
	 */
	public static void fetchBitmapAndSet(BackgroundHttpRequest request, ImageView imgvwTarget, View vwTargetForBackground, View vwNeedsLayout) {
		// Checked before sending so that the cast in onSuccess always holds.
		if (!(request instanceof ImageRequestAPI)) throw new IllegalArgumentException("APIRequest object must implement ImageRequestAPI for fetchBitmapAndSet call");
		// With no target there is nothing to update, so no request is made.
		if (imgvwTarget == null && vwTargetForBackground == null) return;

		APIRequestManager.perform(request, new ImageRequestHandler(imgvwTarget, vwTargetForBackground, vwNeedsLayout));
	}

	/**
	 * Fetch a Bitmap from a BackgroundHttpRequest that implements ImageRequestAPI
	 * and then set the image on an ImageView and/or background of a view
	 * the image updates asynchronously
	 * @param request a new BackgroundHttpRequest that implements ImageRequestAPI for a call to fetch
	 * @param imgvwTarget ImageView on which to set the fetched image
	 * @param vwTargetForBackground View for which to set the fetched image as the background drawable
	 */
	public static void fetchBitmapAndSet(BackgroundHttpRequest request, ImageView imgvwTarget, View vwTargetForBackground) {
		fetchBitmapAndSet(request, imgvwTarget, vwTargetForBackground, null);
	}

	/**
	 * Fetch a Bitmap from a URL and then set the image on an ImageView and/or background of a view
	 * the image updates asynchronously
	 * @param url to fetch the image from
	 * @param imgvwTarget ImageView on which to set the fetched image
	 * @param vwTargetForBackground View for which to set the fetched image as the background drawable
	 * @param vwNeedsLayout a view that should be asked to re-layout on completion
	 */
	public static void fetchBitmapFromUrlAndSet(String url, ImageView imgvwTarget, View vwTargetForBackground, View vwNeedsLayout) {
		if (imgvwTarget == null && vwTargetForBackground == null) return;

		// The context comes from whichever target exists, preferring the ImageView.
		View vwToCreateRequestWith = (imgvwTarget != null ? imgvwTarget : vwTargetForBackground);
		ImageRequest req = new ImageRequest(url, vwToCreateRequestWith.getContext());
		fetchBitmapAndSet(req, imgvwTarget, vwTargetForBackground, vwNeedsLayout);
	}

	/**
	 * Fetch a Bitmap from a URL for a spark media thumbnail and then set the image on an ImageView and/or background of a view
	 * This API call is not a generic method to fetchBitmapFromUrlAndSet but rather is specific to the Backstage API to fetch thumbnails for a given spark
	 * the image updates asynchronously
	 * @param spark to fetch image for
	 * @param imgvwTarget ImageView on which to set the fetched image
	 * @param vwTargetForBackground View for which to set the fetched image as the background drawable
	 * @param width in density independent pixels
	 * @param height in density independent pixels
	 */
	public static void loadSparkImageMedia(Spark spark, ImageView imgvwTarget, View vwTargetForBackground, int width, int height) {
		// Other spark types fetch nothing. Unlike fetchBitmapFromUrlAndSet there is no early
		// return here, so at least one target must be non-null.
		if (spark.getSparkType() == Spark.Type.SparkTypeImage) {
			View vwToCreateRequestWith = (imgvwTarget != null ? imgvwTarget : vwTargetForBackground);
			// calculate image size in pixels from our static API method request width/height in device independent pixels
			float px = vwToCreateRequestWith.getContext().getResources().getDisplayMetrics().density;
			// Rounds to the nearest pixel. For example, 33dp at density 1.5 gives 49.5 + 0.5 =
			// 50px, and 100dp gives 150px.
			width = (int) (width * px + 0.5f);
			height = (int) (height * px + 0.5f);

			// thumbnails are always requested cropped
			boolean cropImage = true;

			// For example, 150x100 cropped for media 42 gives "mediathumb/150x100c/42".
			String path = String.format(APIDefinition.imageUrlFormat, width, height, cropImage ? "c" : "", spark.getMediaId());

			ImageRequest req = new ImageRequest("http://media.example/app1/api/" + path, vwToCreateRequestWith.getContext());
			// The media id is the hint, so only targets whose tag is null or equals this id accept
			// the result.
			req.setHint(spark.getMediaId());

			// No layout view is passed, so nothing is re-laid out on completion.
			fetchBitmapAndSet(req, imgvwTarget, vwTargetForBackground);
		}
	}
}

package com.galtavia.backstage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.galtavia.backstage.R;

import java.util.HashMap;

/**
 * a LinearLayout with "Auto Left Top Background cropping" feature.
 * Without "wrap_content" width and height, otherwise you will receive strange overlaps/exceptions.
 */
public class CroppedBackgroundLinearLayout extends LinearLayout {

	/**
	 * Static caches shared by all instances: decoded source bitmaps by name, and crops by name
	 * plus measured size. They are created by the first constructor call, and nothing here
	 * removes entries.
	 */
	private static HashMap<CharSequence, Bitmap> loadedBackgrounds;
	private static HashMap<String, Bitmap> croppedBackgrounds;
	
	private Bitmap croppableBgImage;
	private CharSequence bgImageFilename;
	
	public CroppedBackgroundLinearLayout(Context context) {
		this(context, null);
	}
	
	public CroppedBackgroundLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (loadedBackgrounds == null)
			loadedBackgrounds = new HashMap<CharSequence, Bitmap>();
		
		if (croppedBackgrounds == null)
			croppedBackgrounds = new HashMap<String, Bitmap>();
		
		setupByAttributes(attrs);
	}
	
	private void setupByAttributes(AttributeSet attrs) {
		// scan the attributes in "background" and use the cropped_background_image
		TypedArray a = getContext().obtainStyledAttributes(attrs,  R.styleable.CroppedBackgroundLinearLayout);
		// Index 0 of the styleable array; its text value serves as the cache key and its drawable
		// as the source image.
		int bgIdChoice = R.styleable.CroppedBackgroundLinearLayout_cropped_background;
		if (a.hasValue(bgIdChoice)) {
			bgImageFilename = a.getText(bgIdChoice);
			if (!loadFromMemoryCache(bgImageFilename)) {
				Drawable d = null;
				try {
					d = a.getDrawable(bgIdChoice);
					if (d != null) {
						croppableBgImage = ((BitmapDrawable)d).getBitmap();
						// LinearLayout skips onDraw until willNotDraw is cleared.
						setWillNotDraw(false);
						storeToMemoryCache(bgImageFilename, croppableBgImage);
					}
				} catch (OutOfMemoryError meme) {
					meme.printStackTrace();
				}
			}
		}
		a.recycle();
	}

	public void setCroppableBackground(int resId) {
		// The resource id as a decimal string becomes the cache key.
		String bgrName = String.valueOf(resId);
		// the name keys the cropped bitmap cache
		bgImageFilename = bgrName;
		if (!loadFromMemoryCache(bgrName)) {
			croppableBgImage = BitmapFactory.decodeResource(getResources(), resId);
			// A failed decode caches null too; onDraw then falls back to the normal background.
			storeToMemoryCache(bgrName, croppableBgImage);
			if (croppableBgImage != null)
				setWillNotDraw(false);
		}
	}
		
	private void storeToMemoryCache(CharSequence bgrName, Bitmap bitmap) {
		loadedBackgrounds.put(bgrName, bitmap);
	}
	
	private boolean loadFromMemoryCache(CharSequence bgrName) {
		boolean found = false;
		if (loadedBackgrounds.containsKey(bgrName)) {
			croppableBgImage = loadedBackgrounds.get(bgrName);
			setWillNotDraw(false);
			found = true;
		}
		return found;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the BACKGROUND (setted in the exml) makes the onMeasure BIG
		// so we temporarily set it to null ..
		Drawable dbgr = this.getBackground();
		// Measuring without the background stops a large drawable's intrinsic size from raising
		// the measured size; it is restored right after.
		this.setBackgroundDrawable(null);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// .. and reset the Background via Java Code
		this.setBackgroundDrawable( dbgr );
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (croppableBgImage == null) {
			super.onDraw(canvas);
		} else {
			// prepare a Bitmap which is sized the CTRL's REAL SIZE
			Bitmap bm = this.getCroppedBitmap( getCroppedImageName() );
			
			if(bm != null){
				// SUCCESS
				canvas.drawBitmap(bm, 0, 0, null);
			}
			else {
				super.onDraw(canvas);
			}
		}
	}

	private String getCroppedImageName() {
		// For example, name "3" at 480x200 gives "3_480x200".
		return String.format("%s_%dx%d", bgImageFilename, getMeasuredWidth(), getMeasuredHeight());
	}

	private Bitmap getCroppedBitmap(String croppedImageName) {
		Bitmap bitmap = null;
		if (croppedBackgrounds.containsKey(croppedImageName)) {
			// return cached bitmap
			bitmap = croppedBackgrounds.get(croppedImageName);
		} else {
			// create bitmap
			bitmap = createCroppedBitmapInCache(croppedImageName);
		}
		return bitmap;
	}

	private Bitmap createCroppedBitmapInCache(String croppedImageName) {
		Bitmap bitmap = null;
		
		if (croppableBgImage != null) {
			// The crop is taken from the top-left and clamped to the source: a 480x800 view over a
			// 320x1000 image gives a 320x800 crop.
			int w = this.getMeasuredWidth();
			// clamp the crop to the size of the source bitmap
			if (w > croppableBgImage.getWidth())
				w = croppableBgImage.getWidth();
			int h = this.getMeasuredHeight();
			if (h > croppableBgImage.getHeight())
				h = croppableBgImage.getHeight();
			try {
				bitmap = Bitmap.createBitmap(croppableBgImage, 0, 0, w, h);
				// Cached only on success; after an OutOfMemoryError nothing is stored, so the next
				// draw tries again.
				croppedBackgrounds.put(croppedImageName, bitmap);
			} catch (OutOfMemoryError ome) {
				ome.printStackTrace();
				bitmap = null;
			}
		}

		return bitmap;
	}

}

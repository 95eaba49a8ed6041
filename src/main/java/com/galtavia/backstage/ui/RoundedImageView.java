/*
 * Image view that shows its bitmap clipped to a rounded rectangle, with each corner chosen
 * separately. The corner radius and four corner flags come from styled attributes. setImageBitmap
 * keeps the source bitmap and renders a masked copy at the view's current size. onLayout renders
 * it again whenever the bounds change, since a view not yet laid out has zero size. The mask is an
 * opaque rounded rectangle with square quadrants filled back in for unrounded corners, and the
 * bitmap is drawn into it with SRC_IN.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtavia.backstage.R;

public class RoundedImageView extends ImageView {

    /**
     * Shared by all instances and created on first use; it holds no per-view state.
     */
    protected static PorterDuffXfermode xferMode;

    /**
     * Kept so the masked copy can be rebuilt at a new size; the view itself displays only the
     * copy.
     */
    protected Bitmap original;
    protected float cornerRadius;
    protected boolean roundLT;
    protected boolean roundRT;
    protected boolean roundLB;
    protected boolean roundRB;

    /**
     * Built in code, the radius is 0 and no corner is rounded, so the image stays rectangular.
     */
    public RoundedImageView(Context context)
    {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);        
        setupByAttributes(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupByAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    protected void setupByAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        // Only attributes actually set are visited; unset ones keep their field defaults of 0 and
        // false.
        for (int i=0; i<typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);

            switch (attr) {
            case R.styleable.RoundedImageView_cornerRadius:
                cornerRadius = typedArray.getDimension(attr, 0);
                break;
            case R.styleable.RoundedImageView_roundLT:
                roundLT = typedArray.getBoolean(attr, false);
                break;
            case R.styleable.RoundedImageView_roundRT:
                roundRT = typedArray.getBoolean(attr, false);
                break;
            case R.styleable.RoundedImageView_roundLB:
                roundLB = typedArray.getBoolean(attr, false);
                break;
            case R.styleable.RoundedImageView_roundRB:
                roundRB = typedArray.getBoolean(attr, false);
                break;                    
            }
        }
        typedArray.recycle();
    }

    @Override 
    public void setImageBitmap(Bitmap bm) {
        original = bm;            
        // Before the first layout, width and height are 0, so this sets a null image and onLayout
        // draws it later.
        Bitmap roundBitmap = getRoundedCornerBitmap(getContext(), bm, getWidth(), getHeight(), cornerRadius, roundLT, roundRT, roundLB, roundRB);
        super.setImageBitmap(roundBitmap);
    }

    @Override 
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Redraws only when the bounds changed and a bitmap was set, so each new size gets a mask
        // of that size.
        if (original != null && changed) {
            Bitmap roundBitmap = getRoundedCornerBitmap(getContext(), original, getWidth(), getHeight(), cornerRadius, roundLT, roundRT, roundLB, roundRB);
            super.setImageBitmap(roundBitmap);
        }
    }

    /**
     * width and h are the target size.
     */
    private Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, int width, int h, float cornerRadius, boolean roundLT, boolean roundRT, boolean roundLB, boolean roundRB) {
        Bitmap output;
        // A zero-sized target or a missing bitmap yields null, which clears the displayed image.
        if (width == 0 || h == 0 || bitmap == null) {
            output = null;
        }else{
            output = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Only the opaque alpha matters here: SRC_IN keeps bitmap pixels wherever this mask is
            // opaque.
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final RectF rectF = new RectF(0, 0, width, h);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

            // Each flag that is off fills that quarter as a square, cancelling the rounding there.
            // E.g. at 200 by 100 with only roundLT set, the top-left curve stays and three 100 by
            // 50 quadrants are filled.
            if (!roundLT) canvas.drawRect(0, 0, width/2, h/2, paint);
            if (!roundRT) canvas.drawRect(width/2, 0, width, h/2, paint);
            if (!roundLB) canvas.drawRect(0, h/2, width/2, h, paint);
            if (!roundRB) canvas.drawRect(width/2, h/2, width, h, paint);

            if (xferMode == null)
                xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

            paint.setXfermode(xferMode);

            final Rect bmrect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Scales the whole source into the full target rectangle, so the aspect ratio follows
            // the view, not the bitmap.
            canvas.drawBitmap(bitmap, bmrect, rectF, paint);
        }

        return output;
    } 
}

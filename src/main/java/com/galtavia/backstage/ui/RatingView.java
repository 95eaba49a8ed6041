/*
 * Draws a star rating by cropping a full five-star image to the rating's share of five, optionally
 * with a text line giving the number of ratings. The XML constructor reads styled attributes to
 * decide whether that text shows and whether setRating(int, int) rewrites it. onFinishInflate
 * looks up the child views once the layout is in place. setRating(int, int) turns a count and a
 * total into an average and passes it to setRating(float).
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;

public class RatingView extends LinearLayout {

    private ImageView imgvwStarsOn;
    private TextView txtvwRatingCount;
    /**
     * True only when both the count and label flags end up true; only then does setRating(int,
     * int) write the count text.
     */
    private boolean countAsLabel;
    
    public RatingView(Context context)
    {
        super(context);
        inflate(context, R.layout.rating_widget, this);
        txtvwRatingCount = (TextView)findViewById(R.id.txtvw_rating_count);
        imgvwStarsOn = (ImageView)findViewById(R.id.imgvw_stars_on);
    }
    
    /**
     * Looks up the count text before reading attributes, because setupByAttributes styles it; the
     * star image is found in onFinishInflate.
     */
    public RatingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.rating_widget, this);
        txtvwRatingCount = (TextView)findViewById(R.id.txtvw_rating_count);
        setupByAttributes(context, attrs);
    }
    
    private void setupByAttributes(Context context, AttributeSet attrs)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatingView);
        
        boolean displayRatingCount = typedArray.getBoolean(R.styleable.RatingView_display_rating_count, false);
        // The label flag defaults to the count flag, so setting only display_rating_count to true
        // also makes countAsLabel true.
        boolean displayRatingLabel = typedArray.getBoolean(R.styleable.RatingView_display_rating_label, displayRatingCount);
        
        if (txtvwRatingCount != null)
            txtvwRatingCount.setVisibility((displayRatingCount||displayRatingLabel) ? View.VISIBLE : View.GONE);
        
        countAsLabel = displayRatingCount && displayRatingLabel;
        
        if (txtvwRatingCount != null) {
            // Read as a plain integer, falling back to opaque dark grey.
            int textColor = typedArray.getInt(R.styleable.RatingView_text_color, 0xFF333333);
            txtvwRatingCount.setTextColor(textColor);
        }
        
        typedArray.recycle();
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        txtvwRatingCount = (TextView)findViewById(R.id.txtvw_rating_count);
        imgvwStarsOn = (ImageView)findViewById(R.id.imgvw_stars_on);
    }
    
    public void setRating(int numRatings, int totalRating) 
    { 
        if (countAsLabel)
            txtvwRatingCount.setText(getContext().getResources().getQuantityString(R.plurals.n_ratings, numRatings, numRatings));
        
        // Averages the total over the count, e.g. 14 over 4 ratings gives 3.5; no ratings gives 0,
        // which hides the stars instead of dividing by zero.
        setRating(numRatings > 0? ((float)totalRating)/numRatings : 0.0f); 
    }
    
    public void setRating(float rating)
    {
        if (rating > 0.0f) {
            Bitmap starsOn = BitmapFactory.decodeResource(getResources(), R.drawable.icon_stars_on_metal);
            // Keeps the left rating/5 share of the image width, e.g. 3.5 on a 200-pixel image
            // keeps 140 pixels, so partial stars show.
            int newWidth = (int) ((starsOn.getWidth()*rating)/5.);
            Bitmap mask = Bitmap.createBitmap(starsOn, 0, 0, newWidth, starsOn.getHeight());
            imgvwStarsOn.setImageBitmap(mask);
            imgvwStarsOn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the image's space in the layout.
            imgvwStarsOn.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * Lets the user pick a whole-star rating from 0 to 5 by tapping a row of stars, and shows it by
 * cropping a filled-stars image. A touch release maps the x position to a star number and
 * setRating applies it. The registered click listener is told only when setRating reports a
 * change. Tapping the first star while the rating is 1 clears it to 0.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtavia.backstage.R;

public class RatingViewWithButtons extends LinearLayout {

    private ImageView imgvwStarsOn;
    /**
     * Number of filled stars, from 0 to numberOfStars; 0 hides the filled image.
     */
    private int currentRating;
    private final static int numberOfStars = 5;

    public RatingViewWithButtons(Context context)
    {
        super(context);
        inflate(context, R.layout.rating_starbuttons_widget, this);
        imgvwStarsOn = (ImageView)findViewById(R.id.imgvw_stars_on);
        listenTouchEvents();
    }

    /**
     * When built from XML, the filled-star image is found in onFinishInflate.
     */
    public RatingViewWithButtons(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.rating_starbuttons_widget, this);
        listenTouchEvents();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        imgvwStarsOn = (ImageView)findViewById(R.id.imgvw_stars_on);
    }

    public boolean setRating(int num)
    {
        if ((num >=0) && (num <=numberOfStars)) {
            // True on a real change, and also for picking 1 while already at 1, which then clears
            // the rating; re-picking any other current value returns false and redraws unchanged.
            boolean retValue = ((currentRating != num) || ((currentRating == 1) && (num == 1)));
            if ((currentRating == 1) && (num == 1))
                currentRating = 0;
            else
                currentRating = num;
            update(); 
            return retValue;
        }
        // Values outside 0..5 leave the rating and the image as they are.
        return false;
    }
    
    public int getRating() {
        return currentRating;
    }
    
    /**
     * Replaces the View's click handling: setOnClickListener only stores the listener, and the
     * touch handler fires it with this view when the rating changes.
     */
    private OnClickListener listener;
    
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }
    
    private void notifyClickListener() {
        if (listener != null)
            listener.onClick(this);
    }

    private void update()
    {
        if (currentRating > 0) 
        {
            Bitmap starsOn = BitmapFactory.decodeResource(getResources(), R.drawable.icon_stars_on_large);
            // Same cropping as the read-only rating view, e.g. 3 stars on a 250-pixel image keeps
            // 150 pixels.
            int newWidth = (int) ((starsOn.getWidth()*currentRating)/5.0f);
            Bitmap mask = Bitmap.createBitmap(starsOn, 0, 0, newWidth, starsOn.getHeight());
            imgvwStarsOn.setImageBitmap(mask);
            imgvwStarsOn.setVisibility(View.VISIBLE);
        } else {
            imgvwStarsOn.setVisibility(View.INVISIBLE);
        }
    }
    
    private void listenTouchEvents()
    {
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View vw, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                  float relX = event.getX();
                  // Width of one star from the empty-stars image, using integer division. E.g.
                  // width 250 gives 50, and a release at x 120 gives 1+2, rating 3. A release past
                  // the last star yields 6, which setRating rejects.
                  float starWidth = findViewById(R.id.imgvw_stars_off).getWidth()/numberOfStars;
                  if (setRating(1+(int)(relX/starWidth)))
                      notifyClickListener();
                }
                // Consumes every touch event, so only the release is acted on and the view's own
                // click handling does not run.
                return true;
            }
        });
    }
}

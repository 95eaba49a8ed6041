/*
 * Horizontal row of segment buttons, at most one selected, that reports selection changes to a
 * listener. Buttons come from up to four title attributes or from createButton. Each is a wrapper
 * view around an inner button whose clicks are forwarded to the wrapper, and the wrapper's
 * listener updates the selection and notifies. selectedButton holds the selected child index, -1
 * before any selection, and onFinishInflate selects the first button. onMeasure gives every child
 * an equal weight so the buttons share the width.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavia.backstage.R;

public class SegmentedControl extends LinearLayout {

    /**
     * Receives the new selected index after a user tap or setSelectedButtonAndNotify, only when
     * the selection actually changed.
     */
    public interface SegmentChangeListener {
        void onChange(int index);
    }

    /**
     * Insert position for the next button; only createButton increments it.
     */
    private int numberOfButtons;

    protected SegmentChangeListener listener;

    protected View.OnClickListener btnListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Notifies only when the tapped wrapper was not already selected.
            if (setSelectedButton(v) && listener != null)
                listener.onChange(selectedButton);
        }
    };

    protected View.OnClickListener btnInternalListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ((View)v.getParent()).performClick();
        }
    };

    protected int selectedButton;

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setupByAttributes(context, attrs);
        // Set after the attribute buttons exist; starting at -1 rather than 0 lets
        // onFinishInflate's setSelectedButton(0) count as a change and mark the first child
        // selected.
        selectedButton = -1;
    }

    public SegmentedControl(Context context) {
        super(context);
        init();
        selectedButton = -1;
    }

    private void init() {
        // Weight 1 lets this control take the free space of a horizontal LinearLayout parent.
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
        setLayoutParams(param);
    }

    protected void setupByAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControl);
        // Buttons are created in the order the TypedArray lists the set attributes; title
        // attributes that are not set add no button.
        for (int i=0; i<typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);

            switch (attr) {
            case R.styleable.SegmentedControl_sgm_button_1:
            case R.styleable.SegmentedControl_sgm_button_2:
            case R.styleable.SegmentedControl_sgm_button_3:
            case R.styleable.SegmentedControl_sgm_button_4:
                createButton(typedArray.getString(attr));
                break;                    
            }
        }    
    }

    @Override 
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Selects without notifying, since no listener can have been registered yet during
        // inflation.
        if (getChildCount()>0) {
            setSelectedButton(0);
        }
    }

    /**
     * Selects the child that is v and deselects the others; returns false at once if v is already
     * the selected child, otherwise true.
     */
    private boolean setSelectedButton(View v) {
        boolean result = false;
        for (int i=0;i<getChildCount(); i++) {
            if (v == getChildAt(i)) {
                if (i!=selectedButton) {
                    selectedButton = i;
                    getChildAt(i).setSelected(true); 
                }else
                    return result;
            }else
                getChildAt(i).setSelected(false);
        }
        return true;
    }

    public boolean setSelectedButton(int index) {
        boolean result = false;
        // Re-selecting the current index changes nothing and returns false.
        if (index != selectedButton) {
            for (int i=0; i<getChildCount(); i++) {
                if (index == i) {
                    getChildAt(i).setSelected(true);
                    selectedButton = index;
                } else
                    getChildAt(i).setSelected(false);
            }
            result = true;
        }
        return result;
    }

    /**
     * Same as setSelectedButton(int), and it also notifies the listener when the selection
     * changed.
     */
    public void setSelectedButtonAndNotify(int index) {
        if (setSelectedButton(index) && listener != null)
            listener.onChange(selectedButton);
    }

    public int getSelectedButton() {
        return selectedButton;
    }

    public int getNumberOfButtons() {
        return getChildCount();
    }

    public void setSegmentChangeListener(SegmentChangeListener segmentChangeListener) {
        listener = segmentChangeListener;
    }

    /**
     * Sets the title of the inner button of the child at index, which must be an existing child.
     */
    public void setButtonText(int index, String txt) {
        ((TextView)getChildAt(index).findViewById(R.id.button)).setText(txt);
    }

    public void createButton(int resId) {
        createButton(getContext().getString(resId));
    }

    public void createButton(String title) {
        View btnWrapper = View.inflate(getContext(), R.layout.segmented_control_button, null);

        // The first wrapper gets the left-end background and later wrappers the right-end one. The
        // previous last child's inner button switches to the left-end background if it is the
        // first child, else to the middle piece. E.g. with three buttons the wrappers read left,
        // right, right and the first two inner buttons read left, middle.
        if (getChildCount()==0) {
            btnWrapper.setBackgroundResource(R.drawable.segmented_button_left);
        } else {
            btnWrapper.setBackgroundResource(R.drawable.segmented_button_right);

            View btnLast = getChildAt(getChildCount()-1);
            btnLast.findViewById(R.id.button).setBackgroundResource(getChildCount()==1 ? R.drawable.segmented_button_left : R.drawable.segmented_button);                
        }

        btnWrapper.setOnClickListener(btnListener);
        btnWrapper.findViewById(R.id.button).setOnClickListener(btnInternalListener);
        ((TextView)btnWrapper.findViewById(R.id.button)).setText(title);


        // Adds at numberOfButtons rather than at the end.
        addView(btnWrapper, numberOfButtons++);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        if (childCount > 0) {
            // Each of n children gets weight 1/n, e.g. 4 buttons get 0.25 each, so they split the
            // leftover width equally; one params object is shared by all children.
            float weight = (float)1/childCount;
            LayoutParams btnLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight); 
            for (int i=0; i<childCount; i++) {
                View v = getChildAt(i);
                v.setLayoutParams(btnLayoutParams);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A null text hides the badge; a button layout without a badge view is left alone.
     */
    public void setBadgeText(int btnIndex, String txt) {
        TextView badge = (TextView)getChildAt(btnIndex).findViewById(R.id.badge);
        if (badge != null) {
            if (txt == null) {
                badge.setVisibility(View.GONE);            
            } else {
                badge.setVisibility(View.VISIBLE);
                badge.setText(txt);
            }
        }
    }
}

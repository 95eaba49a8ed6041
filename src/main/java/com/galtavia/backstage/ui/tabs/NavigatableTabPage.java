/*
 * A ViewAnimator used as a stack of pages: child 0 is the root page, displayPage pushes a view at
 * the end and slides it in from the right, closeCurrentPage pops the top view with the reverse
 * slide, and closeChildren drops every child above the root. Pushed views that implement
 * BackstagePage get onPageActivate when pushed and onPageDeactivate when removed. A toolbar found
 * inside a pushed view has its left button wired to pop the page.
 */
package com.galtavia.backstage.ui.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewAnimator;

import com.galtavia.backstage.R;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.ui.pages.BackstagePage;

abstract public class NavigatableTabPage extends ViewAnimator implements BackstagePage {
    /**
     * Shared by every pushed page's toolbar: a click pops whichever page is displayed at that
     * moment.
     */
    protected OnClickListener onBackButtonClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NavigatableTabPage.this.closeCurrentPage();
        }
    };

    public NavigatableTabPage(Context context) {
        super(context);
    }

    public NavigatableTabPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPageActivate() {
    }

    @Override
    public void onPageDeactivate() {

    }

    /**
     * The index is the child count before adding, so the view lands on top and becomes the
     * displayed child, e.g. with only the root present it goes to index 1. Animations are set
     * before setDisplayedChild, which runs them, and the page is activated before it is shown.
     */
    public void displayPage(View vw, String backButtonTitle) {
        BackstageToolbar toolbar = (BackstageToolbar) vw.findViewById(R.id.vw_toolbar);
        if (toolbar != null) {
            toolbar.setLeftButtonText(backButtonTitle);
            toolbar.setLeftButtonClickListener(onBackButtonClick);
        }
        int index = getChildCount();
        addView(vw, index);
        setInAnimation(getContext(), R.anim.slide_in_from_right);
        setOutAnimation(getContext(), R.anim.slide_out_to_left);
        if (BackstagePage.class.isInstance(vw)) {
            ((BackstagePage) vw).onPageActivate();
        }
        setDisplayedChild(index);
    }

    public void displayPage(View vw) {
        displayPage(vw, getContext().getString(R.string.Back));
    }

    /**
     * True only while some page sits above the root at index 0.
     */
    public boolean canGoBack() {
        return (getDisplayedChild() > 0);
    }

    /**
     * The page below is shown first so the leaving view can animate out, and only then is it
     * deactivated and removed; removing index displayed, above the new displayed index displayed -
     * 1, does not shift the page now shown.
     */
    public void closeCurrentPage() {
        if (canGoBack()) {
            int displayed = getDisplayedChild();
            setOutAnimation(getContext(), R.anim.slide_out_to_right);
            setInAnimation(getContext(), R.anim.slide_in_from_left);
            setDisplayedChild(displayed - 1);
            if (BackstagePage.class.isInstance(getChildAt(displayed))) {
                ((BackstagePage) getChildAt(displayed)).onPageDeactivate();
            }
            removeViewAt(displayed);
        }
    }

    /**
     * Index 0 is never visited, and the count check keeps at least the root, so only pushed pages
     * are deactivated and removed.
     */
    public void closeChildren() {
        setInAnimation(null);
        // walk backwards so removals don't shift the pages still to be closed
        for(int i=getChildCount()-1;i>=1;i--) {
            if (getChildCount() > 1) {
                if (BackstagePage.class.isInstance(getChildAt(i))) {
                    ((BackstagePage) getChildAt(i)).onPageDeactivate();
                }
                removeViewAt(i);
            }
        }
    }

    /**
     * Looks the toolbar up anywhere in this view's tree, selects segment i and notifies its
     * listeners; without a toolbar nothing happens.
     */
    protected void moveToolbarSegment(int i) {
        BackstageToolbar toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);
        if (toolbar != null) {
            toolbar.segmentButtons.setSelectedButtonAndNotify(i);
        }
    }
}

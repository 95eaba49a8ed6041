/*
 * Switches a ViewAnimator to the child with a given id, sliding forward (right to left) with app
 * animations or back (left to right) with platform ones.
 */
package com.galtavia.backstage.util;

import android.widget.ViewAnimator;

import com.galtavia.backstage.R;

public class ViewHelper {
    public static void slideIn(ViewAnimator vw, int viewId) {
        vw.setInAnimation(vw.getContext(), R.anim.slide_in_right);
        vw.setOutAnimation(vw.getContext(), R.anim.slide_out_left);

        // The id must belong to a direct child of the animator, since the index is looked up among
        // its children.
        vw.setDisplayedChild(vw.indexOfChild(vw.findViewById(viewId)));
    }
    
    public static void slideOut(ViewAnimator vw, int viewId) {
        vw.setInAnimation(vw.getContext(), android.R.anim.slide_in_left);
        vw.setOutAnimation(vw.getContext(), android.R.anim.slide_out_right);
        
        vw.setDisplayedChild(vw.indexOfChild(vw.findViewById(viewId)));
    }
    
}

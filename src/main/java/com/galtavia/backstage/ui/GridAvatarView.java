/*
 * An AvatarView variant that inflates the grid avatar layout in its initView hook, then applies
 * the XML attributes through the inherited initWithAttributes.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galtavia.backstage.R;

public class GridAvatarView extends AvatarView {
    public GridAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void initView(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.avatar_grid, this);
        initWithAttributes(context, attrs);
    }
    
}

/*
 * Holds four child cell containers, found once after inflation, and lets a caller replace the
 * content of one cell by column index.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtavia.backstage.R;

import java.util.Vector;

public class GridRow extends FrameLayout {
	private Vector<ViewGroup> cells;

	public GridRow(Context context) {
		super(context);
	}
	
	public GridRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		cells= new Vector<ViewGroup>(4);
		cells.add( (ViewGroup)findViewById(R.id.vw_attendeecell_1) );
		cells.add( (ViewGroup)findViewById(R.id.vw_attendeecell_2) );
		cells.add( (ViewGroup)findViewById(R.id.vw_attendeecell_3) );
		cells.add( (ViewGroup)findViewById(R.id.vw_attendeecell_4) );
	}
	
	public void setViewForCell(int column, View vw) {
		// column is zero-based, so 0 maps to vw_attendeecell_1 and 3 to vw_attendeecell_4; other
		// values make Vector.get throw.
		ViewGroup cell = cells.get(column);
		cell.removeAllViews();
		// A null view just empties the cell.
		if (vw != null)
			cell.addView(vw);
		cell.requestLayout();
	}
	
}

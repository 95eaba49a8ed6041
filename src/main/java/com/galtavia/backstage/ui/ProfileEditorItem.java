/*
 * Builds one label/value row for a profile editor from a layout resource and keeps references to
 * its value text and root view. The create overloads chain: the two-argument form uses an empty
 * value, and the four-argument form also sets a background. The caller adds the row with getView
 * and updates it through setValue.
 */
package com.galtavia.backstage.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galtavia.backstage.R;

public class ProfileEditorItem {

	private TextView txtvwValue;
	private View vwItem;
	
	/**
	 * The label is shown with an empty value.
	 */
	public static ProfileEditorItem create(Context ctx, int labelId) {
		ProfileEditorItem item = ProfileEditorItem.create(ctx, labelId, "");
		return item;
	}
	
	public static ProfileEditorItem create(Context ctx, int labelId, String value) {
		ProfileEditorItem item = new ProfileEditorItem();
		item.vwItem = View.inflate(ctx, R.layout.profile_editor_item, null);
		((TextView)item.vwItem.findViewById(R.id.txtvw_label)).setText(labelId);		
		item.txtvwValue = (TextView) item.vwItem.findViewById(R.id.txtvw_value);
		item.setValue(value);
		return item;
	}
	
	public static ProfileEditorItem create(Context ctx, int labelId, String value, int bgColorId) {
		ProfileEditorItem item = create(ctx, labelId, value);
		// The background is applied after the basic item is built, so it overrides the layout's
		// own background.
		item.vwItem.setBackgroundResource(bgColorId);
		return item;
	}
	
	public void setValue(String value) {
		txtvwValue.setText(value);
	}
	
	/**
	 * The listener is attached to the row's edit button, not to the whole row view.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		vwItem.findViewById(R.id.btn_edit_item).setOnClickListener(listener);
	}
	
	public View getView() {
		return vwItem;
	}
}

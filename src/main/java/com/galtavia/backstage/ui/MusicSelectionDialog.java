/*
 * Track picker dialog listing album and track titles from Backstage.musicManager. The constructor
 * builds the list and, when there are no tracks, cancels itself and shows a notice instead; show
 * then refuses to display an empty list. A tap stores the chosen media id and dismisses, and the
 * owner reads it through getSelectedMediaItemId in its dismiss listener.
 */
package com.galtavia.backstage.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galtavia.backstage.MusicManager;
import com.galtavia.backstage.R;
import com.galtavia.backstage.app.Backstage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicSelectionDialog extends Dialog {
	private ListView vwList;
	private long selectedMediaItemId;
	
	public MusicSelectionDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		setTitle(R.string.Select_track);
		setCancelable(true);
		setupListview();
		setContentView(vwList);
		listenForItemClicks();
	}
	
	private void setupListview() {
		List<? extends Map<String, ?>> data = Backstage.musicManager.getDataList();
		// The notice is raised from inside the constructor, before the content view is set; a null
		// list is then swapped for an empty one so the adapter still gets data.
		if (data == null || data.size() == 0) dismissImmediately(R.string.No_tracks_found);
		if (data == null) data = new ArrayList<Map<String, ?>>();
		// Field keys map to the two text views by position: album name, then track title.
		String[] dataFields = {MusicManager.DATAITEM_ALBUM_TITLE, MusicManager.DATAITEM_TRACK_TITLE};
		final SimpleAdapter adapter = new SimpleAdapter(
			getContext(),
			data,
			R.layout.musicselectiondialog_listitem,
			dataFields,
			new int[] {R.id.txtvw_album_name, R.id.txtvw_title}
		);
		vwList = new ListView(getContext());
		vwList.setAdapter(adapter);
	}
	
	/** A dialog with no tracks is not shown: the notice from dismissImmediately stands alone. */
	@Override
	public void show() {
		if (vwList.getCount() > 0) super.show();
	}
	
	private void dismissImmediately(int msgResId) {cancel();
		new AlertDialog.Builder(getContext())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.Notice).setMessage(msgResId)
			.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {dialog.dismiss(); cancel();}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {cancel();}
			})
			.show();
	}
	
	private void listenForItemClicks() {
		vwList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> vwList, View vwItem, int position, long id) {
				Object o = vwList.getAdapter().getItem(position);
				if (HashMap.class.isInstance(o)) {
					HashMap<String, String> item = (HashMap<String, String>)o;
					// Integer.decode accepts decimal, hex and octal forms, so "42" and "0x2A" both
					// give 42. Any row that is not a HashMap leaves 0, which callers treat as no
					// selection.
					selectedMediaItemId = Integer.decode(item.get(MusicManager.DATAITEM_TRACK_MEDIA_ID));
				} else {
					selectedMediaItemId = 0;
				}
				dismiss();
			}
		});
	}
	
	/**
	 * Stays 0 until a row is tapped, so a cancelled dialog reports no selection.
	 */
	public long getSelectedMediaItemId() {return selectedMediaItemId;}
}

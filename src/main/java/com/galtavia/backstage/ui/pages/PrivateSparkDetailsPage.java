/*
 * Shows a private spark in the parent's spark details layout, hiding the report-and-rating block,
 * recoloring the texts and restyling the toolbar when there is one. updateView picks the message
 * background and the toolbar title by whether the logged-in user sent the spark.
 */
package com.galtavia.backstage.ui.pages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galtavia.backstage.R;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.ui.CroppedBackgroundLinearLayout;

public class PrivateSparkDetailsPage extends SparkDetailsPage {

	public PrivateSparkDetailsPage(Context context, Spark spark) {
		super(context, spark);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void initializeView() {
		super.initializeView();
        findViewById(R.id.vw_report_and_rating_block).setVisibility(View.GONE);
		// Resources.getColor(int) is deprecated, which the annotation on this method silences.
		int textColor = getResources().getColor(R.color.privatespark_textcolor);
		((TextView) findViewById(R.id.txtvw_username)).setTextColor(textColor);
		((TextView) findViewById(R.id.txtvw_description)).setTextColor(textColor);
		((TextView) findViewById(R.id.txtvw_date)).setTextColor(textColor);
        BackstageToolbar toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);
        if(toolbar != null)
        	toolbar.setBackgroundResource(R.drawable.crowd_navi_background);
	}
	
	@Override
	protected void updateView() {
		sparkViewHeader.setSpark(spark, false);

		CroppedBackgroundLinearLayout vw = (CroppedBackgroundLinearLayout) sparkViewHeader.findViewById(R.id.vw_message_content);
		BackstageToolbar toolbar = (BackstageToolbar) findViewById(R.id.vw_toolbar);
		// If the logged-in user's handle matches the sender's, the title names the recipient with
		// my-post styling; otherwise it names the sender with friend-post styling.
		if(spark.getFromUser().getHandle() == Backstage.loginManager.getLoggedInUserHandle()) {
			vw.setCroppableBackground(R.drawable.bgr_mypost_description);
			toolbar.setTitle(String.format(getContext().getString(R.string.to_x), spark.getToUser().getName()));
		} else {
			vw.setCroppableBackground(R.drawable.bgr_friendpost_description);
			toolbar.setTitle(String.format(getContext().getString(R.string.from_x), spark.getFromUser().getName()));
		}
	}
}

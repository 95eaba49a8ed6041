/*
 * Full-screen dialog where the user types a reason and reports a spark's media item. The toolbar's
 * left button closes the dialog and its right button sends the report. The report is an XML API
 * call built inline and performed through APIRequestManager. A progress dialog covers the call;
 * success closes everything and shows a toast, while failure shows the API error and leaves this
 * dialog open.
 */
package com.galtavia.backstage.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.XMLRequest;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.HTTPQueryBuilder;
import com.galtavia.backstage.util.ProgressHelper;

public class ReportAbuseDialog extends Dialog {
    
    private Spark spark;
    
    public ReportAbuseDialog(Context context, Spark spark) {        
        // The no-title-bar theme makes the dialog fill the window rather than float.
        super(context, android.R.style.Theme_NoTitleBar);
        
        setContentView(R.layout.report_abuse_dialog);
        
        this.spark = spark;
        
        // The slide animation is set on the window's own attributes before the dialog is shown.
        getWindow().getAttributes().windowAnimations = R.style.dialog_from_right_and_back;
        setCancelable(true);
        
        BackstageToolbar tb = (BackstageToolbar)findViewById(R.id.vw_toolbar);
        tb.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ReportAbuseDialog.this.dismiss();
            }
        });
        
        tb.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ReportAbuseDialog.this.reportAbuse();
            }
        });
        
    }
    
    protected void reportAbuse()
    {
        final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(getContext(), R.string.sending_report_dots, false);
        
        // Read once when sending starts, so the request carries the text as it was at the tap.
        final String reason = ((EditText)findViewById(R.id.txtvw_editor)).getText().toString();
        
        APIRequestManager.perform( new XMLRequest() {
            @Override
            public String getCommand()
            {
                return "mediaMgnt";
            }
            @Override
            public String getParams()
            {        
                // The query holds a fixed band id, the report action, the spark's media id as v2
                // and the typed reason.
                return new HTTPQueryBuilder()
                    .add("bandId", "75")
                    .add("a", "report")
                    .add("v2", ReportAbuseDialog.this.spark.getMediaId())
                    .add("reason", reason)
                    .toString();
            }            
            
        }, new BackgroundHttpRequest.ResponseHandler() {

            @Override
            public void onSuccess(BackgroundHttpRequest apiRequest)
            {
                progressDialog.dismiss();
                // On success the report dialog closes as well, and a short toast confirms the
                // report.
                ReportAbuseDialog.this.dismiss();
                
                Toast toast = Toast.makeText(getContext(), R.string.Reported, Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            public void onFailure(BackgroundHttpRequest apiRequest, String reason)
            {
                progressDialog.dismiss();
                // The dialog stays open on failure, so the typed reason is kept for another try;
                // this callback's reason parameter is the failure text, not the typed one.
                ErrorHandler.handleAPIError(getContext(), (APIRequest)apiRequest);
            }
        });
        // Shown after the request is handed to APIRequestManager; both callbacks dismiss it.
        progressDialog.show();
    }
}

/*
 * Creates an indeterminate, non-cancelable progress dialog without a title and can show it right
 * away; the int overload looks up the message as a string resource.
 */
package com.galtavia.backstage.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

public final class ProgressHelper {
    public static ProgressDialog createProgressDialog(Context ctx, String message, boolean show) {
        ProgressDialog progressDialog = new ProgressDialog(ctx);
        // The no-title feature is requested before show, because window features must be set
        // before the dialog's content is created.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        
        if(show)
            progressDialog.show();
        
        return progressDialog;
    }
    
    public static ProgressDialog createProgressDialog(Context ctx, int message, boolean show) {
        return createProgressDialog(ctx, ctx.getString(message), show);
    }
}

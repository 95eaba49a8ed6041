/*
 * Posts a comment typed into a TextView through a request built by the caller, with a blocking
 * progress dialog shown until the request answers. The CommentPostedListener supplies the request
 * for the trimmed text and is told of success. openEntryDialogAndPost wraps this in a
 * CommentInputOverlayDialog: it hides an optional view and restores it when the dialog is
 * cancelled or the post succeeds. On failure the dialog stays open for another try.
 */
package com.galtavia.backstage.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.ui.CommentInputOverlayDialog;

public class CommentPostingHelper {
    public static interface CommentPostedListener {
        /**
         * onCommentPosted will be called after successful posting of the comment
         * from within the gui thread of the posted view
         * @param apiRequest
         */
        void onCommentPosted(BackgroundHttpRequest apiRequest);

        
        BackgroundHttpRequest getAPIRequest(String str);
    }

    public static void postComment(final TextView vw, final CommentPostedListener listener) {
        // Empty or whitespace-only text posts nothing and shows no dialog.
        if(vw.getText().toString().trim().length() == 0)
            return;
        
        final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(vw.getContext(), R.string.posting_comment, false);
        
        BackgroundHttpRequest req = listener.getAPIRequest(vw.getText().toString().trim());
        req.fire(new BackgroundHttpRequest.ResponseHandler() {
            @Override
            public void onSuccess(BackgroundHttpRequest req) {
                // On success the keyboard is hidden and the field cleared before the listener
                // runs, so the listener sees an empty field.
                progressDialog.dismiss();
                
                InputMethodManager imm = (InputMethodManager) vw.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                vw.setText("");
                
                Toast toast = Toast.makeText(vw.getContext(), R.string.Comment_posted, Toast.LENGTH_SHORT);
                toast.show();
                
                listener.onCommentPosted(req);
            }
            
            @Override
            public void onFailure(BackgroundHttpRequest req, String failureMessage) {
                progressDialog.dismiss();
                // The request is handed to ErrorHandler as an APIRequest, so getAPIRequest must
                // return that type; the typed text stays in place.
                ErrorHandler.handleAPIError(vw.getContext(), (APIRequest)req);
            }
        });

        // The dialog is shown after fire has taken the response handler. It is not cancelable, so
        // only the handler's dismiss closes it.
        progressDialog.show();
    }
    
    /**
     * Opens an entry dialog for posting a comment.
     * Note: context has to be an activity context. Otherwise, opening the dialog won't work.
     * @param context
     * @param postingHandler
     * @param hideThis a currently visible view that should be hidden temporarily. Optional.
     */
    public static void openEntryDialogAndPost(Context context, final CommentPostedListener postingHandler, final View hideThis) {
        
        //
        // open empty dialog
        //
        
        if(hideThis != null)
            hideThis.setVisibility(View.INVISIBLE);
        
        final CommentInputOverlayDialog dlg = new CommentInputOverlayDialog(context);
        dlg.setCancelable(true);
        // Cancelling restores the hidden view too, then dismisses the dialog.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(hideThis != null)
                    hideThis.setVisibility(View.VISIBLE);

                dlg.dismiss();
            }
        });
        
        dlg.show(new View.OnClickListener() {  // handler called when user presses "Post"
            @Override
            public void onClick(View vw) {
                // The view given to the Post handler is used as the comment's TextView. The
                // wrapper below forwards to the caller's listener first, then restores the hidden
                // view and closes the dialog.
                postComment((TextView)vw, new CommentPostedListener() {
                    @Override
                    public void onCommentPosted(BackgroundHttpRequest apiRequest) {
                        postingHandler.onCommentPosted(apiRequest);
                        
                        if(hideThis != null)
                            hideThis.setVisibility(View.VISIBLE);
                        
                        dlg.dismiss();
                    }

                    @Override
                    public BackgroundHttpRequest getAPIRequest(String str) {
                        return postingHandler.getAPIRequest(str);
                    }
                });
            }
        });
    }
}

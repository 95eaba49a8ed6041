/*
 * Posts status updates and wall messages to the signed-in user's Facebook feed, checks which
 * permissions the app holds, and logs out, reporting results to a SimpleAsyncOperation callback.
 * updateStatus and postStreamMessage build a Graph API parameter Bundle and pass it to
 * postToFacebook. postToFacebook sends the Bundle asynchronously to "me/feed" and has
 * facebookPostRequestComplete read the reply on the UI thread. On an OAuthException reply the user
 * is asked to authorize again and the same Bundle is posted once more. Failures go through
 * reportFailure, and the Facebook session object is read from the shared Backstage.loginManager.
 */
package com.galtavia.backstage;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.util.SimpleAsyncOperation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own; the session comes from
 * Backstage.loginManager on each call.
 */
public class FacebookManager {

    
    
    /**
     * Utility method to update logged-in user status.
     */
    public static void updateStatus(
            final Activity activity, final long userId, final String status,
            final SimpleAsyncOperation listener)
    {
        // The Bundle becomes the POST parameters of the feed request: message, picture, link and
        // description are feed-post fields, and "method" makes the SDK send it as a POST.
        Bundle bundle = new Bundle();
        bundle.putString("message", status);
        bundle.putString("picture", "http://host.example/facebook-logo.png");
        // The user id is formatted with %d into the link's query, so userId 42 gives a link ending
        // in "&userId=42".
        bundle.putString("link", String.format(
                "http://host.example/app1/fb/userUpdatedStatusForward/?bandId=75&userId=%d",
                userId
                ));
        bundle.putString("description", activity.getString(R.string.Mobile_Backstage_for_Android));
        bundle.putString("method", "POST");

        // With no session object, a new Facebook object with no access token is used, so the token
        // line below is skipped.
        Facebook fb = Backstage.loginManager.getFacebookObject();
        if (fb==null) {
            fb = new Facebook("YOUR_FACEBOOK_APP_ID");
        }
        // The token is copied into the parameters only when the session has one.
        if (fb.getAccessToken()!=null)
            bundle.putString("access_token", fb.getAccessToken());
        
        postToFacebook(activity, fb, bundle, listener);
    }
    
    
    /**
     * Posts a message to the user's stream; a null title uses the default caption.
     */
    public static void postStreamMessage(
            final Activity activity, 
            final long sparkId, final String message, final String title, final String thumbnailUrl, 
            final SimpleAsyncOperation listener)
    {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);

        // A null title falls back to the default caption from the string resources.
        if (title==null) {
            bundle.putString("caption", activity.getString(R.string.actor_posted_a_new_message_to_The_Wall));   
        } else {
            bundle.putString("caption", title);
        }
        
        // A null thumbnail URL falls back to the same logo picture that updateStatus uses.
        if (thumbnailUrl!=null) {
            bundle.putString("picture", thumbnailUrl);           
        } else {
            bundle.putString("picture", "http://host.example/facebook-logo.png");
        }
        bundle.putString("link", String.format(
                "http://host.example/app1/fb/userPostedMessageForward/?bandId=75&sparkId=%d",
                sparkId
                ));
        bundle.putString("description", activity.getString(R.string.Mobile_Backstage_for_Android));
        bundle.putString("method", "POST");

        Facebook fb = Backstage.loginManager.getFacebookObject();
        if (fb==null) {
            fb = new Facebook("YOUR_FACEBOOK_APP_ID");
        }
        if (fb.getAccessToken()!=null)
            bundle.putString("access_token", fb.getAccessToken());
        
        postToFacebook(activity, fb, bundle, listener);
    }


    
    /**
     * For making Facebook stream postings.
     */
    @SuppressWarnings("deprecation")
    protected static void postToFacebook(
            final Activity activity, final Facebook fb, final Bundle bundle, 
            final SimpleAsyncOperation listener)
    {
        // The same runner, Facebook object and Bundle are captured by the listener so that
        // facebookPostRequestComplete can repeat the identical post after reauthorization.
        final AsyncFacebookRunner asyncFb = new AsyncFacebookRunner(fb);

        asyncFb.request(
                "me/feed",
                bundle,  
                new DefaultFacebookRequestListener(activity,listener) {
                    @Override
                    public void onComplete(final String response, final Object state) {
                        // onComplete is delivered off the UI thread; the reply is handled on the
                        // UI thread because it may open the authorization dialog on the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                facebookPostRequestComplete(activity, asyncFb, response, fb, bundle, listener);
                            }
                        });
                    }
                }
            );
    }

    

    /**
     * Reads a feed reply: without an "error" key it reports success with the raw response string.
     * An error of type OAuthException starts authorization and reposts the Bundle. Any other error
     * reports its message. A reply that is not JSON reports "Invalid response from Facebook".
     */
    protected static void facebookPostRequestComplete(
            final Activity activity, final AsyncFacebookRunner asyncFb, 
            final String response, final Facebook fb, final Bundle bundle, 
            final SimpleAsyncOperation listener) 
    {
        Log.d("Backstage", "FB status update response: " + response);
        JSONObject jsonResponse;
        try {
            // A reply that is not JSON, or an error object without "message" or "type", throws
            // JSONException and ends in the catch block below.
            jsonResponse = new JSONObject(response);
            if (!jsonResponse.has("error")) {
                // This method is already called on the UI thread, where runOnUiThread runs the
                // Runnable straight away.
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        listener.onSuccess(response);
                    }
                });                    
            } else {
                JSONObject jsonError = jsonResponse.getJSONObject("error");
                Log.e("Backstage", "Facebook responded with error: "+jsonError.getString("message"));
                if ("OAuthException".equals(jsonError.getString("type"))) 
                {
                    // The dialog result arrives through the DialogListener: cancel, dialog error
                    // and Facebook error all end in reportFailure, and only onComplete retries the
                    // post.
                    fb.authorize(
                        activity, new String[]{"publish_stream","read_stream"}, true, R.id.activity_facebook_auth, 
                        new DialogListener() {
                            @Override public void onFacebookError(final FacebookError e) {
                                reportFailure(activity, listener, "Facebook error: "+e.getLocalizedMessage());
                            }
                            @Override public void onError(DialogError e) {
                                reportFailure(activity, listener, "Error: "+e.getLocalizedMessage());
                            }
                            @Override public void onCancel() { 
                                reportFailure(activity, listener, "Authorizaion cancelled"); 
                            }
                            @Override public void onComplete(Bundle values) {
                                // proceed to update status once more, on successful authorization
                                asyncFb.request(
                                        "me/feed", bundle, 
                                        new DefaultFacebookRequestListener(activity,listener) {
                                            @Override
                                            public void onComplete(final String response, final Object state) {
                                                Log.d("Backstage", "Second FB status update response: " + response);
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override public void run() {
                                                        listener.onSuccess(response);
                                                    }
                                                });
                                            }
                                        }
                                    );
                            }
                        }
                    );
                } else {
                    reportFailure(activity, listener, "Error response from Facebook: "+jsonError.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            reportFailure(activity, listener, "Invalid response from Facebook");
        }
    }
    
    
    /**
     * Gets the permissions list of the current user. Success carries the first element of the
     * "data" array, and only when it contains "installed". For example,
     * {"data":[{"installed":1,"publish_stream":1}]} yields the inner object.
     */
    public static void isPermissionsOk(final Activity activity, final SimpleAsyncOperation listener) {
        Facebook fb = Backstage.loginManager.getFacebookObject();
        // With no session there is nothing to query: onSuccess(null) is called at once on the
        // calling thread, and a null listener is tolerated here.
        if (fb==null) {
            if (listener!=null)
                listener.onSuccess(null);            
            return;
        }
        
        AsyncFacebookRunner asyncFb = new AsyncFacebookRunner(fb);
        // Each transport or API error is passed on as its localized message through reportFailure.
        asyncFb.request("me/permissions", new RequestListener() {
                    @Override
                    public void onMalformedURLException(final MalformedURLException e, final Object state) {
                        reportFailure(activity, listener, e.getLocalizedMessage());
                    }
                    @Override
                    public void onIOException(final IOException e, final Object state) {
                        reportFailure(activity, listener, e.getLocalizedMessage());
                    }
                    @Override
                    public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
                        reportFailure(activity, listener, e.getLocalizedMessage());
                    }
                    @Override
                    public void onFacebookError(final FacebookError e, final Object state) {
                        reportFailure(activity, listener, e.getLocalizedMessage());
                    }
                    @Override
                    public void onComplete(final String response, final Object state) {
                        Log.d("Backstage", "Facebook permissions: "+response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("data")) {
                                JSONArray jsonData = jsonResponse.getJSONArray("data");
                                if (jsonData.length()>0) {
                                    final JSONObject jsonPermissions = jsonData.getJSONObject(0);
                                    if (jsonPermissions.has("installed")) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override public void run() {
                                                listener.onSuccess(jsonPermissions);
                                            }
                                        });
                                        // Returning here skips the failure report that follows for
                                        // every other reply shape.
                                        return;
                                    }
                                }
                            }
                            // Reached when "data" is missing, the array is empty, or its first
                            // element lacks "installed".
                            Log.e("Backstage", "Invalid response from Facebook: "+response);
                            reportFailure(activity, listener, "Invalid response from Facebook");
                        } catch (JSONException e) {
                            reportFailure(activity, listener, e.getLocalizedMessage());
                        }
                    }
                }
            );        
    }

    
    /**
     * Same null-session shortcut as isPermissionsOk. Otherwise the runner's logout runs, and its
     * response string goes to onSuccess on the UI thread.
     */
    public static void logout(final Activity activity, final SimpleAsyncOperation listener) {
        Facebook fb = Backstage.loginManager.getFacebookObject();
        if (fb==null) {
            if (listener!=null)
                listener.onSuccess(null);            
            return;
        }
        
        AsyncFacebookRunner asyncFb = new AsyncFacebookRunner(fb);
        asyncFb.logout(activity, new RequestListener() {
            @Override
            public void onMalformedURLException(final MalformedURLException e, final Object state) {
                reportFailure(activity, listener, e.getLocalizedMessage());
            }
            @Override
            public void onIOException(final IOException e, final Object state) {
                reportFailure(activity, listener, e.getLocalizedMessage());
            }
            @Override
            public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
                reportFailure(activity, listener, e.getLocalizedMessage());
            }
            @Override
            public void onFacebookError(final FacebookError e, final Object state) {
                reportFailure(activity, listener, e.getLocalizedMessage());
            }
            @Override
            public void onComplete(final String response, final Object state) {
                Log.d("Backstage", "Facebook logout result: "+response);
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        listener.onSuccess(response);                    
                    }
                });
            }
        });
    }

    
    
    /**
     * Run the call-back in the UI thread.
     */
    protected static void reportFailure(final Activity activity, final SimpleAsyncOperation listener, final String msg) {
        // Failure callbacks come from the runner's background threads, so posting to the UI thread
        // lets listeners update views directly.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                listener.onFailure(msg);
            }
        });
    }

    
    
    
    /**
     * Default implementation for Facebook request listener.  Supply overriding on onComplete().
     *
     */
    @SuppressWarnings("deprecation")
    protected static abstract class DefaultFacebookRequestListener implements RequestListener {
        /**
         * Set by the two-argument constructor and used by the four error callbacks below.
         * Subclasses supply only onComplete, which is left abstract through the RequestListener
         * interface.
         */
        private Activity activity;
        private SimpleAsyncOperation listener;
        
        public DefaultFacebookRequestListener() { }
        public DefaultFacebookRequestListener(final Activity activity, final SimpleAsyncOperation listener) {
            this.activity = activity;
            this.listener = listener;
        }

        /**
         * Each error callback has the same effect: the exception's localized message is sent to
         * the stored listener's onFailure on the UI thread.
         */
        @Override
        public void onMalformedURLException(final MalformedURLException e, final Object state) {
            reportFailure(activity, listener, e.getLocalizedMessage());
        }
        @Override
        public void onIOException(final IOException e, final Object state) {
            reportFailure(activity, listener, e.getLocalizedMessage());
        }
        @Override
        public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
            reportFailure(activity, listener, e.getLocalizedMessage());
        }
        @Override
        public void onFacebookError(final FacebookError e, final Object state) {
            reportFailure(activity, listener, e.getLocalizedMessage());
        }
        
    }    
    
    
}

/*
 * Runs one HTTP request per fire call on an AsyncTask and reports the outcome to a
 * ResponseHandler. fire first lets a CacheableAPI subclass answer from its cache. Otherwise it
 * makes sure the static context with its cookie store exists and starts the inner task. The task's
 * doInBackground performs the request and follows redirects itself. Its onPostExecute stores the
 * response, caches 200 responses and calls notifyResponseHandler. Subclasses set the URI and can
 * override getUriRequestObject to change the request method.
 */
package com.galtavia.backstage.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class BackgroundHttpRequest {
	private String uri;
	protected HttpResponse httpResponse;
	
	protected String error;
	protected ResponseHandler responseHandler;
	/**
	 * Static, so every request of every subclass shares one cookie store and the server session
	 * carries over between requests; it is created lazily on the first fire that goes to the
	 * network.
	 */
	protected static HttpContext sessionContext;
	
	public interface ResponseHandler {
		void onSuccess(BackgroundHttpRequest request);
		void onFailure(BackgroundHttpRequest request, String error);
	}

	public BackgroundHttpRequest() {
		
	}
	
	public BackgroundHttpRequest(String uri) {
		this.setURI(uri);
	}

	public void setURI(String uri) {
		this.uri = uri;
	}
	
	public String getURI() {
		return this.uri;
	}

	@Override
	public String toString() {
		return getURI();
	}
	
	protected void setResponseHandler(ResponseHandler handler) {
		this.responseHandler = handler;
	}
	
	protected HttpUriRequest getUriRequestObject(String uri) {
		return new HttpGet(uri);
	}
	
	public HttpResponse getHttpResponse() {
		return httpResponse;
	}
	
	public String getError() {
		return error;
	}
	
	public void fire(ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
		// A cache hit calls onSuccess synchronously inside fire and starts no network task.
		if (!processCachedRequest()) {
			if (sessionContext == null) {
				CookieStore cookieStore = new BasicCookieStore();
	    		sessionContext = new BasicHttpContext();
	    		sessionContext.setAttribute("http.cookie-store", cookieStore);
			}
			BackgroundHTTPRequest req = new BackgroundHTTPRequest();
			req.execute(getURI());
		}
	}
	
	public void fire() {
		fire(this.responseHandler);
	}
	
	protected void notifyResponseHandler() {
		// Reached when the background task caught an exception, since that hands a null response
		// to onPostExecute.
		if (httpResponse == null) {
			error = "No response from server";
			Log.e("Backstage", "API call error '" + error + "' (" + this.toString() + ")");
			responseHandler.onFailure(this, error);
		} else if (httpResponse.getStatusLine().getStatusCode() != 200) {
			StatusLine status = httpResponse.getStatusLine();
			// For example a 404 with reason Not Found gives the error "404 Not Found"; redirects
			// that were not followed and the rewritten 401 also end up here.
			error = String.format("%d %s" ,status.getStatusCode(), status.getReasonPhrase());
			Log.e("Backstage", "API call error '" + error + "' (" + this.toString() + ")");
			responseHandler.onFailure(this, error);
		} else {
			responseHandler.onSuccess(this);
		}
	}
	
	/**
	 * Returns true only when a CacheableAPI subclass reports itself cached and restores
	 * successfully; a miss or a failed restore returns false, so fire goes to the network.
	 */
	protected boolean processCachedRequest() {
		if (this instanceof CacheableAPI) {
			try {
				CacheableAPI c = (CacheableAPI)this;
				if (c.isCached()) {
					boolean ret = c.restoreFromCache();
					if (ret) {
						responseHandler.onSuccess(this);
						return true;
					}
					Log.e("Backstage", "failed to restore from cache");
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * IOExceptions from storing are printed and dropped, so a failed cache write never turns a
	 * successful response into a failure.
	 */
	protected void storeRequestToCache() {
		if (this instanceof CacheableAPI) {
			try {
				CacheableAPI c = (CacheableAPI)this;
				c.storeToCache();
			} catch (ClassCastException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class BackgroundHTTPRequest extends AsyncTask<String, Void, HttpResponse> {
		
		@Override
		protected HttpResponse doInBackground(String... urls) {
			HttpResponse response;
			int httpStatus;
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				
				// Automatic redirects are off so the code below sees each 301/302 and can detect
				// expired logins and loops itself.
				HttpClientParams.setRedirecting(httpClient.getParams(), false);
				
				HttpUriRequest request = BackgroundHttpRequest.this.getUriRequestObject(urls[0]);
				
				Log.d("Backstage", "API: " + urls[0]);
		    	// sessionContext carries the shared cookie store, so cookies set by any earlier
		    	// response are sent with this request.
		    	response = httpClient.execute(request, sessionContext);
				
				httpStatus = response.getStatusLine().getStatusCode();
				Log.d("Backstage", "BackgroundHTTPRequest status code " + String.valueOf(httpStatus));
				if (httpStatus == 301 || httpStatus == 302) {
					 Header[] headers = response.getHeaders("Location");
					 if(headers.length > 0)
					 {
						 Log.d("Backstage", "redirecting to " + headers[0].getValue());
						 // A redirect to the expired-login page is not followed; its status is
						 // rewritten to 401 so the handler receives a failure.
						 if (headers[0].getValue().endsWith("login?login=expired")) {
							Log.d("Backstage", "login expired, notify UI");
							response.setStatusCode(401);
						 }
						 else if (!Arrays.asList(urls).contains(headers[0].getValue())) {
							 // Follows the first Location header by recursion, handing on the URLs
							 // already requested. A Location equal to one of them is not followed,
							 // and the 301/302 response is returned as is.
							 String[] chain = new String[urls.length + 1];
							 chain[0] = headers[0].getValue();
							 System.arraycopy(urls, 0, chain, 1, urls.length);
							 response = doInBackground(chain);
						 } else {
							 Log.e("Backstage", "redirect loop detected to " + headers[0].getValue() + ", ignoring");
						 }
					 }
				}
			} catch (Exception e) {
				// Any exception, including one inside a nested redirect call, leaves a null
				// response, which is reported as No response from server.
				e.printStackTrace();
				response = null;
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(HttpResponse response) {
			if (response == null) {
				notifyResponseHandler();
				return;
			}
			// Stored before notifying so that handlers can read it through getHttpResponse.
			BackgroundHttpRequest.this.httpResponse = response;
			if (response.getStatusLine().getStatusCode() == 200) {
				storeRequestToCache();
			}
			notifyResponseHandler();
		}

	}
}

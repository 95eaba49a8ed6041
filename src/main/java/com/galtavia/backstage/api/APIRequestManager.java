package com.galtavia.backstage.api;

import com.galtavia.backstage.api.BackgroundHttpRequest.ResponseHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Merges concurrent requests that have the same URI. Only the first registrant fires the HTTP
 * call, and later ones join its handler set and get the same result.
 */
public class APIRequestManager {
	/**
	 * Keeps track of listeners interested in each active request
	 */
	private static HashMap<String, HashSet<ResponseHandler>> responseHandlers;

	/**
	 * Fires up the specified request with ResponseHandler overridden
	 * @param request request that needs to be performed. The request URI is used as its identity
	 * @param handler handles asynchronous response
	 */
	public static void perform(BackgroundHttpRequest request, final ResponseHandler handler) {
		// This fires only when this handler is alone in the set. Because the set is a HashSet,
		// registering the same handler again keeps the size at 1 and fires a second call.
		if (!registerAPIRequest(request, handler)) {
			// overrides response handler to broadcast to listeners on response
			request.fire(new ResponseHandler() {
				// restore original handler, then broadcast
				public void onSuccess(BackgroundHttpRequest apiRequest) {
					// The caller's handler is restored before broadcasting, so the request object
					// can later be used without the manager.
					request.setResponseHandler(handler);
					broadcastSuccesses(apiRequest);
					// Handlers are unregistered after broadcasting because the broadcast reads
					// this set. Clearing keeps the map key, so the next perform with this URI
					// starts at size 1 and fires again.
					unregisterAPIRequest(apiRequest.getURI());
				}
				public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
					request.setResponseHandler(handler);
					broadcastFailures(apiRequest, reason);
					unregisterAPIRequest(apiRequest.getURI());
				}});
		}
	}

	/**
	 * Registers specified request-handler by its URI
	 * @param request APIrequest that wants a response
	 * @param handler response handler for broadcast
	 * @return true if inflight (already executing) request, false otherwise
	 */
	private static boolean registerAPIRequest(BackgroundHttpRequest request,
			ResponseHandler handler) {
		if (responseHandlers == null) {
			responseHandlers = new HashMap<String, HashSet<ResponseHandler>>();
		}
		if (!responseHandlers.containsKey(request.getURI())) {
			responseHandlers.put(request.getURI(), new HashSet<ResponseHandler>());
		}
		responseHandlers.get(request.getURI()).add(handler);
		return responseHandlers.get(request.getURI()).size() > 1;
	}

	/**
	 * on completion (success or failure) remove all the handlers registered for
	 * specified URI
	 * @param uri given URI
	 */
	private static void unregisterAPIRequest(String uri) {
		responseHandlers.get(uri).clear();
	}

	/**
	 * notifies all handlers registered to specified request about succesful completion
	 * @param request respective APIRequest object
	 */
	private static void broadcastSuccesses(BackgroundHttpRequest request) {
		HashSet<ResponseHandler> handlers = responseHandlers.get(request.getURI());
		Iterator<ResponseHandler> it = handlers.iterator();
		while (it.hasNext()) {
			ResponseHandler r = it.next();
			r.onSuccess(request);
		}
	}

	/**
	 * notifies all handlers registered to specified request about failure
	 * @param request respective APIRequest object
	 */
	private static void broadcastFailures(BackgroundHttpRequest request, String msg) {
		HashSet<ResponseHandler> handlers = responseHandlers.get(request.getURI());
		Iterator<ResponseHandler> it = handlers.iterator();
		while (it.hasNext()) {
			ResponseHandler r = it.next();
			r.onFailure(request, msg);
		}
	}
}

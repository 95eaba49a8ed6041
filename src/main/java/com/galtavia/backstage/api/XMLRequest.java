/*
 * Wraps APIRequest.fire so that a successful HTTP response is parsed with SAX on an AsyncTask into
 * a Node tree. The result is then reported to the caller's handler on the UI thread. The parsed
 * root is kept in resultNode, which subclass accessors read after success. Error elements become
 * failures, except a root error with code noSparks, which is turned into an empty sparks result.
 */
package com.galtavia.backstage.api;

import android.os.AsyncTask;
import android.util.Log;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public abstract class XMLRequest extends APIRequest {

	/**
	 * This is null until a response has been parsed, and it stays null if parsing fails.
	 */
	protected APIResponseXMLHandler.Node resultNode;

	@Override
	public void fire(final BackgroundHttpRequest.ResponseHandler responseHandler) {
	
		// HTTP-level failures go straight to the caller, reported with this request as the source.
		super.fire(new BackgroundHttpRequest.ResponseHandler() {
				@Override
				public void onFailure(BackgroundHttpRequest apiRequest, String errorMessage) {
					responseHandler.onFailure(XMLRequest.this, errorMessage);
				}

				@Override
				public void onSuccess(BackgroundHttpRequest apiRequest) {
					// onPostExecute reports through the inherited responseHandler field, so the
					// caller's handler is handed over before parsing starts.
					setResponseHandler(responseHandler);
					BackgroundXMLParser s = new BackgroundXMLParser();
					// The inherited httpResponse from the completed request is the input the
					// parser reads.
					s.execute(httpResponse);
				}

			});
		
	}

	/**
	 * AsyncTask that parses the HTTP response body with a SAX parser
	 */
	private class BackgroundXMLParser extends AsyncTask<HttpResponse, Void, APIResponseXMLHandler.Node> {
	    
	    @Override
	    protected APIResponseXMLHandler.Node doInBackground(HttpResponse... params) {

	        // This stays null when parsing throws, and onPostExecute reports that as a missing
	        // result node.
	        APIResponseXMLHandler.Node resultNode = null;
	        
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
		        SAXParser sp = spf.newSAXParser();
		        XMLReader xmlReader = sp.getXMLReader();
		        APIResponseXMLHandler myXMLHandler = new APIResponseXMLHandler();
		        xmlReader.setContentHandler(myXMLHandler);
		        HttpEntity httpEntity = params[0].getEntity();
		    	
		        xmlReader.parse(new InputSource(httpEntity.getContent()));
		        resultNode = myXMLHandler.getResultNode();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        return resultNode;
	    }

	    @Override
	    protected void onPostExecute(APIResponseXMLHandler.Node resultNode) {
	    	// Runs on the UI thread, so the response handler can be notified here.
	    	XMLRequest.this.resultNode = modifyErrorConditionForZeroItems(resultNode);
	    	if (XMLRequest.this.resultNode != null) {
	    		Log.d("Backstage", "API request completed: " + XMLRequest.this.toString());
	    		XMLRequest.this.resultNode.logDump("");
	    	}

	    	if (XMLRequest.this.resultNode == null) {
	    		error = "Invalid response from server: missing result node";
	    		Log.e("Backstage", "API call error '" + error + "' (" + XMLRequest.this.toString() + ")");
				responseHandler.onFailure(XMLRequest.this, error);
	    	} else if (XMLRequest.this.resultNode.getChildrenCount("error") > 0 || "error".equals(XMLRequest.this.resultNode.getName())) {
				if ("loginError".equals(getErrorCode())) {
					// getErrorCode checks only error children, so a loginError code marks the
					// response as 401 only when the error is not the root element.
					httpResponse.setStatusCode(401);
				}
	    			    		
				// The message comes from error/text, then from the error element's own content,
				// then from a fixed fallback. A root "error" element is its own error node.
				APIResponseXMLHandler.Node errorNode = XMLRequest.this.resultNode.hasChild("error") ?
						XMLRequest.this.resultNode.getChild("error") : XMLRequest.this.resultNode;
				if (errorNode.hasChild("text")) {
					error = errorNode.getChild("text").getContent();
				} else if (errorNode.hasContent()) {
					error = errorNode.getContent();
				} else {
					error = "Unknown error from server";
				}
				Log.e("Backstage", "API call error '" + error + "' (" + XMLRequest.this.toString() + ")");
				responseHandler.onFailure(XMLRequest.this, error);
				return;	
	    	} else {
	    		responseHandler.onSuccess(XMLRequest.this);
	    	}
	    }
	    
	    /**
	     * A root error with code "noSparks" becomes a normal result holding an empty "sparks"
	     * node, so list requests succeed with zero items. Other error roots are returned as they
	     * are and fail in onPostExecute.
	     */
	    private APIResponseXMLHandler.Node modifyErrorConditionForZeroItems(APIResponseXMLHandler.Node resultNode) {
	    	if (resultNode != null && "error".equals(resultNode.getName())) {
		    	String errorCode = resultNode.getAttribute("code");
		    	Log.e("Backstage", "API returned an error " + errorCode);
	    		if ("noSparks".equals(errorCode)) {
	    			resultNode = createResultNodeWithNodeset("sparks");
	    		}
	    	}
			
	    	return resultNode;
	    }
	    
		private APIResponseXMLHandler.Node createResultNodeWithNodeset(final String nodename) {
			// The generated result reports itemCount 0, page 0 and pageCount 1 on the child node
			// named by nodename.
			APIResponseXMLHandler.Node resultNode = new APIResponseXMLHandler.Node("result", null, null);
			AttributesImpl attribs = new AttributesImpl();
			attribs.addAttribute("", "itemCount", "itemCount", "integer", "0");
			attribs.addAttribute("", "page", "page", "integer", "0");
			attribs.addAttribute("", "pageCount", "pageCount", "integer", "1");
			resultNode.addChild(new APIResponseXMLHandler.Node(nodename, attribs, null));
			return resultNode;
		}
	 }
	
	public APIResponseXMLHandler.Node getResponseNode() {
		return resultNode;		
	}

	public final String getErrorCode() {
		// Returns the code attribute of the first error child, or null when there is no result yet
		// or no error child.
		return resultNode != null && resultNode.getChildrenCount("error") > 0 ? resultNode.getChild("error", 0).getAttribute("code") : null;
	}	
}

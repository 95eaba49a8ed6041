/*
 * Full-screen dialog that runs a web sign-in flow and pulls account credentials out of the final
 * page's address. The constructor first fetches the band configuration; its flag chooses which
 * sign-in page the embedded browser loads, and a no-connection notice is shown on failure. When a
 * page finishes at one of the two success addresses, the query's mbsconnection value is parsed as
 * XML into the public username, password and accessToken fields and the dialog is dismissed, so
 * the dismiss listener passed in reads those fields afterwards.
 */
package com.galtavia.backstage.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.APIResponseXMLHandler;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.BandConfigRequest;

import java.io.StringReader;
import java.net.URI;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LoginDialog extends Dialog {
	private WebView vwWeb;
	
	public String username;
	public String password;
	/**
	 * Each credential field stays null unless the returned XML holds the matching child element,
	 * so callers should test before use.
	 */
	public String accessToken;
	public boolean janrainEnabled;

	public LoginDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		vwWeb = new WebView(context);
		setContentView(vwWeb);
		setOnDismissListener(dismissListener);
		
		// The client is installed before the configuration request can load any page, so every
		// finished page passes through onPageFinished.
		vwWeb.setWebViewClient(backstageXmlCatcher);
		vwWeb.getSettings().setJavaScriptEnabled(true);
		vwWeb.getSettings().setSavePassword(false);
		vwWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		BackgroundHttpRequest request = new BandConfigRequest();

		APIRequestManager.perform(request, new BackgroundHttpRequest.ResponseHandler() {
			@Override
			public void onSuccess(BackgroundHttpRequest apiRequest) {
				janrainEnabled = ((BandConfigRequest)apiRequest).getJanrainEnabled();
				if (janrainEnabled) {
					vwWeb.loadUrl("https://auth.example/backstage1/fb/janrainConnect?clientType=1&bandId=75");
				} else {
					vwWeb.loadUrl("https://auth.example/fb_auth/connect.php?clientType=6&bandId=75");
				}		
			}
			
			@Override
			public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
				vwWeb.loadData("No Internet access. Please connect to WiFi or mobile internet and try again", "text/html", "UTF-8");
			}
		});
	}

	
	
	private WebViewClient backstageXmlCatcher = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Only address prefixes are compared, so query strings on the success pages do not
			// matter; credentials are read before dismiss so the dismiss listener sees them.
			if (url.startsWith("https://auth.example/fb_auth/success.php") || url.startsWith("https://auth.example/backstage1/fb/janrainConnectSuccessResult")) {
				LoginDialog.this.getLoginCredentialsFromUrl(URI.create(url));
				LoginDialog.this.dismiss();
				
				Log.d("Backstage", "accessToken received:" + (accessToken != null));
			}
		}
	};
	protected void getLoginCredentialsFromUrl(URI uri){
		Log.d("Backstage", "entered getLoginCredentialsFromUrl:");
		
		// If mbsconnection appears more than once, the loop keeps the last value; when it is
		// absent nothing is parsed and all fields keep their previous values.
		List<NameValuePair> query = URLEncodedUtils.parse(uri, "UTF-8");
		
		//get "mbsconnection" param (xml payload)
		String mbsconnection = null;
		for (NameValuePair nvp : query) {
			if ("mbsconnection".equals(nvp.getName())) {
				mbsconnection = nvp.getValue();
			}
		}
		
		if (mbsconnection != null) {
			//parse xml payload
			try {
				Log.d("Backstage", "entered getLoginCredentialsFromUrl, before parse");
				
			    SAXParserFactory spf = SAXParserFactory.newInstance();
			    SAXParser sp = spf.newSAXParser();
			    XMLReader xr = sp.getXMLReader();
			    // External entities are switched off so the parser does not fetch outside
			    // resources named in the payload.
			    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    APIResponseXMLHandler handler = new APIResponseXMLHandler();
			    xr.setContentHandler(handler);
			    xr.parse(new InputSource(new StringReader(mbsconnection)));
			    
			    APIResponseXMLHandler.Node resultNode = handler.getResultNode();
			    
			    if (resultNode.hasChild("username")) {
			    	username = resultNode.getChild("username").getContent();
			    };
			    
			    if (resultNode.hasChild("password")) {
			    	password = resultNode.getChild("password").getContent();
			    };
			    
			    if (resultNode.hasChild("access_token")) {
			    	accessToken = resultNode.getChild("access_token").getContent();
			    };
			    
				Log.d("Backstage", "username:" + username);
				   Log.d("Backstage", "password received:" + (password != null));
				   Log.d("Backstage", "accessToken received:" + (accessToken != null));
			    
			} catch (Exception e) {
			    e.printStackTrace();
			}	
		}		
	}
}

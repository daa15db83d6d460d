/*
 * Opens the account sign-up page over https in a JavaScript-enabled WebView, with the host taken
 * from UCService.mProvisionConnectURL. The activity closes when the page navigates to a cfxclose:
 * URL or when its script closes the window.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class lo_create_account extends Activity {

	WebView mWebView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_create_account);

		mWebView = ((WebView) findViewById(R.id.lo_create_account_webview));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.setWebChromeClient(new CustomWebChormeClient());
		mWebView.loadUrl("https://" + UCService.mProvisionConnectURL + "/member/join_en.html");
	}

	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy so its resources are released with the
		// activity.
		mWebView.destroy();
		super.onDestroy();
	}

	class CustomWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A cfxclose: link ends the activity, and any other URL is loaded in this same view.
			// Returning true stops the WebView from handling the URL itself.
			if (url.startsWith("cfxclose:")) {
				finish();
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}

	class CustomWebChormeClient extends WebChromeClient {
		@Override
		public void onCloseWindow(WebView window) {
			// Called when the page's script closes the window; the activity closes with it.
			finish();
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	}
}

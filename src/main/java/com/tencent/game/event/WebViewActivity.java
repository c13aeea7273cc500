package com.tencent.game.event;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewActivity extends Activity {

	private WebView webView;

	ProgressDialog progressDialog;

	public WebViewActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String urlString = this.getIntent().getStringExtra("KEY_WEBVIEW_URL");

		this.webView = new WebView(this);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// removeJavascriptInterface exists only from API 11, hence the lower bound; the check runs
		// before any page loads.
		if (10 < Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 17) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}

		this.webView.setWebViewClient(new LoadingWebViewClient(this));
		this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		if (urlString != null && !urlString.startsWith("file://")) {
			this.webView.loadUrl(urlString);
		}
		this.setContentView(this.webView);
	}
}

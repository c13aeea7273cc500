package com.tencent.game.event;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LoadingWebViewClient extends WebViewClient
{
  LoadingWebViewClient(WebViewActivity paramWebViewActivity)
  {
    this.WebViewActivity = paramWebViewActivity;
  }

  /**
   * Every link loads inside the same WebView. Returning true marks the load as handled here.
   */
  public boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
  {
    paramWebView.loadUrl(paramString);
    return true;
  }

  /**
   * The dialog is created once and reused. It is not shown while the activity is finishing.
   */
  public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
  {
    if (this.WebViewActivity.progressDialog == null)
    {
      this.WebViewActivity.progressDialog = new ProgressDialog(this.WebViewActivity);
      this.WebViewActivity.progressDialog.setMessage("正在加载，请稍候。。。");
    }
    if (!this.WebViewActivity.isFinishing())
    {
      this.WebViewActivity.progressDialog.show();
    }
  }

  public void onPageFinished(WebView paramWebView, String paramString)
  {
    this.WebViewActivity.progressDialog.dismiss(); }

  final WebViewActivity WebViewActivity;
}

/*
 * Keeps every link inside the same WebView and shows a progress dialog, stored on the activity,
 * while each page loads.
 */
package com.tencent.game.event;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LoadingWebViewClient extends WebViewClient
{
  LoadingWebViewClient(WebViewActivity activity)
  {
    this.activity = activity;
  }

  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    view.loadUrl(url);
    return true;
  }

  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    // The dialog is built once and reused, and it is not shown while the activity is finishing.
    if (this.activity.progressDialog == null)
    {
      this.activity.progressDialog = new ProgressDialog(this.activity);
      this.activity.progressDialog.setMessage("正在加载，请稍候。。。");
    }
    if (!this.activity.isFinishing())
    {
      this.activity.progressDialog.show();
    }
  }

  public void onPageFinished(WebView view, String url)
  {
    // Dismisses the dialog created in onPageStarted.
    this.activity.progressDialog.dismiss(); }

  final WebViewActivity activity;
}

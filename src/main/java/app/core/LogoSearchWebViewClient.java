/*
 * WebView client for the logo search screen. After each page other than about:blank finishes
 * loading, injected JavaScript collects the src of every img element and hands the array to
 * ImageUrlCallback. Focus then moves from the search box to the first grid item when the image
 * adapter already has items.
 */
package app.core;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import org.galletor.ace.LogoSearchActivity;
import org.galletor.ace.R;

public class LogoSearchWebViewClient extends WebViewClient
{
  public final LogoSearchActivity activity;

  public LogoSearchWebViewClient(LogoSearchActivity logoSearchActivity, String script) {
    activity = logoSearchActivity;
  }

  @Override
  public void onLoadResource(WebView webView, String url) {
    super.onLoadResource(webView, url);
  }

  @Override
  public void onPageFinished(WebView webView, String url) {
    // The check is case-insensitive, so a blank page never triggers image collection.
    if (!(url.toLowerCase().contains("about:blank"))) {
      activity.webView.evaluateJavascript("function doLoop() {\n\tvar images = document.getElementsByTagName('img');\n\tvar srcList = [];\n\tfunction getSrc(k) {return images[k].src;}\n\tfor(var i = 0; i < images.length; i++) {srcList.push(getSrc(i));}\n\treturn srcList;\n}\ndoLoop();", new ImageUrlCallback(this));
    }
    activity.searchView.clearFocus();
    // evaluateJavascript is asynchronous, so this count covers images already in the adapter, not
    // ones the callback for this page may still add.
    if (activity.imageAdapter.getCount() > 0) {
      ((GridView) activity.findViewById(R.id.gridView)).setSelection(0);
      activity.findViewById(R.id.gridView).requestFocus();
    }
    super.onPageFinished(webView, url);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
    return super.shouldInterceptRequest(webView, webResourceRequest);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    // Returning true with no other handling means link clicks never navigate the WebView away from
    // the current page.
    return true;
  }
}

package app.core;

import android.view.View;
import android.webkit.CookieManager;

/**
 * Hides the web view and clears its page, history, cache, SSL choices and child views. It must run
 * on the UI thread.
 */
public final class WebViewResetTask
implements Runnable {
    public final WebStreamSniffer holder;

    public WebViewResetTask(WebStreamSniffer webStreamSniffer) {
        this.holder = webStreamSniffer;
    }

    @Override
    public final void run() {
        this.holder.webView.setVisibility(View.GONE);
        this.holder.webView.stopLoading();
        this.holder.webView.clearHistory();
        this.holder.webView.clearCache(true);
        this.holder.webView.clearSslPreferences();
        this.holder.webView.removeAllViews();
        this.holder.webView.loadUrl("about:blank");
        // CookieManager is shared by the process, so every WebView loses its cookies. flush()
        // writes the removal to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }
}

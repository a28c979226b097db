/*
 * Hides the sniffer's WebView and wipes its page state, then removes every cookie from the shared
 * CookieManager and flushes the cookie store.
 */
package app.core;

import android.view.View;
import android.webkit.CookieManager;

public final class WebViewResetTask
implements Runnable {
    public final WebStreamSniffer sniffer;

    public WebViewResetTask(WebStreamSniffer sniffer) {
        this.sniffer = sniffer;
    }

    @Override
    public final void run() {
        this.sniffer.webView.setVisibility(View.GONE);
        // Loading stops before history and cache are cleared, and about:blank is loaded last so
        // the view ends on an empty page.
        this.sniffer.webView.stopLoading();
        this.sniffer.webView.clearHistory();
        this.sniffer.webView.clearCache(true);
        this.sniffer.webView.clearSslPreferences();
        this.sniffer.webView.removeAllViews();
        this.sniffer.webView.loadUrl("about:blank");
        // CookieManager is process-wide, so this clears cookies for every WebView in the app; null
        // means no completion callback.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }
}

/*
 * Finds the stream behind a web page. load points the activity's webView at a page with fixed
 * settings and a fresh DetectorClient, which checks every resource request and stores the first
 * manifest-like URL in targetUrl before posting CacheUrlTask to the UI thread.
 * scheduleDelayedCheck sets cancelled and posts WebViewResetTask. targetFound, targetUrl and
 * cancelled are shared between the UI thread, where load and the reset run, and the WebView thread
 * that calls shouldInterceptRequest. started is only read here: load ignores calls while it is
 * true.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Loads a page in the WebView and captures the first streaming manifest URL
 * (HLS, DASH or Smooth Streaming) that the page requests.
 */
public class WebStreamSniffer {
    public final WebView webView;
    public final Context context;
    public String url;
    /**
     * Set once a manifest URL is captured; from then on neither script injection nor request
     * checks run until the next load.
     */
    public boolean targetFound=false;
    /**
     * The captured manifest URL, possibly cut down to an embedded http URL; "" until one is found.
     */
    public String targetUrl="";
    public boolean started=false;
    /**
     * Set by scheduleDelayedCheck and cleared by load; read on both the UI thread and the WebView
     * request thread.
     */
    public boolean cancelled=false;

    public WebStreamSniffer (Context context) {
        // The context must be a MainActivity holding a view with id webView; any other context
        // throws ClassCastException here.
        webView = ((MainActivity)context).findViewById(R.id.webView);
        this.context = context;
    }

    /**
     * Does nothing while started is true. Otherwise it clears cancelled, targetFound and targetUrl
     * so that the new page can report one manifest URL.
     */
    public void load(String url) {
        if (!started) {
            this.url = url;
            cancelled = false;
            targetFound = false;
            targetUrl="";
            // The scale is a percentage, so 90 shows the page slightly zoomed out.
            webView.setInitialScale(90);
            WebSettings ws = webView.getSettings();
            // A fixed mobile browser user agent replaces the WebView default for every request of
            // this page.
            ws.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 13_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/80.0.3987.95 Mobile/15E148 Safari/604.1");
            // JavaScript must stay on: the autoplay script injected in onPageFinished needs it, as
            // do pages that build their player in script.
            ws.setJavaScriptEnabled(true);
            ws.setAppCacheEnabled(false);
            // Lets media start without a user gesture, which the injected play() call relies on.
            ws.setMediaPlaybackRequiresUserGesture(false);
            ws.setDomStorageEnabled(false);
            // Images are neither loaded nor fetched, saving traffic; other network loads stay
            // allowed, so manifest requests still reach the client.
            ws.setLoadsImagesAutomatically(false);
            ws.setBlockNetworkImage(true);
            ws.setSupportZoom(false);
            // Popups and extra windows are refused, so every request stays in this one view.
            ws.setJavaScriptCanOpenWindowsAutomatically(false);
            ws.setSupportMultipleWindows(false);
            ws.setAllowContentAccess(false);
            ws.setBlockNetworkLoads(false);
            // A new client per load; it reads the outer fields, so the values reset above apply to
            // it at once.
            DetectorClient wvc = new DetectorClient();
            webView.setWebViewClient(wvc);
            // All cookies are removed before every load, so a page never sees a session left by an
            // earlier load.
            CookieManager.getInstance().removeAllCookies(null);
            webView.loadUrl(url);
            // The WebView is made visible only when AppState.showWebview is set; otherwise its
            // visibility is left as it is.
            if (AppState.showWebview) {
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus();
            }
        }
    }

    /**
     * cancelled is set before anything else, so both client callbacks stop at once.
     * WebViewResetTask then runs on the UI thread with zero delay, and only if the activity is
     * still alive.
     */
    public void scheduleDelayedCheck() {
        cancelled = true;
        // The cast means a context that is not an Activity throws here.
        final Activity activity = (Activity)context;
        final Runnable task = new WebViewResetTask(this);
        if (activity != null && AppUtils.isActivityAlive(activity)) {
            // A new one-thread executor per call; keep-alive 0 lets its thread end as soon as it
            // is idle after shutdown.
            final ScheduledExecutorService worker = new ScheduledThreadPoolExecutor(1);
            ((ScheduledThreadPoolExecutor) worker).setRemoveOnCancelPolicy(true);
            ((ScheduledThreadPoolExecutor) worker).setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            ((ScheduledThreadPoolExecutor) worker).setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            ((ScheduledThreadPoolExecutor) worker).setKeepAliveTime(0, TimeUnit.MILLISECONDS);
            worker.schedule(() -> { activity.runOnUiThread(task); }, 0, TimeUnit.MILLISECONDS);
            // Under the policy set above, shutdown cancels only delayed tasks whose delay has not
            // yet passed; this 0 ms task is already due, so it still runs once.
            worker.shutdown();
        }
    }

    /**
     * Autoplays the first video after each finished page and reports the first request that looks
     * like a manifest.
     */
    public class DetectorClient extends WebViewClient {
        /**
         * The outer sniffer, reachable by code that holds only this client, such as the
         * CacheUrlTask created below.
         */
        public final WebStreamSniffer sniffer = WebStreamSniffer.this;

        @Override
        public void onPageFinished(WebView view, String url) {
            // Once a target is found or the check is cancelled, no more script is injected.
            if (!targetFound && !cancelled) {
                // Start the first video, either in the page or in its first iframe
                webView.loadUrl("javascript:(function() { " +
                        "if (document.getElementsByTagName('iframe').length>0) { " +
                        " var ifd = document.getElementsByTagName('iframe')[0]; " +
                        " var ifd_content = ifd.contentDocument; " +
                        " ifd.onload = function() { " +
                        "   if (ifd_content.getElementsByTagName('video').length>0) { " +
                        "     ifd_content.getElementsByTagName('video')[0].autoplay = true; " +
                        "      ifd_content.getElementsByTagName('video')[0].play(); " +
                        "    } " +
                        " };" +
                        "} else { " +
                        " if (document.getElementsByTagName('video').length>0) { " +
                        "   document.getElementsByTagName('video')[0].autoplay = true; " +
                        "   document.getElementsByTagName('video')[0].play(); " +
                        " }" +
                        "}" +
                        "})()");
                // Cleared after each finished page, so back navigation in the view cannot return
                // to earlier pages.
                view.clearHistory();
            }
        }

        /**
         * This callback runs off the UI thread, which is why the result is posted with
         * runOnUiThread.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (!targetFound && !cancelled) {
                // Every request is logged while the search lasts; URLDecoder also turns "+" into a
                // space, which the extension checks ignore.
                String requestUrl = request.getUrl().toString().toLowerCase();
                AppUtils.logMessage(false, "WebView: got request - " + requestUrl);
                String decodedUrl;
                try {
                    // Decoding exposes percent-encoded extensions, e.g. "u=x%2Em3u8" becomes
                    // "u=x.m3u8". A malformed escape makes decode throw, and the raw URL is used
                    // instead.
                    decodedUrl = URLDecoder.decode(requestUrl, "utf-8").toLowerCase();
                } catch (Exception e) {
                    decodedUrl = requestUrl.toLowerCase();
                }
                // The match uses the decoded URL, but the position search below uses the raw one.
                // An extension present only in encoded form gives posL -1, and the whole URL is
                // kept.
                if (    decodedUrl.contains(".m3u8") ||
                        decodedUrl.contains(".mpd") ||
                        decodedUrl.contains(".ism/manifest") ||
                        decodedUrl.contains(".ismv")) {
                    // Checked again because cancelled can change on the UI thread meanwhile.
                    // targetFound is set before posting so that later requests are skipped.
                    if (!cancelled) {
                        targetFound = true;
                        AppUtils.logMessage(false, "WebView: found target Url - " + requestUrl);
                        // Taken again in its original case, because the lowercased copy would
                        // alter case-sensitive paths and tokens.
                        String urlStr = request.getUrl().toString();
                        String urlLower = urlStr.toLowerCase();
                        // Priority is .m3u8, then .mpd, .ism/manifest, .ismv, each at its first
                        // occurrence.
                        int posL = urlLower.indexOf(".m3u8");
                        // For a URL holding both .mpd and .m3u8, the .m3u8 position is used even
                        // when .mpd comes first.
                        if (!urlLower.contains(".m3u8")) {
                            if (urlLower.contains(".mpd")) {
                                posL = urlLower.indexOf(".mpd");
                            } else if (urlLower.contains(".ism/manifest")) {
                                posL = urlLower.indexOf(".ism/manifest");
                            } else if (urlLower.contains(".ismv")) {
                                posL = urlLower.indexOf(".ismv");
                            } else {
                                posL = -1;
                            }
                        }
                        // A manifest URL embedded in another URL starts at its last "http" before the extension
                        if (posL > 0) {
                            // For a request like P?u=http…/live.m3u8, where P is a proxy address,
                            // the last "http" before .m3u8 is the inner one, so only the inner URL
                            // is kept, original case included; posL 0 skips the trim.
                            String tmpStr = urlLower.substring(0, posL);
                            int posU = tmpStr.lastIndexOf("http");
                            if (posU >= 0) {
                                urlStr = urlStr.substring(posU);
                            }
                        }
                        // Written before posting, so CacheUrlTask finds it set when it runs on the
                        // UI thread.
                        targetUrl = urlStr;
                        ((MainActivity) context).runOnUiThread(new CacheUrlTask(this));
                    }
                }
            }
            // Default handling always follows, so detection never blocks or replaces a response.
            return super.shouldInterceptRequest(view, request);
        }
    }
}

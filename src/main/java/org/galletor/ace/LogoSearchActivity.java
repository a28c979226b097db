/*
 * Lets the user search the web for logo images of a movie and pick one from a grid. A submitted
 * query becomes an image-search URL that is loaded into a WebView created in code, whose
 * LogoSearchWebViewClient receives a script that gathers the address of every image on the page.
 * LogoGridAdapter shows the grid and LogoSelectClickListener handles the pick; both are given this
 * activity, which holds imageBitmaps and the movieId read from the starting intent. onResume
 * submits the query from the intent again, and onStop clears the WebView.
 */
package org.galletor.ace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppState;
import app.core.AppUtils;
import app.core.LogoGridAdapter;
import app.core.LogoSearchWebViewClient;
import app.core.LogoSelectClickListener;

import java.util.ArrayList;
import java.util.List;
import app.core.EpgLoader;

public class LogoSearchActivity extends FragmentActivity {
    /**
     * No flags are passed when asking for the soft keyboard.
     */
    private static final int NO_SOFT_INPUT_FLAGS = 0;
    // The images scraped from the logo web search and the adapter showing them
    public BaseAdapter imageAdapter;
    /**
     * Cleared, or created anew, on each non-empty submit, so images from an earlier search do not
     * mix into the new results.
     */
    public List<Bitmap> imageBitmaps;
    public SearchView searchView;
    public String searchQuery = "";
    /**
     * Read from the movie_id extra: -1 when the extra is present but holds no int, and left at 0
     * when the extra is absent.
     */
    public int movieId;
    // Essentially the browser component that loads the web page for searching the web for a movie image
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo_search);

        EpgLoader.applyDisplayMode(this);

        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        // Query submission event listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty query starts nothing and keeps the current images.
                if (!query.isEmpty()) {
                    searchQuery = query;
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    if (imageBitmaps != null) imageBitmaps.clear();
                    else imageBitmaps = new ArrayList<>();
                    clearWebView();
                    // The query is URI-encoded before a logo term is appended, so "fox news" is
                    // sent as "fox%20news+logo".
                    String url = new StringBuilder().append("https://www.google.com/search?as_st=y&q=").append(Uri.encode(query)).append("+logo&newwindow=0&hl=en-ru&tbm=isch&tbs=iar:w").toString();
                    // Any page still loading is stopped and the cache is cleared again right
                    // before the new page loads.
                    webView.stopLoading();
                    webView.clearCache(true);
                    webView.clearSslPreferences();
                    webView.loadUrl(url);
                }

                /*
                 Return false for default behavior;
                 return true means it already handled the event
                */
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Clicking the clear button empties the query and keeps the search box expanded
        int searchCloseBtnId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = searchView.findViewById(searchCloseBtnId);
        if (closeButton != null)
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the stored query is emptied; the focus listener below then puts that
                    // empty query back into the box.
                    searchQuery = "";
                    searchView.setIconified(false);
                }
            });

        // Clicking the text field keeps the search box expanded
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = searchView.findViewById(searchTextId);
        if (searchText != null)
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setIconified(false);
                }
            });

        // Restore the user's last query when switching back to the search box
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the box is expanded, refilled with the last query without submitting
                // it, and the soft keyboard is shown.
                if (hasFocus) {
                    searchView.setIconified(false);
                    searchView.setQuery(searchQuery, false);
                    InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (methodManager != null) methodManager.showSoftInput(v, NO_SOFT_INPUT_FLAGS);
                }
            }
        });

        imageBitmaps = new ArrayList<>();

        // WebView is used to do the search request and retrieve all image URIs from the response
        webView = new WebView(this);
        clearWebView();
        // Starts from a blank page before any search.
        webView.loadUrl("about:blank");
        webView.setInitialScale(1);

        /***** BEGIN: WEBVIEW "IMPORTANT" SETTINGS*****/
        WebSettings webSettings = webView.getSettings();
        // Pages are requested with a fixed mobile browser user agent.
        webSettings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 13_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/80.0.3987.95 Mobile/15E148 Safari/604.1");
        // JavaScript must be enabled for the image-gathering script to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // Pages cannot open new windows or popups.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setBlockNetworkLoads(false);

        // The script collects the src of every img element in page order; its last statement calls
        // doLoop, so evaluating the script yields that array.
        String script = "function doLoop() {\n" +
                "\tvar images = document.getElementsByTagName('img');\n" +
                "\tvar srcList = [];\n" +
                "\tfunction getSrc(k) {return images[k].src;}\n" +
                "\tfor(var i = 0; i < images.length; i++) {srcList.push(getSrc(i));}\n" +
                "\treturn srcList;\n" +
                "}\n" +
                "doLoop();";
        // The client receives both this activity and the script; when the script runs is up to the
        // client.
        LogoSearchWebViewClient webViewClient = new LogoSearchWebViewClient(this, script);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());

        /***** END: WEBVIEW "IMPORTANT" SETTINGS*****/
        GridView imageGrid = (GridView) findViewById(R.id.gridView);
        imageGrid.setColumnWidth(240);
        imageGrid.setNumColumns(GridView.AUTO_FIT);

        // The adapter receives this activity, which holds imageBitmaps.
        imageAdapter = new LogoGridAdapter(this);
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(new LogoSelectClickListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.keepScreenOn = false;
    }

    @Override
    public void onResume() {
        AppUtils.stopTicker();

        super.onResume();

        Intent intent = getIntent();

        if (intent.hasExtra("search_query")) searchQuery = intent.getStringExtra("search_query");
        // The extra may hold null
        if (searchQuery == null) searchQuery = "";
        // movieId is changed only when the extra exists.
        if (intent.hasExtra("movie_id")) movieId = intent.getIntExtra("movie_id", -1);

        // The progress bar is shown at once only if the call below will submit a non-empty query.
        findViewById(R.id.progressBar).setVisibility(searchQuery.isEmpty() ? View.GONE : View.VISIBLE);
        // Submits the restored query, so a query from the intent searches at once. An empty query
        // starts no search, so no progress is shown for it.
        searchView.setQuery(searchQuery, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops any search page that is still loading when the screen is left.
        clearWebView();

        AppUtils.restartTicker();
    }


    /**
     * Stops loading, clears the cache including files on disk and the stored SSL choices, and
     * removes any child views; called before each search and in onStop.
     */
    public void clearWebView() {
        webView.stopLoading();
        webView.clearCache(true);
        webView.clearSslPreferences();
        webView.removeAllViews();
    }
}

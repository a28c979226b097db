/*
 * Searches for channels, either through the local engine's API or through a remote search service,
 * chosen by AppState.aceClientSearch. The local path first fetches an access token and then
 * searches with it. The remote path searches directly. Both paths flatten the returned groups:
 * every item goes into allResults, and items with status 2 also go into liveResults. allResults is
 * then sorted with ServerEntryComparator into a new array that replaces activity.searchResults.
 * Finally a SearchResultsUpdater is posted to the UI thread if the activity is still alive.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.galletor.ace.AceSearchActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import app.util.ErrorLogger;

public final class AceSearchTask implements Runnable {
    public final AceSearchActivity activity;
    public final PlaylistParser api;
    public final String query;
    /**
     * Both result arrays come from the caller and are only appended to here. Items they already
     * hold stay, and those in allResults are sorted together with the new ones.
     */
    public final JSONArray liveResults;
    public final JSONArray allResults;

    public AceSearchTask(AceSearchActivity activity, PlaylistParser api, String query, JSONArray liveResults, JSONArray allResults) {
        this.activity = activity;
        this.api = api;
        this.query = query;
        this.liveResults = liveResults;
        this.allResults = allResults;
    }

    @Override
    public final void run() {
        AceSearchActivity activity = this.activity;
        PlaylistParser api = this.api;
        String query = this.query;
        JSONArray liveResults = this.liveResults;
        JSONArray allResults = this.allResults;

        // A null activity throws here, before any request is made.
        Objects.requireNonNull(activity);

        JSONObject respJsonSearch;
        JSONArray contentArray;
        try {
            if (AppState.aceClientSearch) {
                String apiAccessTokenMethodUrl = "http://" + AppState.engineHost + ":" + AppState.enginePort + "/server/api?method=get_api_access_token";
                // A null token response skips the search and leaves both arrays unchanged, but the
                // sort and UI update below still run.
                JSONObject respJsonToken = api.getJson(apiAccessTokenMethodUrl, false);
                if (respJsonToken != null) {
                    JSONObject tokenResult = respJsonToken.getJSONObject("result");
                    String apiToken = tokenResult.getString("token");

                    String searchUrl = "http://" + AppState.engineHost + ":" + AppState.enginePort + "/server/api?method=search&token=" +
                            apiToken + "&query=" + query + "&group_by_channels=1&show_epg=1&page_size=200";
                    respJsonSearch = api.getJson(searchUrl, false);
                    if (respJsonSearch != null) {
                        // A missing error key counts as the text null. Results are read only when
                        // the error reads as null, in any letter case; any other error text skips
                        // them.
                        String error = respJsonSearch.has("error") ? respJsonSearch.getString("error") : "null";
                        if (error.equalsIgnoreCase("null")) {
                            JSONObject searchResults = respJsonSearch.getJSONObject("result");
                            // For now this holds the raw groups, each with an items array; it is
                            // overwritten with the flat sorted list at the end of run.
                            activity.searchResults = searchResults.getJSONArray("results");

                            int categoriesCount = activity.searchResults.length();
                            for (int i = 0; i < categoriesCount; ++i) {
                                contentArray = activity.searchResults.getJSONObject(i).getJSONArray("items");
                                int contentCount = contentArray.length();
                                for (int j = 0; j < contentCount; ++j) {
                                    JSONObject content = contentArray.getJSONObject(j);
                                    // An item must have a status field equal to exactly 2 to count
                                    // as live. Live items are added to both arrays, so liveResults
                                    // is a subset of the new items in allResults.
                                    if (content.has("status") && content.getInt("status") == 2) liveResults.put(content);
                                    allResults.put(content);
                                }
                            }
                        }
                    }
                }
            } else {
                String sb = "https://search.acestream.net/?method=search&api_version=4.0&api_key=test_api_key&query=" +
                        query + "&group_by_channels=1&show_epg=1&page_size=200";
                respJsonSearch = api.getJson(sb, false);
                if (respJsonSearch != null) {
                    String error = respJsonSearch.has("error") ? respJsonSearch.getString("error") : "null";
                    if (error.equalsIgnoreCase("null")) {
                        // In this response the groups sit directly under results, not under a
                        // result object as in the token-based branch.
                        activity.searchResults = respJsonSearch.getJSONArray("results");
                        int categoriesCount = activity.searchResults.length();
                        for (int i = 0; i < categoriesCount; ++i) {
                            contentArray = activity.searchResults.getJSONObject(i).getJSONArray("items");
                            int contentCount = contentArray.length();
                            for (int j = 0; j < contentCount; ++j) {
                                JSONObject content = contentArray.getJSONObject(j);
                                if (content.has("status") && content.getInt("status") == 2) liveResults.put(content);
                                allResults.put(content);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a network error or a missing key, stops the collection where it
            // is. Items already appended stay and are still sorted and shown.
            ErrorLogger.logError(e, ErrorLogger.newMessage("Ace Search error: "), true);
        }

        JSONArray sortedList = new JSONArray();
        try {
            ArrayList<JSONObject> values = new ArrayList<>();
            int itemCount = allResults.length();

            for (int i = 0; i < itemCount; ++i)
                values.add(allResults.getJSONObject(i));

            // The comparator orders the flat list of items, regardless of which group each item
            // came from.
            Collections.sort(values, new ServerEntryComparator());

            for (int i = 0; i < itemCount; ++i)
                sortedList.put(values.get(i));
        } catch (Exception e) {
            // If copying or sorting throws, sortedList stays empty and still replaces the search
            // results below.
            AppUtils.logMessage(true, e.toString());
            e.printStackTrace();
        }

        // From here searchResults holds single items rather than groups, which is the form the UI
        // updater receives.
        activity.searchResults = sortedList;
        AppUtils.runOnUiThreadIfAlive(activity, new SearchResultsUpdater(activity));
    }
}

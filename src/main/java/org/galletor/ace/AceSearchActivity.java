/*
 * Lets the user search for streams, move results between a search list and a selected list,
 * preview the focused item, and either save the selected items as channels or give one existing
 * channel a new stream URL. Submitting a query schedules an AceSearchTask; clicks move JSON
 * objects between searchResults and selectedResults, and each move is mirrored into the two
 * adapters before they are notified. Focus and selection changes go through setLoading, which
 * stops the player and schedules a delayed SearchResultUpdater; PlayerListener hides the progress
 * bar once playback is ready. State is shared through AppState and ChannelList.selected, and the
 * result is reported through setResult before finish.
 */
package org.galletor.ace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.core.ChannelList;
import app.core.AceSearchTask;
import app.core.VideoFormatUpdater;
import app.core.SearchResultUpdater;
import app.core.DelayedTaskScheduler;
import app.core.SearchProgressRunnable;
import app.core.PlaylistParser;
import app.core.AppState;
import app.core.AppUtils;
import app.core.FrameRateListener;

import org.json.JSONArray;
import org.json.JSONObject;
import app.core.EpgLoader;

public class AceSearchActivity extends FragmentActivity {
    /**
     * Position passed when setLoading is only stopping, where the position is not used.
     */
    public static final int DEFAULT_POSITION = 0;
    public SimpleExoPlayer player = null;
    public SurfaceView previewView;
    public PlaylistAdapter searchAdapter,selectedAdapter;
    public PlayerListener playerListener;
    public ListView channelList,selectedList;
    public SearchView searchView;
    /**
     * The last submitted query, kept so that focusing the search field can put the text back.
     */
    public String searchQuery = "";
    public JSONArray searchResults, selectedResults;
    /**
     * True between onResume and onPause; setLoading starts a preview only while this is set.
     */
    public boolean resumed = false;

    /**
     * Two schedulers let onPause cancel a running search separately from the preview task that
     * setLoading schedules and cancels.
     */
    public final DelayedTaskScheduler searchScheduler = new DelayedTaskScheduler();
    public final DelayedTaskScheduler delayedTasks = new DelayedTaskScheduler();

    /**
     * Stops any preview before emptying the selected list.
     */
    public void clearList(View v){
        setLoading(null,false,DEFAULT_POSITION);
        // A new array is assigned instead of emptying the old one, so AppState.aceResults is not
        // changed until applyResults.
        selectedResults = new JSONArray();
        selectedAdapter.items = selectedResults;
        selectedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume(){
        // Paired with restartTicker in onStop.
        AppUtils.stopTicker();
        super.onResume();

        Intent intent = getIntent();
        if (intent.hasExtra("search_query")) {
            searchQuery = intent.getStringExtra("search_query");
        }
        // getStringExtra can return null, and later code calls isEmpty on this field.
        if (searchQuery == null) searchQuery = "";
        resumed = true;
        playerListener = new PlayerListener();

        // When a channel is being edited, its name is submitted as the query and the selection
        // panel and buttons are hidden, because a click then picks one stream for that channel.
        if (ChannelList.selected != null) {
            searchView.setQuery(ChannelList.selected.name, true);
            findViewById(R.id.selectedLayout).setVisibility(View.GONE);
            findViewById(R.id.btnLayout).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.selectedLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLayout).setVisibility(View.VISIBLE);
            if (selectedResults == null) selectedResults = new JSONArray();
            // If no selection is being edited, the saved groups are restored. They are copied into
            // selectedResults, so moving items leaves the saved groups as they are until applyResults.
            if (selectedResults.length() == 0 && AppState.aceResults != null && AppState.aceResults.length() > 0) {
                for (int i = 0; i < AppState.aceResults.length(); i++) selectedResults.put(AppState.aceResults.opt(i));
                selectedAdapter.items = selectedResults;
                selectedAdapter.notifyDataSetChanged();
            }
            // Passing true submits the query, which runs onQueryTextSubmit and starts a search.
            if(!searchQuery.isEmpty()){
                searchView.setQuery(searchQuery,true);
            }
            else {
                searchView.requestFocus();
            }
        }
    }

    /**
     * Rebuilds AppState from the selected list: each selected item becomes a channel entry with a
     * name, a tag made from the name, empty tvg_id and badge, and a local stream URL.
     */
    public void applyResults(View v) {
        AppState.aceResults = new JSONArray();
        AppState.foundChannels = new JSONArray();
        if (selectedResults.length() > 0) {
            try {
                // AppState.aceResults now refers to the same array as selectedResults, not a copy.
                AppState.aceResults = selectedResults;
                for (int j = 0; j < selectedResults.length(); j++) {
                    JSONObject item = new JSONObject();
                    String name = AppUtils.stripTitleSuffix(selectedResults.getJSONObject(j).getString("name"));
                    // Trimming comes before replacement, so " Foo Bar " gives the tag "Foo_Bar";
                    // only spaces are replaced.
                    String fav_tag = name.trim().replaceAll(" ", "_");
                    // Returns an empty string if the item has no infohash, so the entry is still
                    // added.
                    String url = buildStreamUrl(selectedResults, j);
                    item.put("name", name);
                    item.put("fav_tag", fav_tag);
                    item.put("tvg_id", "");
                    item.put("url", url);
                    item.put("badge", "");
                    AppState.foundChannels.put(item);
                }
            } catch (Exception e) {
                AppUtils.logMessage(true, e.toString());
            }
        } else AppState.playlist = null;
        setResult(RESULT_OK);
        finish();
    }

    public void cancelResults(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ace_search);
        EpgLoader.applyDisplayMode(this);
        searchView = findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored and start no search.
                if (!query.isEmpty()) {
                    AceSearchActivity context = AceSearchActivity.this;
                    AppUtils.runOnUiThreadIfAlive(context, new SearchProgressRunnable(context, query));

                    // Clears the previous results reference before the new task is scheduled with
                    // its own fresh arrays.
                    AceSearchActivity.this.searchResults = null;

                    PlaylistParser parser = new PlaylistParser();
                    JSONArray results = new JSONArray();
                    JSONArray failures = new JSONArray();

                    searchScheduler.scheduleTask(new AceSearchTask(AceSearchActivity.this, parser, query, results, failures));
                    AceSearchActivity.this.searchQuery = query;
                }
                // Returning false leaves the default SearchView handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // The platform's internal id is looked up by name at runtime; if it is not found, the id
        // is 0 and findViewById returns null, hence the null check.
        int searchCloseButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = searchView.findViewById(searchCloseButtonId);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forgetting the query stops the focus listener from putting the old text
                    // back.
                    searchQuery = "";
                    searchView.setIconified(false);
                }
            });
        }

        int textViewId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = searchView.findViewById(textViewId);
        if(searchTextView != null){
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setIconified(false);
                }
            });
        }

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchView.setIconified(false);
                    // Restores the text without submitting it, so focusing alone starts no new
                    // search.
                    searchView.setQuery(searchQuery, false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(v, 0);
                    }
                }
            }
        });

        previewView = findViewById(R.id.preview);
        channelList = findViewById(R.id.channelList);
        selectedList = findViewById(R.id.selectedList);

        // searchResults is still null here, so this adapter starts empty (getCount treats null as
        // zero) and does not share the array assigned on the next line.
        searchAdapter = new PlaylistAdapter(searchResults);
        searchResults = new JSONArray();
        selectedResults = new JSONArray();
        selectedAdapter = new PlaylistAdapter(selectedResults);

        channelList.setAdapter(searchAdapter);
        selectedList.setAdapter(selectedAdapter);

        // Selection events come from key navigation; SelectionListener turns them into previews.
        channelList.setOnItemSelectedListener(new SelectionListener());
        selectedList.setOnItemSelectedListener(new SelectionListener());

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                try {
                    // In single-channel mode a click sets that channel's URL and closes the screen
                    // with RESULT_CANCELED.
                    if(ChannelList.selected != null){
                        ChannelList.selected.videoUrl = buildStreamUrl(searchResults,position);
                        cancelResults(view);
                    }else {
                        // The item is appended to the end of the selected list and then removed
                        // from the search list; JSONArray.remove shifts later items down by one.
                        selectedResults.put(searchResults.get(position));
                        searchResults.remove(position);
                        searchAdapter.items = searchResults;
                        searchAdapter.notifyDataSetChanged();
                        selectedAdapter.items = selectedResults;
                        selectedAdapter.notifyDataSetChanged();
                        if(searchResults.length() > 0) {
                            channelList.requestFocus();
                            // Reapplies the current position after the data change, so the item
                            // that moved up into this slot is selected and previewed.
                            channelList.setSelection(channelList.getSelectedItemPosition());
                            setLoading(searchResults, true, channelList.getSelectedItemPosition());
                        }else {
                            // When the search list becomes empty, focus moves to the selected
                            // list, whose focus listener starts its own preview.
                            selectedList.requestFocus();
                        }
                    }
                }catch(Exception e) {
                    AppUtils.logMessage(true, e.toString());
                }
            }
        });
        selectedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                try {
                    // The reverse move: the item goes to the end of the search list.
                    searchResults.put(selectedResults.get(position));
                    selectedResults.remove(position);
                    selectedAdapter.items = selectedResults;
                    selectedAdapter.notifyDataSetChanged();
                    searchAdapter.items = searchResults;
                    searchAdapter.notifyDataSetChanged();
                    if (selectedResults.length() > 0) {
                        selectedList.requestFocus();
                        selectedList.setSelection(selectedList.getSelectedItemPosition());
                        setLoading(selectedResults, true, selectedList.getSelectedItemPosition());
                    } else {
                        channelList.requestFocus();
                    }
                }catch(Exception e) {
                    AppUtils.logMessage(true, e.toString());
                }
            }
        });
        // Gaining focus previews that list's selected item; getSelectedItemPosition is -1 if
        // nothing is selected, and that value is passed on unchanged.
        channelList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setLoading(searchResults, true, channelList.getSelectedItemPosition());
                }
            }
        });
        selectedList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setLoading(selectedResults, true, selectedList.getSelectedItemPosition());
                }
            }
        });
    }

    public class PlayerListener implements Player.Listener {
        /**
         * Exposes the outer activity to helpers such as VideoFormatUpdater.
         */
        public final AceSearchActivity activity = AceSearchActivity.this;

        @Override
        public void onPlaybackStateChanged(int state) {
            // Only the ready state is acted on; every other state value returns without changes.
            if (state != Player.STATE_READY) return;

            findViewById(R.id.pb).setVisibility(View.GONE);
            // Cancels any task still pending in delayedTasks now that playback has started.
            delayedTasks.cancelTask();

            // A new frame metadata listener is attached each time the player reaches the ready
            // state.
            player.setVideoFrameMetadataListener(new FrameRateListener(AceSearchActivity.this, player,
                    new VideoFormatUpdater(this)));
        }

        @Override
        public void onPlayerError(ExoPlaybackException playerError) {
            // Prepares the player again after an error.
            player.prepare();
        }
    }

    /**
     * Has two modes: with startLoad true and the activity resumed, it shows the progress bar,
     * stops playback and schedules a SearchResultUpdater for data at position after 1500 ms.
     * Otherwise, for example startLoad true while paused, it hides the bar, cancels the pending
     * task and releases the player.
     */
    public final void setLoading(JSONArray data, boolean startLoad, int position) {
        boolean loading = (startLoad && resumed);
        findViewById(R.id.pb).setVisibility(loading ? View.VISIBLE : View.GONE);

        if (loading) {
            // stop(true) resets the player but keeps it for the next preview.
            if (player != null) player.stop(true);
            delayedTasks.scheduleDelayed(this, new SearchResultUpdater(this, data, position), 1500L);
        } else {
            delayedTasks.cancelTask();
            if (player != null) {
                player.stop(true);
                // Releasing and then nulling lets the null checks here skip a player that is
                // already gone.
                player.release();
                player = null;
            }
        }
    }

    /**
     * Builds a two-line description, for example "Name: X, Category: SPORT\nInfohash:
     * h\nAvailability: a, Status: 2" for categories ["sport"] and status 2; category and status
     * are optional.
     */
    public final String formatInfo(JSONObject item) {
        String infoLine = "";
        if (item == null) return infoLine;
        try {
            infoLine = "Name: " + item.getString("name");
            if (item.has("categories")) {
                JSONArray cat = item.getJSONArray("categories");
                if (cat.length() > 0) infoLine += ", Category: " + cat.getString(0).toUpperCase();
            }
            infoLine += "\nInfohash: " + item.getString("infohash");
            infoLine += "\nAvailability: " + item.getString("availability");
            if (item.has("status")) infoLine += ", Status: " + item.getInt("status");
        } catch (Exception e) {
            AppUtils.logMessage(true, "Error getting Ace info: " + e.toString());
            // A missing name, infohash or availability gives an empty string rather than partial
            // text.
            return "";
        }
        return infoLine;
    }

    public class PlaylistAdapter extends BaseAdapter {
        /**
         * Refers to one of the activity's arrays; the activity reassigns it after each move and
         * then calls notifyDataSetChanged.
         */
        public JSONArray items;
        public PlaylistAdapter(JSONArray items) {
            this.items = items;
        }
        @Override
        public int getCount() {
            if (items != null) return items.length();
            else return 0;
        }

        @Override
        public Object getItem(int i) {
            try {
                return items.get(i);
            } catch (Exception e) {
                AppUtils.logMessage(true,"Failed to get playlist selector item: " + e.getMessage());
                return null;
            }
        }

        @Override
        public long getItemId(int i) { return i;   }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Recycled rows are reused; only new rows are inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.acesearch_list_row,parent,false);
            }
            try {
                JSONObject item = items.getJSONObject(position);
                TextView nameView = view.findViewById(R.id.channelName);
                // Status 2 is shown in green and every other status in yellow; a row without a
                // status (it is optional) counts as 0.
                int status = item.optInt("status");
                nameView.setTextColor((status == 2) ? getColor(R.color.ace_search_green) : getColor(R.color.ace_search_yellow));
                nameView.setText(item.getString("name"));
            } catch (Exception e) {
                // On failure the row keeps whatever text and colour a recycled view already had.
                AppUtils.logMessage(true,"Error getting playlistData item: " + e.getMessage());
            }
            return view;
        }
    }

    public class SelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Only a list that has focus starts a preview, so selection changes in the other list
            // start none.
            if (adapterView.hasFocus()) {
                // Stopping first cancels the pending preview, so quick navigation previews only
                // the item the cursor stops on.
                setLoading(null, false, DEFAULT_POSITION);
                setLoading(((PlaylistAdapter)adapterView.getAdapter()).items, true, position);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // A search still waiting to run is cancelled when the screen leaves the foreground.
        searchScheduler.cancelTask();
        // Cleared before setLoading, so no new preview can start while paused.
        resumed = false;
        setLoading(null,false,DEFAULT_POSITION);
        AppState.keepScreenOn = false;
    }
    @Override
    public void onStop(){
        super.onStop();
        // Repeats the cleanup, since the player may have been created again between onPause and
        // onStop.
        setLoading(null,false,DEFAULT_POSITION);
        // Paired with stopTicker in onResume.
        AppUtils.restartTicker();
    }
    /**
     * Builds an HLS manifest URL on the loopback interface, keyed by the item's infohash and with
     * audio transcoding turned off; the parameter shadows the field of the same name, so any array
     * can be passed in. A missing item or infohash gives an empty string and a log entry.
     */
    public final String buildStreamUrl(JSONArray searchResults, int position) {
        String formatted;
        try
        {
            formatted = "http://127.0.0.1:6878/ace/manifest.m3u8?infohash="
                    + searchResults.getJSONObject(position).getString("infohash") + "&transcode_audio=0";
        } catch (Exception e) {
            formatted = "";
            AppUtils.logMessage(true, "Ace Search error: " + e.toString());
        }
        return formatted;
    }
}

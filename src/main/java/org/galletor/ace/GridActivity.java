/*
 * Shows the recently used channels as a poster grid beside a category list, filtered by a typed
 * search, with favorite marking and a delayed video preview. refreshResults rebuilds searchResults
 * and matchingCategories from ChannelList.recentChannels, then installs fresh adapters and clicks
 * the first category row; the listener classes are each given this activity. While the preview
 * window is open, selecting a grid item schedules a GridItemPlayTask 1.5 seconds later, and
 * PlayerListener shows the preview view once the player is ready. setPreviewVisible(false, ...)
 * cancels the pending start, stops and releases the player and resets the preview views. The
 * lifecycle methods hide the preview and stop or restart the app ticker around the time this
 * screen is shown.
 */
package org.galletor.ace;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.core.Channel;
import app.core.ChannelList;
import app.core.AppState;
import app.core.AppUtils;
import app.core.DelayedTaskScheduler;
import app.core.GridFocusChangeListener;
import app.core.GridItemClickListener;
import app.core.GridCategoryClickListener;
import app.core.GridItemLongClickListener;
import app.core.GridItemPlayTask;
import app.core.GridResetClickListener;
import app.core.FrameRateListener;
import app.core.SearchOpenClickListener;
import app.core.VideoFormatTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import app.util.ErrorLogger;
import app.core.EpgLoader;

public class GridActivity extends FragmentActivity {
    /**
     * Used wherever an index of zero is needed, as for the first category row, or as the position
     * passed when hiding the preview, where the position is not used.
     */
    private static final int ZERO_INDEX = 0;
    /**
     * Holds the pending preview start: setPreviewVisible schedules through it, and both the hide
     * path and PlayerListener cancel it, so a start scheduled earlier is dropped.
     */
    public final DelayedTaskScheduler delayedTask = new DelayedTaskScheduler();
    /**
     * Never null after onResume, since a null extra is replaced by an empty string. An empty value
     * means no filter: every recent channel is listed and every category is shown.
     */
    public String searchQuery = "";
    public MovieGridAdapter gridAdapter;
    public PlayerListener playerListener;
    /**
     * Null while no preview is playing; this class only stops and releases it and sets it back to
     * null.
     */
    public SimpleExoPlayer player = null;
    /**
     * Either the surface or the texture preview view, chosen in onResume.
     */
    public View previewView;
    /**
     * Recent channels that match searchQuery; once created, refreshResults clears and refills this
     * list instead of replacing it. selectAll and clearAll act on it.
     */
    public List<Channel> searchResults;
    /**
     * Channels of the selected category as shown by MovieGridAdapter; while it is null the grid
     * reports zero items.
     */
    public List<Channel> displayedMovies;
    public Drawable starOnIcon;
    public Drawable starOffIcon;
    public GridView movieGrid;
    public ListView categoryList;
    public TextView previewLabel;
    public LinearLayout previewWindow;
    public SearchView searchView;
    /**
     * Categories of the channels that matched a non-empty query. CategoryAdapter reads it to hide
     * categories with no matches, so it must be rebuilt before that adapter is created.
     */
    public Set<String> matchingCategories;
    /**
     * Row of the chosen category in categoryList, or -1 when the list is empty;
     * getSelectedCategory and the row colouring in CategoryAdapter read it.
     */
    public int selectedCategoryIndex;

    /***** BEGIN: ACTIVITY LIFECYCLE METHODS *****/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);

        EpgLoader.applyDisplayMode(this);

        starOnIcon = getDrawable(R.drawable.star_enabled);
        starOffIcon = getDrawable(R.drawable.star_disabled);
        previewLabel = (TextView) findViewById(R.id.previewLabel);
        previewWindow = (LinearLayout) findViewById(R.id.previewWindow);

        searchView = (SearchView) findViewById(R.id.searchView);
        // Keeps the search box expanded with its text field showing instead of collapsing to an
        // icon.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Stores the submitted text and refilters at once; typing alone does not refilter.
                searchQuery = query;
                refreshResults();
                // Return false for default behavior; true
                // means this listener already handled it
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Return false for default behavior; true
                // means this listener already handled it
                return false;
            }
        });

        /***** BEGIN: CLICK LISTENERS FOR SEARCH BAR ICONS *****/
        // Listener for the clear button of the search box
        int searchCloseBtnId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        // The clear button is a platform-internal view looked up by name at runtime; if it cannot
        // be found, the null check skips the listener.
        ImageView closeButton = searchView.findViewById(searchCloseBtnId);
        if (closeButton != null) closeButton.setOnClickListener(new GridResetClickListener(this));
        // Listener for the text field of the search box
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = searchView.findViewById(searchTextId);
        if (searchText != null) searchText.setOnClickListener(new SearchOpenClickListener(this));
        searchView.setOnQueryTextFocusChangeListener(new GridFocusChangeListener(this));
        /***** END: CLICK LISTENERS FOR SEARCH BAR ICONS *****/

        /***** BEGIN: GRID AND CATEGORY CLICK AND SCROLL LISTENERS *****/
        movieGrid = (GridView) findViewById(R.id.gridView);
        // The width is in pixels; with AUTO_FIT the grid fits as many 240-pixel columns as its
        // width allows, e.g. about 8 on a 1920-pixel-wide grid before spacing.
        movieGrid.setColumnWidth(240);
        movieGrid.setNumColumns(GridView.AUTO_FIT);
        GridView.OnItemClickListener gridItemClickListener = new GridItemClickListener(this);
        GridView.OnItemLongClickListener gridItemLongClickListener = new GridItemLongClickListener(this);
        GridView.OnItemSelectedListener gridItemSelectedListener = new GridView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // Moving the selection while the preview is open restarts it for the newly
                // selected item; with the preview closed, selection alone plays nothing.
                if (isPreviewShown()) setPreviewVisible(true, position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
                // Nothing to do
            }
        };

        movieGrid.setOnItemClickListener(gridItemClickListener);
        movieGrid.setOnItemLongClickListener(gridItemLongClickListener);
        movieGrid.setOnItemSelectedListener(gridItemSelectedListener);

        categoryList = (ListView) findViewById(R.id.catList);
        AdapterView.OnItemClickListener categoryClickListener = new GridCategoryClickListener(this);
        AdapterView.OnItemSelectedListener categorySelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Moving the selection onto a category closes any open preview.
                if (isPreviewShown()) setPreviewVisible(false, ZERO_INDEX);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // Do nothing
            }
        };

        categoryList.setOnItemClickListener(categoryClickListener);
        categoryList.setOnItemSelectedListener(categorySelectedListener);

    }

    @Override
    public void onPause() {
        // Hiding the preview stops and releases the player before the screen goes to the
        // background; the dimmed content and the progress bar stay until onResume undoes them.
        setPreviewVisible(false, ZERO_INDEX);
        findViewById(R.id.contentLayout).setAlpha(0.2F);
        showProgress(true);
        super.onPause();
        AppState.keepScreenOn = false;
    }

    @Override
    public void onResume() {
        // The app ticker is stopped while this screen is visible and is restarted in onStop.
        AppUtils.stopTicker();

        super.onResume();
        Intent intent = getIntent();

        // The intent is the one that started this activity, so its search_query extra is applied
        // again on every resume, overriding both the value cleared in onStop and any query
        // submitted in between.
        if (intent.hasExtra("search_query")) searchQuery = intent.getStringExtra("search_query");
        // The extra may hold null
        if (searchQuery == null) searchQuery = "";

        // The surface preview is used only when surfaces are enabled and have been tested;
        // otherwise the texture preview is used.
        previewView = findViewById((AppState.useSurface && AppState.surfaceTested) ? R.id.surfacePreview : R.id.texturePreview);

        playerListener = new PlayerListener();
        findViewById(R.id.contentLayout).setAlpha(1.0F);
        showProgress(false);
        // The hide call below sets previewView invisible, so it must run after previewView is
        // assigned above.
        refreshResults();
        setPreviewVisible(false, ZERO_INDEX);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hiding the preview cancels any pending start. searchQuery is cleared so that a resume
        // without a search_query extra starts unfiltered.
        setPreviewVisible(false, ZERO_INDEX);
        searchQuery = "";
        if (player != null) {
            player.release();
            player = null;
        }

        AppUtils.logMessage(false, "Leaving GridActivity...");
        AppUtils.restartTicker();
    }

    @Override
    public void onBackPressed() {
        // If the preview is currently playing then hide it only
        if (isPreviewShown()) {
            setPreviewVisible(false, ZERO_INDEX);
            return;
        }

        // Otherwise the default back handling closes the grid
        super.onBackPressed();
    }
    /***** END: ACTIVITY LIFECYCLE METHODS *****/

    /*** BEGIN: LISTENERS FOR SIMPLE BUTTON CLICK ACTIONS ***/
    public void selectTab(final View clickedView) {
        // Marks every result in the selected category as a favorite. With no selected category,
        // getSelectedCategory gives an empty string and filterByCategory an empty list, so nothing
        // changes.
        for (Channel movie : filterByCategory(getSelectedCategory())) AppState.favoriteKeys.add(movie.favTag);
        // Redraws the grid so the star icons show the changed favorites.
        gridAdapter.notifyDataSetChanged();
    }

    public void clearTab(final View clickedView) {
        for (Channel movie : filterByCategory(getSelectedCategory())) AppState.favoriteKeys.remove(movie.favTag);
        gridAdapter.notifyDataSetChanged();
    }

    public void selectAll(final View clickedView) {
        // Acts on all current search results in every category, not only the selected one.
        for (Channel movie : searchResults) AppState.favoriteKeys.add(movie.favTag);
        gridAdapter.notifyDataSetChanged();
    }

    public void clearAll(final View clickedView) {
        for (Channel movie : searchResults) AppState.favoriteKeys.remove(movie.favTag);
        gridAdapter.notifyDataSetChanged();
    }

    public void resetFavorites(final View clickedView) {
        // Unmarks every recent channel, then marks every channel in ChannelList.channels; a
        // channel that is in both lists ends up marked because the additions come last.
        for (Channel movie : ChannelList.recentChannels) AppState.favoriteKeys.remove(movie.favTag);
        for (Channel movie : ChannelList.channels) AppState.favoriteKeys.add(movie.favTag);
        gridAdapter.notifyDataSetChanged();
    }
    /*** END: LISTENERS FOR SIMPLE BUTTON CLICK ACTIONS ***/

    /*** BEGIN: SEARCH RESULT FILTERING RELATED METHODS FOR DISPLAYED CHANNELS ***/
    // Rebuild the search results and the category list for the current query
    public final void refreshResults() {
        // A new set each time, so categories from an earlier query do not linger.
        matchingCategories = new HashSet<>();
        if (searchResults != null) searchResults.clear();
        else searchResults = new ArrayList<>();

        try {
            // Matching is a case-insensitive substring test on the name: the query "NE" matches a
            // channel named "Channel One", and that channel's category becomes a matching
            // category.
            if (searchQuery.isEmpty()) {
                searchResults.addAll(ChannelList.recentChannels);
            } else {
                for (final Channel movieItem : ChannelList.recentChannels) {
                    if (movieItem.name.toLowerCase().contains(searchQuery.toLowerCase())) {
                        matchingCategories.add(movieItem.category);
                        searchResults.add(movieItem);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the results gathered so far are kept, and the adapters are still rebuilt
            // below.
            ErrorLogger.reportError(e, ErrorLogger.newMessage("Error preparing movies: "), true);
        }

        // New adapters on every refresh. CategoryAdapter reads searchQuery and matchingCategories
        // in its constructor, so it must be created after the loop above.
        gridAdapter = new MovieGridAdapter();
        movieGrid.setAdapter(gridAdapter);
        categoryList.setAdapter(new CategoryAdapter());

        CategoryAdapter filterListAdapter = (CategoryAdapter) categoryList.getAdapter();
        int listSize = filterListAdapter.getCount();
        if (listSize > 0) {
            categoryList.requestFocus();
            categoryList.setSelection(0);
            // Simulates a click on the first row, so the category click listener runs just as if
            // the user had chosen it.
            categoryList.performItemClick(
                    categoryList.getChildAt(ZERO_INDEX),
                    ZERO_INDEX, 0L);
            findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
        } else {
            // No categories: clear the selection and the shown channels, blank the category label
            // and hide the favorite buttons.
            selectedCategoryIndex = -1;
            if (displayedMovies != null) displayedMovies.clear();
            gridAdapter.notifyDataSetChanged();
            ((TextView) findViewById(R.id.catLabel)).setText("");
            findViewById(R.id.buttonLayout).setVisibility(View.GONE);
        }
    }

    // Returns the name of the selected category, or an empty string if there is none
    public final String getSelectedCategory() {
        String selectedCategory = "";
        try {
            // Any failure, such as an index past the end of the list, also yields the empty
            // string.
            if (selectedCategoryIndex >= 0)
                selectedCategory = (String) categoryList.getAdapter().getItem(selectedCategoryIndex);
        } catch (Exception ignored) {
        }
        return selectedCategory;
    }

    // Returns the search results that belong to the given category
    public final List<Channel> filterByCategory(String category) {
        List<Channel> filteredList = new ArrayList<>();
        // Returns an empty ArrayList if the provided category string is empty
        if (category.isEmpty()) return filteredList;

        // Categories are compared ignoring case, so "News" and "news" select the same channels;
        // the order of searchResults is kept.
        for (int i = 0; i < searchResults.size(); i++)
            if (searchResults.get(i).category.equalsIgnoreCase(category))
                filteredList.add(searchResults.get(i));
        return filteredList;
    }
    /*** END: SEARCH RESULT FILTERING RELATED METHODS FOR DISPLAYED CHANNELS ***/

    /***** BEGIN: PREVIEW WINDOW METHODS AND LISTENERS *****/
    public final boolean isPreviewShown() {
        return previewWindow.getVisibility() == View.VISIBLE;
    }

    public final void setPreviewVisible(boolean isVisible, int position) {
        // When opening, the progress bar stays shown until PlayerListener sees the ready state;
        // when closing, it is hidden at once.
        showProgress(isVisible);
        if (isVisible) {
            // stop(false) halts the current preview without resetting the player; the scheduled
            // task receives the new position 1.5 seconds later.
            if (player != null) player.stop(false);
            if (!isPreviewShown()) previewWindow.setVisibility(View.VISIBLE);
            delayedTask.scheduleDelayed(this, new GridItemPlayTask(this, position), 1500L);
        } else {
            // Cancel any pending tasks that may have received a call to start
            delayedTask.cancelTask();
            // Release the preview player if there is one
            if (player != null) {
                // stop(true) resets the player before it is released; it is then set to null,
                // which the null checks here and in onStop treat as no preview.
                player.stop(true);
                player.release();
                player = null;
            }
            // Reset the gui view state either way
            previewWindow.setVisibility(View.GONE);
            // Kept invisible until the player reports its ready state in PlayerListener.onPlaybackStateChanged.
            previewView.setVisibility(View.INVISIBLE);
            previewLabel.setText("");
        }
    }

    public final void showProgress(boolean show) {
        // One progress bar serves both the dimmed pause state and a preview that is loading.
        findViewById(R.id.pb).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Listens to the preview player and shows the preview once it is ready
    public final class PlayerListener implements Player.Listener {
        /**
         * Gives code that receives this listener access to the enclosing activity, such as the
         * VideoFormatTask built below.
         */
        public final GridActivity activity = GridActivity.this;

        @Override
        public void onPlayerError(final ExoPlaybackException error) {
            // After an error the player is prepared again, which retries the current media.
            player.prepare();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Only the ready state is handled; buffering and ended states leave the views as they
            // are.
            if (state == Player.STATE_READY) {
                // Cancel any pending tasks that may have received a call to start
                delayedTask.cancelTask();
                showProgress(false);
                previewView.setVisibility(View.VISIBLE);
                // Once playback is ready, a frame metadata listener is attached, built from the
                // player and a VideoFormatTask that is given this listener.
                player.setVideoFrameMetadataListener(new FrameRateListener(GridActivity.this, player, new VideoFormatTask(this)));
            }
        }
    }
    /*** END: PREVIEW WINDOW METHODS AND LISTENERS ***/

    /***** BEGIN: ADAPTERS AND LISTENERS FOR UI STUFF *****/
    public final class MovieGridAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Returns null when no list is set; getCount reports zero in that case, so the grid
            // normally asks for no views.
            if (displayedMovies != null) {
                // Recycled rows are reused; only new rows are inflated.
                if (view == null)
                    view = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_layout, parent, false);

                ImageView cover = (ImageView) view.findViewById(R.id.imageview_cover_art);
                ImageView star = (ImageView) view.findViewById(R.id.imageview_favorite);
                TextView title = (TextView) view.findViewById(R.id.textview_channel_name);

                star.setImageDrawable(AppState.favoriteKeys.contains(displayedMovies.get(position).favTag)
                        ? starOnIcon : starOffIcon);
                title.setText(displayedMovies.get(position).name);
                // The cover bitmap is created again every time a row is bound.
                cover.setImageBitmap(displayedMovies.get(position).createPlaceholderBitmap());

                return view;
            } else return null;
        }

        @Override
        public int getCount() {
            return (displayedMovies != null) ? displayedMovies.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (displayedMovies != null) ? displayedMovies.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the channel id, or -1 when no list is set.
            return (displayedMovies != null) ? displayedMovies.get(position).id : -1L;
        }
    }

    public final class CategoryAdapter extends BaseAdapter {

        public final List<String> categoryNames = new ArrayList<>();

        public CategoryAdapter() {
            try {
                // Category names are the playlist's keys, sorted by EpgLoader.
                JSONArray sortedCategories = EpgLoader.sortNames(AppState.playlist.names());
                // Keep every category except the results header; with a query, only the categories that have matches
                for (int i = 0; i < sortedCategories.length(); i++) {
                    String catName = sortedCategories.getString(i);
                    if (catName.equals(getString(R.string.bf_header_ace_results))) continue;
                    if (searchQuery.isEmpty() || matchingCategories.contains(catName))
                        categoryNames.add(catName);
                }
            } catch (Exception e) {
                ErrorLogger.reportError(e, ErrorLogger.newMessage("Category list preparation error: "), true);
            }
        }

        @Override
        public int getCount() {
            return categoryNames.size();
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public Object getItem(int pos) {
            return categoryNames.get(pos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (convertView == null)
                convertView = inflater.inflate(R.layout.playlist_row, parent, false);

            try {
                ((TextView) convertView.findViewById(R.id.playlistName)).setText(categoryNames.get(position));
            } catch (Exception e) {
                ErrorLogger.reportError(e, ErrorLogger.newMessage("Error getting CatList item: "), true);
            }

            // The selected category gets the detail colour first; otherwise a focused row gets the
            // focus colour and the other rows the soft background.
            convertView.setBackgroundColor(position == selectedCategoryIndex
                    ? getColor(R.color.detail_background)
                    : convertView.hasFocus()
                    ? getColor(R.color.selected_background)
                    : getColor(R.color.soft_opaque));
            return convertView;
        }
    }
    /***** END: ADAPTERS AND LISTENERS FOR UI STUFF *****/
}

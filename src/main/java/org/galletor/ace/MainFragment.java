/*
 * Builds and runs the TV app's leanback browse screen. buildRows turns the shared AppState data
 * (playlist groups, found streams, extracted links, web pages and radios) into card rows, appends
 * service rows of buttons or bare headers, and posts RefreshRowsTask to show them. Each Channel
 * created along the way is also collected in the static ChannelList lists, and the click listener
 * uses those list indexes to start playback. Button clicks go through isMenuItem and
 * handleMenuItem, gated by the unlock password while hasLockedItems is set and AppState.unlocked
 * is not, and the nested presenters style headers, buttons and the row dimmer.
 */
package org.galletor.ace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.graphics.ColorOverlayDimmer;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchOrbView;

import app.core.AppState;
import app.core.AppUtils;
import app.core.BackupListLoader;
import app.core.Channel;
import app.core.ChannelCardPresenter;
import app.core.ChannelList;
import app.core.CategoryLongClickListener;
import app.core.ChannelPlayRunnable;
import app.core.DismissListener;
import app.core.PasswordChangeTask;
import app.core.EpgSaveClickListener;
import app.core.FragmentJumpTask;
import app.core.FragmentCancelListener;
import app.core.FragmentPositionRunnable;
import app.core.DelayedTaskScheduler;
import app.core.HeaderActionListener;
import app.core.MainFragmentBackHandler;
import app.core.MainFragmentRowFactory;
import app.core.ParentResetTask;
import app.core.RefreshRowsTask;
import app.core.RowItemRefreshTask;
import app.core.SearchClickListener;
import app.core.SubscriptionLauncher;

import app.core.EpgLoader;
import app.util.ErrorLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragment extends BrowseSupportFragment {

    /**
     * Static, so its value carries across fragment instances for the life of the process.
     */
    public static boolean sFirstRun = true;
    /**
     * Static, so one scheduler is shared by every MainFragment instance; scheduleRefresh queues
     * its ChannelPlayRunnable work here.
     */
    public static final DelayedTaskScheduler backgroundExecutor = new DelayedTaskScheduler();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getContext();
        if (context!=null) {
            // When a context exists the banner image replaces the text title, so the fixed title
            // is only a fallback for a missing context.
            Drawable img = context.getResources().getDrawable(R.drawable.banner_transparent, context.getTheme());
            setBadgeDrawable(img);
        } else {
            setTitle("ASTV   ");
        }
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        // The factory receives this fragment and becomes the header presenter selector, so it
        // chooses the header views instead of the default presenter.
        MainFragmentRowFactory rowFactory = new MainFragmentRowFactory(this);
        setHeaderPresenterSelector(rowFactory);

        if (context!=null) {
            // The color is pushed into the headers fragment right away.
            setBrandColor(context.getColor(R.color.fastlane_background));
            // The same opaque color is used for both orb states, and the icon color argument is 0.
            int bcolor=context.getColor(R.color.search_opaque);
            setSearchAffordanceColors(new SearchOrbView.Colors(bcolor,bcolor, 0));
        }
        setOnSearchClickedListener(new SearchClickListener(this));

        // Clicks on entries in the side header list go to HeaderActionListener, separately from
        // the item click listener set below.
        getHeadersSupportFragment().setOnHeaderClickedListener(new HeaderActionListener(this));
        // The listener is rejected with an exception if the rows' views already exist, so this
        // setup has to run before those views are created.
        setOnItemViewClickedListener(new ItemClickedListener());
        setOnItemViewSelectedListener(new ItemSelectedListener());
        // The back handler is both registered and stored in the public transitionListener field.
        setBrowseTransitionListener(transitionListener = new MainFragmentBackHandler(this));
    }

    /**
     * Null until onActivityCreated has run.
     */
    public BrowseSupportFragment.BrowseTransitionListener transitionListener;
    /**
     * True when the last buildRows created at least one locked channel; the click listener and
     * ButtonPresenter read it to gate menu buttons.
     */
    public boolean hasLockedItems = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reacts to focus moving onto a non-channel item while the headers are hidden.
     */
    public final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Channel cards are ignored here; any other item, including a null one, goes on to the
            // header check.
            if (!(item instanceof Channel)) {
                if (!isShowingHeaders()) {
                    // The match uses the row's header text, compared case-insensitively with the
                    // localized exit, help, go-mobile and EPG header names and the webstream
                    // button text.
                    String itemName=row.getHeaderItem().getName();
                    // Service headers pop the back stack when clicked
                    if (itemName.equalsIgnoreCase(getString(R.string.bf_header_exit)) ||
                            itemName.equalsIgnoreCase(getString(R.string.bf_header_help)) ||
                            itemName.equalsIgnoreCase(getString(R.string.bf_header_go_mobile)) ||
                            itemName.equalsIgnoreCase(getString(R.string.btn_header_epg_open)) ||
                            itemName.equalsIgnoreCase(getString(R.string.bf_item_open_webstream)))
                    {
                        // requireFragmentManager throws when the fragment is not attached; that
                        // and any pop failure are printed and the selection is otherwise ignored.
                        try {
                            FragmentManager fragmentManager = MainFragment.this.requireFragmentManager();
                            fragmentManager.popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    /**
     * Posts one FragmentPositionRunnable per non-empty row to the UI thread, passing the row and
     * its item count. Does nothing before buildRows has set rowsAdapter, and posts nothing when
     * the fragment has no activity. Example: three rows holding 4, 0 and 2 items post two
     * runnables, with sizes 4 and 2.
     */
    public void notifyRowItems() {
        if (rowsAdapter != null) {
            final Activity activity=getActivity();
            int n = rowsAdapter.size();
            for (int i = 0; i < n; i++) {
                // Every row buildRows adds is a ListRow, so the cast holds for rows built here.
                ListRow listRow = (ListRow) rowsAdapter.get(i);
                if (listRow!=null) {
                    final ObjectAdapter adapter = listRow.getAdapter();
                    int size = adapter.size();
                    if (size > 0) {
                        if (activity != null) activity.runOnUiThread(new FragmentPositionRunnable(listRow, size));
                    }
                }
            }
        }
    }

    /**
     * rowId is a position in rowsAdapter. For rows from buildRows it equals the HeaderItem id,
     * because ids count up from zero in the order rows are added. The activity must be non-null.
     * Example: with five rows, a rowId of 5, or a position equal to that row's size, returns
     * without posting anything.
     */
    public void notifyItemChanged(Activity activity, int rowId, int position) {
        // Silently return if rowId is out of range
        if (rowsAdapter == null || rowId >= rowsAdapter.size())
            return;

        final ListRow row = (ListRow) rowsAdapter.get(rowId);

        // Silently return if item position was not found (nothing to scroll)
        if (row == null || position >= row.getAdapter().size())
            return;

        // runOnUiThread lets background threads call this method; on the UI thread the task runs
        // at once.
        activity.runOnUiThread(new RowItemRefreshTask(row, position));

    }

    /**
     * Clears AppState.menuEnabled before checking for an activity, so the flag is cleared even
     * when the search cannot start. It then hides the browsing layout and starts AceSearchActivity
     * for a result with request code 10007, with the query in the "search_query" extra. The result
     * arrives in the activity's onActivityResult.
     */
    public void openAceSearch(String text) {

        AppState.menuEnabled = false;

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        mainActivity.showBrowsingLayout(false, null);
        Intent intent = new Intent(mainActivity, AceSearchActivity.class);
        intent.putExtra("search_query", text);
        mainActivity.startActivityForResult(intent, 10007);
    }

    /**
     * Enlarges the title area that holds the search orb: the view two levels above the orb gets a
     * minimum height of 90dp and 20dp of left and top padding. This relies on the leanback title
     * layout placing the orb view with id search_orb two parents below that container. It runs
     * only when the fragment has a view.
     */
    @SuppressWarnings("RestrictTo")
    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null) {
            View textLayout = getView().findViewById(R.id.search_orb);
            View searchLayout = (View) textLayout.getParent().getParent();
            searchLayout.setMinimumHeight(dpToPx(90));
            searchLayout.setPadding(dpToPx(20), dpToPx(20), 0, 0);
        }
    }

    /**
     * Rounds dp times the display density. With density 1.5, 90dp gives 135 pixels and 15dp gives
     * 22.5, rounded to 23. Returns 0 when the fragment has no activity, so paddings and heights
     * computed with it become zero.
     */
    public final int dpToPx(int dp){
        final Context ctx = getActivity();
        if (ctx != null) {
            return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
        }
        return 0;
    }

    /**
     * Each buildRows call assigns a fresh adapter. It is null before the first build, which
     * notifyRowItems and notifyItemChanged check for.
     */
    public ArrayObjectAdapter rowsAdapter = null;

    /**
     * Does nothing without an activity. Rows are added in a fixed order: one per playlist group
     * that has favorites; then, when authorized, found streams, extracted links, web pages and
     * radios; then the service rows, with exit last. Any exception stops the build where it
     * happened and is logged, but RefreshRowsTask is still posted. Across all sections, i is the
     * channel index handed to each Channel and j is the next header id.
     */
    public void buildRows() {
        final Activity activity=getActivity();
        if (activity != null) {
            // Both channel lists and the rows adapter are replaced and the flag cleared at the
            // start, so a rebuild drops everything from the previous build.
            ChannelList.channels = new ArrayList<>();
            ChannelList.recentChannels = new ArrayList<>();
            // Every row shares CustomRowPresenter, so each row gets its darker dimmer.
            rowsAdapter=new ArrayObjectAdapter(new CustomRowPresenter());
            hasLockedItems = false;

            ChannelCardPresenter cardPresenter = new ChannelCardPresenter();

            // i counts channels, j counts rows
            int i=0, j=0;

            try {
                // A null or empty playlist skips only the group section; the sections after it
                // still run.
                if (AppState.playlist != null && AppState.playlist.length() > 0) {
                    JSONArray names;

                    // names holds the group keys, sorted either plainly or with the category
                    // renames taken into account, depending on sortBeforeRename.
                    if (AppState.sortBeforeRename) {
                        names = EpgLoader.sortNames(AppState.playlist.names());
                    } else {
                        names = EpgLoader.sortNamesWithOptions(AppState.playlist.names(), AppState.categoryRenames);
                    }

                    ArrayObjectAdapter listRowAdapter = null;
                    // Each loop index is turned into a group key through names, so groups follow
                    // the sorted order rather than the playlist's own key order.
                    int groupCount = AppState.playlist.length();

                    // Categories
                    for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                        String groupName = names.getString(groupIndex);
                        JSONArray channels = AppState.playlist.getJSONArray(groupName);
                        // favIndex is a channel's position within its group's favorites row; it
                        // restarts at zero for each group.
                        int favIndex = 0;
                        int groupChannelsCount = channels.length();
                        for (int itemIndex = 0; itemIndex < groupChannelsCount; itemIndex++) {
                            JSONObject c = channels.getJSONObject(itemIndex);
                            // getString throws when a channel lacks any of these keys, which
                            // aborts the whole build through the outer catch instead of skipping
                            // the entry.
                            String fav_id = c.getString("fav_tag");
                            String id = c.getString("tvg_id");
                            String nameT = c.getString("name");
                            String orig = c.getString("url");
                            String logo = c.getString("badge");
                            // A per-channel override stored in AppState.prefs under the fav_tag
                            // key takes precedence; orig keeps the playlist's own url, and both go
                            // to createChannel.
                            String url;
                            // Use saved preference if exists
                            if (AppState.prefs != null && AppState.prefs.has(fav_id))
                                url = AppState.prefs.getString(fav_id);
                            else
                                url = orig;

                            // A group whose name equals the localized found, ace-links or
                            // web-pages header gets another cat and is skipped entirely here: its
                            // channels become neither favorites nor recents, and i does not
                            // advance.
                            String cat="playlist";
                            if (groupName.equals(getString(R.string.bf_header_ace_results))) cat="found";
                            if (groupName.equals(getString(R.string.bf_header_ace_links))) cat="acelink";
                            if (groupName.equals(getString(R.string.bf_header_webpages))) cat="webpage";
                            if (cat.equalsIgnoreCase("playlist")) {
                                // Favorites of the group get a row of their own
                                if (AppState.favoriteKeys.contains(fav_id)) {
                                    // The row adapter is created on the first favorite, so a group
                                    // without favorites leaves it null and gets no row.
                                    if (listRowAdapter == null) listRowAdapter = new ArrayObjectAdapter(cardPresenter);
                                    // The favorite is indexed by row j and favIndex, while the
                                    // recent copy below uses groupIndex and itemIndex. Example: in
                                    // a group of three channels where only the second is a
                                    // favorite, one Channel is added with i 1 and favIndex 0, and
                                    // three recent entries are added with i 0, 1 and 2.
                                    Channel channel = ChannelList.createChannel(activity, cat, groupName, groupName, i, nameT, nameT, fav_id, id, url, orig, logo, logo, j, favIndex);
                                    ChannelList.channels.add(channel);
                                    listRowAdapter.add(channel);
                                    // This flag is cleared at the start of each build and set
                                    // for a locked channel. ButtonPresenter reads it to decide
                                    // whether menu buttons get the lock overlay.
                                    if (channel.isLocked()) hasLockedItems = true;
                                    favIndex++;
                                }
                                ChannelList.recentChannels.add(ChannelList.createChannel(activity, cat, groupName, groupName, i, nameT, nameT, fav_id, id, url, orig, logo, logo, groupIndex, itemIndex));
                                // i counts every playlist channel, not only favorites, so the i
                                // values stored in ChannelList.channels can skip numbers.
                                i++;
                            }
                        }

                        if (listRowAdapter!=null) {
                            if (listRowAdapter.size() > 0) {
                                // Show actual group name from options, if present
                                if (AppState.categoryRenames != null && AppState.categoryRenames.has(groupName))
                                    groupName = AppState.categoryRenames.getString(groupName);
                                // The header shows the renamed title when categoryRenames has one,
                                // while the channels created above keep the original group key. j
                                // advances only when a row is actually added, which keeps header
                                // ids equal to row positions.
                                HeaderItem header = new HeaderItem(j++, groupName);
                                rowsAdapter.add(new ListRow(header, listRowAdapter));
                            }
                        }
                        listRowAdapter = null;
                    }
                }

                // ACE STREAM FOUND ITEMS
                if (AppState.authorized) {
                    // Unlike playlist groups, each of the four authorized sections adds its row as
                    // soon as its source array is non-empty, even if every entry proves malformed
                    // and the row ends up empty.
                    if (AppState.foundChannels.length() > 0) {
                        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
                        int groupCount = AppState.foundChannels.length();
                        String groupName = getString(R.string.bf_header_ace_results);

                        for (int itemIndex = 0; itemIndex < groupCount; itemIndex++) {
                            String itemName;
                            // A malformed entry is logged and skipped without advancing i. Its itemIndex
                            // slot is not reused, so item indexes in the row can have gaps.
                            try {
                                // Found entries must carry fav_tag, tvg_id, name, url and badge.
                                // The url serves as both the stored and the original address,
                                // because there is no prefs override here.
                                JSONObject c = AppState.foundChannels.getJSONObject(itemIndex);
                                String fav_id = c.getString("fav_tag");
                                String id = c.getString("tvg_id");
                                itemName = c.getString("name");
                                String url = c.getString("url");
                                String logo = c.getString("badge");
                                Channel channel = ChannelList.createChannel(activity, "found", groupName,
                                        groupName, i, itemName, itemName, fav_id, id, url, url, logo,
                                        logo, j, itemIndex);
                                ChannelList.channels.add(channel);
                                listRowAdapter.add(channel);
                                if (channel.isLocked()) hasLockedItems = true;
                                i++;
                            } catch (Exception e) {
                                AppUtils.logMessage(true, "Invalid entry: " + AppState.foundChannels.get(itemIndex).toString());
                            }
                        }

                        HeaderItem header = new HeaderItem(j++, groupName);
                        rowsAdapter.add(new ListRow(header, listRowAdapter));
                    }

                    // Extracted ace links
                    if (AppState.favorites.length() > 0) {
                        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
                        int groupCount = AppState.favorites.length();
                        String groupName = getString(R.string.bf_header_ace_links);

                        for (int itemIndex = 0; itemIndex < groupCount; itemIndex++) {
                            JSONObject p;
                            String name;
                            String url;
                            String safeName;
                            try {
                                p = AppState.favorites.getJSONObject(itemIndex);
                                name = p.getString("name");
                                url ="";
                                if (p.has("url")) {
                                    url = p.getString("url");
                                } else {
                                    if (p.has("id")) {
                                        url = "acestream://" + p.getString("id");
                                    }
                                }
                                // Trims the name, turns spaces into underscores and drops double
                                // quotes, so ' My "Live" Link ' becomes My_Live_Link. The result
                                // goes in the argument slot where playlist channels pass their
                                // fav_tag.
                                safeName=name.trim().replaceAll(" ", "_").replaceAll("\"", "");
                                String epgName=p.getString("name");
                                Channel channel = ChannelList.createChannel(activity, "acelink", groupName, groupName, i, epgName, epgName, safeName, "", url, url, "", "", j, itemIndex);
                                ChannelList.channels.add(channel);
                                listRowAdapter.add(channel);
                                if (channel.isLocked()) hasLockedItems = true;
                                i++;
                            } catch (Exception e) {
                                AppUtils.logMessage(true, "Invalid entry: " + AppState.favorites.get(itemIndex).toString());
                            }
                        }

                        HeaderItem header = new HeaderItem(j++, groupName);
                        rowsAdapter.add(new ListRow(header, listRowAdapter));
                    }

                    // Extracted ace webpages
                    if (AppState.webPages.length() > 0) {
                        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
                        int groupCount = AppState.webPages.length();
                        String groupName = getString(R.string.bf_header_webpages);

                        // Name - url pairs
                        for (int itemIndex = 0; itemIndex < groupCount; itemIndex++) {
                            try {
                                // Here the name field supplies the key, and the url field is held
                                // in the variable called name and passed as both addresses; the
                                // tvg id and logos are empty.
                                JSONObject p = AppState.webPages.getJSONObject(itemIndex);
                                String fav_id = p.getString("name");
                                String name = p.getString("url");
                                String safeName = fav_id.trim().replaceAll(" ", "_").replaceAll("\"", "");
                                String epgName = p.getString("name");
                                Channel channel = ChannelList.createChannel(activity, "webpage", groupName, groupName, i, epgName, epgName, safeName, "", name, name, "", "", j, itemIndex);
                                ChannelList.channels.add(channel);
                                listRowAdapter.add(channel);
                                if (channel.isLocked()) hasLockedItems = true;
                                i++;
                            } catch (Exception e) {
                                AppUtils.logMessage(true, "Invalid entry: " + AppState.webPages.get(itemIndex).toString());
                            }
                        }

                        HeaderItem header = new HeaderItem(j++, groupName);
                        rowsAdapter.add(new ListRow(header, listRowAdapter));
                    }

                    // Internet radios
                    if (AppState.backups.length() > 0) {
                        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
                        int groupCount = AppState.backups.length();
                        String groupName = getString(R.string.bf_header_radios);

                        // Name - url pairs
                        for (int itemIndex = 0; itemIndex < groupCount; itemIndex++) {
                            try {
                                // Radio entries share the web-page layout but are created with
                                // category radio; the click listener opens radio channels through
                                // loadSource rather than playChannel.
                                JSONObject p = AppState.backups.getJSONObject(itemIndex);
                                String fav_id = p.getString("name");
                                String name = p.getString("url");
                                String safeName = fav_id.trim().replaceAll(" ", "_").replaceAll("\"", "");
                                String epgName = p.getString("name");

                                Channel channel = ChannelList.createChannel(activity, "radio", groupName, groupName, i, epgName, epgName, safeName, "", name, name, "", "", j, itemIndex);
                                ChannelList.channels.add(channel);
                                listRowAdapter.add(channel);
                                if (channel.isLocked()) hasLockedItems = true;
                                i++;
                            } catch (Exception e) {
                                AppUtils.logMessage(true, "Invalid entry: " + AppState.backups.get(itemIndex).toString());
                            }
                        }

                        HeaderItem header = new HeaderItem(j++, groupName);
                        rowsAdapter.add(new ListRow(header, listRowAdapter));
                    }
                }

                // Service rows use the "service" text appearance
                if (AppState.authorized) {
                    // Header-only service rows have an empty adapter, so only their header shows
                    // and the HeaderPresenter given as item presenter has nothing to bind.
                    HeaderItem header = new HeaderItem(j, getString(R.string.btn_header_epg_open));
                    header.setDescription("service");
                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new HeaderPresenter());
                    rowsAdapter.add(new ListRow(header, listRowAdapter));
                    j++;
                }
                // aceStatus is compared case-insensitively with ok; the search and transport
                // buttons of this row also need authorization.
                if (AppState.aceStatus.equalsIgnoreCase ("ok")) {
                    HeaderItem header = new HeaderItem(j, getString(R.string.btn_ace_url));
                    header.setDescription("service");
                    ButtonPresenter btnPresenter = new ButtonPresenter();
                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(btnPresenter);
                    listRowAdapter.add(getString(R.string.bf_item_play_acestream_id));
                    if (AppState.authorized) {
                        listRowAdapter.add(getString(R.string.bf_item_acesearch));
                        listRowAdapter.add(getString(R.string.bf_item_open_transport));
                    }
                    rowsAdapter.add(new ListRow(header, listRowAdapter));
                    j++;
                }
                if (AppState.authorized) {
                    HeaderItem header = new HeaderItem(j, getString(R.string.bf_header_other_sources));
                    header.setDescription("service");
                    ButtonPresenter btnPresenter = new ButtonPresenter();
                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(btnPresenter);
                    listRowAdapter.add(getString(R.string.bf_item_open_webstream));
                    listRowAdapter.add(getString(R.string.bf_header_radios));
                    rowsAdapter.add(new ListRow(header, listRowAdapter));
                    j++;
                }
                // Settings
                {
                    // The settings row is added on every build, whatever the authorization state.
                    HeaderItem header = new HeaderItem(j, getString(R.string.bf_header_settings));
                    header.setDescription("service");

                    ButtonPresenter btnPresenter = new ButtonPresenter();
                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(btnPresenter);
                    // Example: when authorized with pendingCount 11 or more, no subscribe or login
                    // button appears. Otherwise subscribe appears when playlistName and
                    // channelName are both non-empty, and login when either is empty.
                    if (!AppState.authorized || AppState.pendingCount < 11 )
                        listRowAdapter.add((!AppState.playlistName.isEmpty() && !AppState.channelName.isEmpty()) ? getString(R.string.bf_item_subscribe) : getString(R.string.bf_item_login));
                    listRowAdapter.add(getString(R.string.bf_item_channels));
                    listRowAdapter.add(getString(R.string.bf_item_playlist));
                    // The EPG button has a fixed, untranslated title, and isMenuItem and
                    // handleMenuItem match that literal text.
                    listRowAdapter.add("EPG");
                    listRowAdapter.add(getString(R.string.bf_item_tweaks));
                    if (AppState.authorized) {
                        listRowAdapter.add(getString(R.string.bf_item_backup));
                    }
                    rowsAdapter.add(new ListRow(header, listRowAdapter));
                    j++;

                }

                if (AppState.authorized) {
                    HeaderItem header = new HeaderItem(j, getString(R.string.bf_header_go_mobile));
                    header.setDescription("service");
                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new HeaderPresenter());
                    rowsAdapter.add(new ListRow(header, listRowAdapter));
                    j++;
                }

                // Help
                {
                    HeaderItem header = new HeaderItem(j, getString(R.string.bf_header_help));
                    header.setDescription("service");
                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new HeaderPresenter());
                    rowsAdapter.add(new ListRow(header, listRowAdapter));
                    j++;
                }

                // Password
                if (!AppState.unlockPassword.isEmpty()) {
                    // Shown only while an unlock password is set; the reset button also needs a
                    // non-empty playlist name.
                    HeaderItem header = new HeaderItem(j, getString(R.string.bf_header_password));
                    header.setDescription("service");
                    ButtonPresenter btnPresenter = new ButtonPresenter();
                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(btnPresenter);
                    listRowAdapter.add(getString(R.string.bf_item_password));
                    if (!AppState.playlistName.isEmpty()) listRowAdapter.add(getString(R.string.bf_item_reset_password));
                    rowsAdapter.add(new ListRow(header, listRowAdapter));
                    j++;
                }
                // Exit is always the last row, and j is not advanced after it.
                HeaderItem header = new HeaderItem(j, getString(R.string.bf_header_exit));
                header.setDescription("service");
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new HeaderPresenter());
                rowsAdapter.add(new ListRow(header, listRowAdapter));
            } catch (Exception ex) {
                // Rows added before the failure stay in rowsAdapter and are shown by the refresh
                // below.
                ErrorLogger.logError(ex, ErrorLogger.newMessage("Error loading rows: "), true);
            }
            // Posted outside the try, so the refresh runs after both complete and failed builds.
            activity.runOnUiThread(new RefreshRowsTask(this));

        }

    }

    /**
     * Exact, case-sensitive match against the buttons the unlock password can gate: channels,
     * backup, playlist, tweaks, ace search and the literal EPG. Subscribe, login and the password
     * buttons are not listed, so they stay reachable while locked.
     */
    public static boolean isMenuItem(MainFragment frag, String title) {
        return title.equals(frag.getString(R.string.bf_item_channels))||
                title.equals(frag.getString(R.string.bf_item_backup))||
                title.equals(frag.getString(R.string.bf_item_playlist))||
                title.equals(frag.getString(R.string.bf_item_tweaks))||
                title.equals(frag.getString(R.string.bf_item_acesearch))||
                title.equals("EPG");
    }

    /**
     * Matches by prefix rather than by equality. The channels check is a separate if; after it the
     * chain checks backup, then playlist, then the remaining names, and a name matching none of
     * them does nothing. Channels opens GridActivity with request code 10002, tweaks opens
     * SettingsActivity with 10004, and ace search calls openAceSearch with an empty query.
     */
    public static void handleMenuItem(MainFragment frag, String name, MainActivity activity) {
        if (name.startsWith(frag.getString(R.string.bf_item_channels))) {
            // Switch to channel list
            activity.showBrowsingLayout(false, null);
            AppState.menuEnabled = false;
            activity.startActivityForResult(new Intent(activity, GridActivity.class), 10002);
        }
        if (name.startsWith(frag.getString(R.string.bf_item_backup))) {
            activity.splashView.setVisibility(View.GONE);
            activity.setBufferingVisible(true, activity.getString (R.string.message_pb_loading_backup_list));
            // The backup list loads on the activity's backgroundGate scheduler while the buffering
            // indicator shows the loading message.
            activity.backgroundGate.scheduleTask(new BackupListLoader(activity));
        } else if (name.startsWith(frag.getString(R.string.bf_item_playlist))) {
            activity.showPlaylistDialog("", true);
        } else {
            if (name.equals("EPG")) {
                // pos is the index of the current playlist url in AppState.channels. If reading
                // that entry throws, for example for an out-of-range index, the error is logged
                // and the dialog still opens with an empty field.
                int pos = activity.findPlaylistIndex(AppState.playlistUrl);
                String epg = "";
                try {
                    // Uses the playlist's own "epg" entry when it has one, and falls back to
                    // currentEpgUrl otherwise.
                    if (AppState.channels.getJSONObject(pos).has("epg")) {
                        epg = AppState.channels.getJSONObject(pos).getString("epg");
                    } else epg = AppState.currentEpgUrl;
                } catch (Exception ex) {
                    ErrorLogger.logError(ex, ErrorLogger.newMessage("EPG dialog preparation error: "), true);
                }
                // OK hands the field, pos and the activity to EpgSaveClickListener; Cancel uses
                // the shared DismissListener, and backing out goes to FragmentCancelListener.
                // menuEnabled is cleared just before the dialog shows.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(frag.getString(R.string.dialog_title_epg));
                Context context = frag.getContext();
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(epg);
                builder.setView(input);
                builder.setPositiveButton(frag.getString(R.string.btn_ok), new EpgSaveClickListener(input,pos,activity));
                builder.setNegativeButton(frag.getString(R.string.btn_cancel), DismissListener.INSTANCE);
                builder.setOnCancelListener(FragmentCancelListener.INSTANCE);
                AppState.menuEnabled = false;
                builder.show();
            }
            if (name.startsWith(frag.getString(R.string.bf_item_tweaks))) {
                activity.showBrowsingLayout(false, null);
                // Switch to settings activity
                Intent tweaksIntent = new Intent(activity, SettingsActivity.class);
                AppState.menuEnabled = false;
                activity.startActivityForResult(tweaksIntent, 10004);
            }
            if (name.startsWith(frag.getString(R.string.bf_item_acesearch))) {
                frag.openAceSearch("");
            }
        }
    }

    /**
     * Clicks on cards and buttons. A channel card plays its channel (a radio card opens its
     * station list). A settings button runs handleMenuItem, after the unlock password while its
     * lock shows (see ButtonPresenter). The other buttons open their menu, QR code or screen.
     */
    public final class ItemClickedListener implements OnItemViewClickedListener {
        /**
         * The enclosing fragment, passed to isMenuItem and handleMenuItem; FragmentJumpTask
         * receives the listener itself, which exposes the fragment through this field.
         */
        public final MainFragment fragment = MainFragment.this;

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // The activity is cast to MainActivity, whose methods do all the work below.
            MainActivity activity = (MainActivity) getActivity();
            if (item instanceof Channel) {
                Channel channel = (Channel) item;
                if (channel.type.equalsIgnoreCase("radio")) {
                    activity.loadSource(channel.name, channel.videoUrl);
                } else {
                    activity.showBrowsingLayout(false, null);
                    // Playback uses the channel's position in ChannelList.channels, the list
                    // buildRows fills, so the index holds for cards from the current build.
                    activity.playChannel(ChannelList.channels.indexOf(channel));
                }
                return;
            }
            // Every non-channel item that buildRows places in a row is a String button title, so
            // the cast holds for those rows.
            String name = (String) item;
            if (isMenuItem(fragment, name)) {
                // A gated button runs at once when the fragment is unlocked or the last build
                // found no locked channel. Otherwise a FragmentJumpTask holding the button name is
                // handed to the password dialog.
                if (AppState.unlocked || !hasLockedItems) {
                    handleMenuItem(fragment, name, activity);
                } else if (AppState.unlockAttempts < MainActivity.MAX_UNLOCK_ATTEMPTS) {
                    activity.showInputDialog(activity, getString(R.string.dialog_title_enter_unlock_password), "", new FragmentJumpTask(this, name, activity), null);
                } else {
                    // From five failed attempts on, only a reset unlocks.
                    activity.showToast(R.string.toast_reset_to_unlock, true, true);
                }
            } else if (name.equals(getString(R.string.bf_item_play_acestream_id))) {
                activity.showChannelMenu(itemViewHolder.view, R.menu.acelink_menu);
            } else if (name.equals(getString(R.string.bf_item_open_webstream))) {
                activity.showChannelMenu(itemViewHolder.view, R.menu.webvideo_menu);
            } else if (name.equals(getString(R.string.bf_header_radios))) {
                activity.showChannelMenu(itemViewHolder.view, R.menu.add_radio_playlist_menu);
            } else if (name.equals(getString(R.string.bf_item_open_transport))) {
                // Both the transport QR code and the subscription flow first fetch a Google token
                // and continue in the callback.
                activity.fetchGoogleToken(() -> activity.showQrCode("transport", R.string.label_transport_qrcode));
            } else if (name.equals(getString(R.string.bf_item_subscribe))) {
                activity.fetchGoogleToken(new SubscriptionLauncher(activity));
            } else if (name.equals(getString(R.string.bf_item_login))) {
                activity.startSignIn();
            } else if (name.equals(getString(R.string.bf_item_password))) {
                // The current password first; PasswordChangeTask then asks for the new one.
                activity.showInputDialog(activity, getString(R.string.dialog_title_enter_unlock_password), "", new PasswordChangeTask(activity), null);
            } else if (name.equals(getString(R.string.bf_item_reset_password))) {
                // The reset task runs directly on the click thread instead of being scheduled.
                new ParentResetTask(activity, false).run();
            }
        }
    }

    /**
     * Presents row headers: service headers get their own text style, category headers a
     * long-click action, and unselected headers are dimmed. Bound items are expected to be
     * ListRows.
     */
    public class HeaderPresenter  extends RowHeaderPresenter {

        // The context to inflate views
        public Context context;

        // Nominal unselected alpha for this object
        public float unselectedAlpha;

        @Override
        public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
            super.onBindViewHolder(holder, item);
            // The cast expects a ListRow, which every row from buildRows is.
            HeaderItem header = ((ListRow) item).getHeaderItem();
            final View rootView = holder.view;
            TextView tv = (TextView) rootView.findViewById(R.id.row_header);
            tv.setText(header.getName());
            boolean isService = false;
            final CharSequence description= header.getDescription();
            if (description!=null) isService = description.equals("service");
            // A header counts as service only when its description is exactly "service", which
            // buildRows sets on all of its service rows.
            tv.setTextAppearance(isService?R.style.ServiceShadowText:R.style.ShadowText);

            // Long clickable for category headers, except radios
            if (!isService&&!header.getName().equals(getString(R.string.bf_header_radios)))
                rootView.setOnLongClickListener(new CategoryLongClickListener(this));

        }

        @Override
        public Presenter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
            // The holder built by the base class is discarded, and a new view is inflated from
            // lb_row_header below. unselectedAlpha is read as a fraction with base 1, which yields
            // the resource value itself.
            super.onCreateViewHolder(parent);
            unselectedAlpha = parent.getResources().getFraction(R.fraction.lb_browse_header_unselect_alpha,1,1);
            // The context comes from the first parent and is reused for later inflations.
            if (context==null) context=parent.getContext();
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.lb_row_header, null);

            // 15dp of start padding and 40dp of end padding via dpToPx, which gives 0 without an
            // activity. The text size of 20 is in scaled pixels, and the view starts at the
            // unselected alpha until onSelectLevelChanged updates it.
            view.setPadding(dpToPx(15), 0, dpToPx(40), 0);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setAlpha(unselectedAlpha);

            final TextView tv = ((TextView) view.findViewById(R.id.row_header));
            tv.setTextSize(20);
            return new RowHeaderPresenter.ViewHolder(view);
        }

        @Override
        public void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder) {
            // The base implementation is not called, so this method alone decides the header's
            // alpha.
            float alpha;
            // A row with a positive select level is fully opaque. Otherwise the row is dimmed to 0.2
            // when the headers are hidden, or to the resource's unselected alpha when they show.
            if (holder.getSelectLevel() > 0.0f) {
                alpha = 1.0f;
            } else if (!isShowingHeaders()) {
                alpha = 0.2f;
            } else {
                alpha = unselectedAlpha;
            }
            holder.view.setAlpha(alpha);
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder holder) {
            super.onUnbindViewHolder(holder);
        }

    }

    /**
     * Renders button titles as fixed-size centered text views. Subscribe and login get the
     * important background, and gated menu buttons get a lock overlay while locked.
     */
    public class ButtonPresenter extends Presenter {
        public Drawable lockDrawable;
        public Drawable lockRedDrawable;

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public Presenter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {

            // Both lock icons are reloaded for each new view holder and kept in fields shared by
            // all holders of this presenter; without a context they keep their earlier values or
            // stay null.
            Context context = getContext();
            if (context!=null) {
                lockDrawable = context.getResources().getDrawable(R.drawable.parent_lock, getContext().getTheme());
                lockRedDrawable = context.getResources().getDrawable(R.drawable.parent_lock_red, getContext().getTheme());
            }

            final TextView textView = new TextView(parent.getContext());
            // The size is in raw pixels, 260 by 160, not converted through dpToPx.
            textView.setLayoutParams(new ViewGroup.LayoutParams(260, 160));
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.setBackgroundColor(
                    getResources().getColor(R.color.service_button_background, null));
            textView.setTextColor(Color.WHITE);
            textView.setTextAppearance(R.style.ShadowText);
            textView.setTextSize(20);
            textView.setGravity(Gravity.CENTER);
            return new Presenter.ViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            String title = (String) item;
            TextView textView = (TextView) viewHolder.view;
            textView.setText(title);
            // Subscribe and login are matched by exact title; their branch sets only the highlight
            // background and leaves the foreground as it is.
            if (title.equals(getString(R.string.bf_item_subscribe))||
                    title.equals(getString(R.string.bf_item_login)))
                textView.setBackgroundColor(
                        getResources().getColor(R.color.important_button_background, null));
            else {
                textView.setBackgroundColor(
                        getResources().getColor(R.color.service_button_background, null));
                // Decoration of locked menu items
                if (!AppState.unlocked&&hasLockedItems&&isMenuItem(MainFragment.this, title)) {
                    // The overlay shows only while the fragment is locked, the last build found
                    // locked channels, and the title is a gated menu item. The plain lock shows
                    // while attempts stay below MAX_UNLOCK_ATTEMPTS and the red one after that;
                    // alpha 128 of 255 draws it at about half opacity. Other buttons have their
                    // foreground cleared, so a recycled view does not keep an old lock.
                    viewHolder.view.setForeground((AppState.unlockAttempts < MainActivity.MAX_UNLOCK_ATTEMPTS)?lockDrawable:lockRedDrawable);
                    viewHolder.view.getForeground().setAlpha(128);
                } else viewHolder.view.setForeground(null);
            }
        }

        /**
         * Nothing to release; the view holds only text, colors and a foreground.
         */
        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
            // no op
        }
    }

    /**
     * Queues a ChannelPlayRunnable on the static backgroundExecutor with the position and both
     * flags. Nothing is queued when AppUtils.isActivityAlive rejects the activity, when
     * ChannelList.channels is empty, or when position is negative, so -1 is dropped. The context
     * is cast to MainActivity, so the fragment must be attached to one.
     */
    public void scheduleRefresh(final int position, final boolean isPlaylistLoaded, final boolean loadEpg) {
        final MainActivity mainActivity=(MainActivity) getContext();
        if (AppUtils.isActivityAlive(mainActivity) && !ChannelList.channels.isEmpty()) {
            if (position >= 0) {
                backgroundExecutor.scheduleTask( new ChannelPlayRunnable(this, position, loadEpg, mainActivity, isPlaylistLoaded));
            }
        }
    }

    @SuppressWarnings("RestrictTo")
    public static class CustomRowPresenter extends ListRowPresenter {
        /**
         * Black at alpha 208 of 255, about 82 percent opaque.
         */
        public final int dimmerColor = Color.argb(208,0,0,0);

        @Override
        public RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
            // The list row presenter builds the row view, its grid and the fading edge read from
            // the theme's LeanbackTheme_browseRowsFadingEdgeLength.
            RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
            {
                // Replace the row dimmer with a custom color overlay through reflection
                ColorOverlayDimmer dimmerData = ColorOverlayDimmer.createColorOverlayDimmer(dimmerColor, 0.0f, .83f);

                // Active rows get level 0, so no overlay, and dimmed rows get level 0.83 of
                // dimmerColor. If the field is missing or cannot be set, the error is logged and
                // the holder keeps the dimmer the base presenter gave it.
                try {
                    Field field = RowPresenter.ViewHolder.class.getDeclaredField("mColorDimmer");
                    field.setAccessible(true);
                    field.set(vh, dimmerData);
                } catch (Exception ex) {
                    ErrorLogger.logError(ex, ErrorLogger.newMessage("Error setting custom dimmer: "), true);
                }
            }

            // Returned whether or not the dimmer swap succeeded.
            return vh;

        }

    }

}

package org.galletor.ace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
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
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleView$a;

import b.l.b.c0;
import b.n.c.f_2;
import b.n.h.e0;
import b.n.h.f0;
import b.n.h.g0;
import b.n.h.m0;
import b.n.h.n0;
import b.n.h.o1;
import b.n.h.r0;
import b.n.h.v0;
import b.n.h.x0;
import b.n.h.y0;

import app.core.AppState;
import app.core.AppUtils;
import app.core.BackupListLoader;
import app.core.Channel;
import app.core.ChannelCardPresenter;
import app.core.ChannelList;
import app.core.CategoryLongClickListener;
import app.core.ChannelPlayRunnable;
import app.core.DismissListener;
import app.core.EpgSaveClickListener;
import app.core.FragmentCancelListener;
import app.core.FragmentPositionRunnable;
import app.core.FragmentState;
import app.core.HeaderActionListener;
import app.core.MainFragmentBackHandler;
import app.core.MainFragmentRowFactory;
import app.core.RefreshRowsTask;
import app.core.ScrollTask;
import app.core.SearchClickListener;

import common.epg.EpgLoader;
import common.logging.ErrorLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragment extends f_2 {

    public static boolean sFirstRun = true;
    /**
     * Static, so every instance of this fragment shares it. Channel playback work is queued
     * through it.
     */
    public static final FragmentState backgroundExecutor = new FragmentState();

    @Override
    public void U(@Nullable Bundle savedInstanceState) {
        F = true;

        Context context = y();
        if (context!=null) {
            Drawable img = context.getResources().getDrawable(R.drawable.banner_transparent, context.getTheme());
            // The badge is replaced only when it differs from the current one. Without a context,
            // a text title is set instead.
            if (X != img) {
                X = img;
                o1 view = Z;
                if (view != null) ((TitleView$a) view).this$0.setBadgeDrawable(img);
            }
        } else {
            W = "ASTV   ";
            o1 view = Z;
            if (view != null) ((TitleView$a) view).this$0.setTitle("ASTV   ");
        }
        Y0(1);
        N0 = true;
        MainFragmentRowFactory rowFactory = new MainFragmentRowFactory(this);
        a1 = rowFactory;

        b.n.c.a_2 frag = D0;
        if (frag != null) frag.S0(rowFactory);
        if (context!=null) {
            J0 = context.getColor(R.color.fastlane_background);
            K0 = true;
            // The color is pushed into D0 right away, and its view is repainted if it already
            // exists.
            if (D0 != null) {
                D0.j0 = J0;
                D0.k0 = true;
                if (D0.W != null) {
                    D0.W.setBackgroundColor(J0);
                    D0.W0(D0.j0);
                }
            }
            int bcolor=context.getColor(R.color.search_opaque);
            // The same color is passed for both of the orb's first two colors.
            a0 = new SearchOrbView.c_2(bcolor,bcolor, 0);
            b0 = true;
            o1 view = Z;
            if (view != null) ((TitleView$a) view).this$0.setSearchAffordanceColors(a0);
        }
        c0 = new SearchClickListener(this);
        o1 view = Z;
        if (view != null) ((TitleView$a) view).this$0.setOnSearchClickedListener(c0);

        D0.g0 = new HeaderActionListener(this);
        V0 = new RowSelectionListener();
        // The listener is assigned before the check and rejected with an exception if the grid's
        // views already exist, so this setup has to run before those views are created.
        f_2.u vh= E0;
        if (vh!=null) {
            b.n.c.n grid = ((b.n.c.n.d_2) vh).a;
            grid.n0 = V0;
            if (grid.i0) {
                throw new IllegalStateException("Item clicked listener must be set before views are created");
            }
        }
        U0 = new ItemClickListener();
        h1 = rowSelectionCallback = new MainFragmentBackHandler(this);
    }

    public f_2.l rowSelectionCallback;
    public boolean hasFoundItems = false;

    @Override
    public void e0() {
        if (g1!=null) {
            ArrayList<c0.m> al = u.l;
            if (al!=null) al.remove(g1);
        }
        F = true;
    }

    public final class ItemClickListener implements n0 {
        @Override
        public void a(r0.a_2 itemViewHolder, Object item, y0.b_2 rowViewHolder, Object row) {
            v0 rowItem = (v0) row;
            if (!(item instanceof Channel)) {
                if (!P0) {
                    String itemName=rowItem.a.b;
                    // Service headers pop the back stack when clicked
                    if (itemName.equalsIgnoreCase(Q(R.string.bf_header_exit)) ||
                            itemName.equalsIgnoreCase(Q(R.string.bf_header_help)) ||
                            itemName.equalsIgnoreCase(Q(R.string.bf_header_go_mobile)) ||
                            itemName.equalsIgnoreCase(Q(R.string.btn_header_epg_open)) ||
                            itemName.equalsIgnoreCase(Q(R.string.bf_item_open_webstream)))
                    {
                        try {
                            c0 fragmentManager = MainFragment.this.H();
                            fragmentManager.A(fragmentManager.new o(null, -1, 0), false);
                        } catch (Exception e) {
                            // A failure here is printed and otherwise ignored, so the click has no
                            // further effect.
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    public void notifyRowItems() {
        if (rowsAdapter != null) {
            final Activity activity=v();
            // A position update is posted only for non-empty rows, and only when an activity is
            // attached.
            int n = rowsAdapter.d();
            for (int i = 0; i < n; i++) {
                e0 obj = (e0) rowsAdapter.a(i);
                if (obj!=null) {
                    final b.n.h.a_2 a = obj.b;
                    int size = a.d();
                    if (size > 0) {
                        if (activity != null) activity.runOnUiThread(new FragmentPositionRunnable(obj, size));
                    }
                }
            }
        }
    }

    public void notifyItemChanged(Activity activity, int rowId, int position) {
        // Silently return if rowId is out of range
        if (rowsAdapter == null || rowId >= rowsAdapter.d())
            return;

        final e0 row = (e0) rowsAdapter.c.get(rowId);

        // Silently return if item position was not found (nothing to scroll)
        if (row == null || position >= row.b.d())
            return;

        activity.runOnUiThread(new ScrollTask(row, position));

    }

    public void openAceSearch(String text) {

        // The menu is disabled before the activity check, so it stays disabled even when no
        // activity is attached.
        AppState.menuEnabled = false;

        MainActivity mainActivity = (MainActivity) v();
        if (mainActivity == null) return;
        mainActivity.showPlayer(false, null);
        Intent intent = new Intent(mainActivity, AceSearchActivity.class);
        intent.putExtra("search_query", text);
        // The result comes back under request code 10007, and the query travels in the
        // "search_query" extra.
        mainActivity.startActivityForResult(intent, 10007);
    }

    @SuppressWarnings("RestrictTo")
    @Override
    public void s0() {
        super.s0();
        if (H != null) {
            v();
            View textLayout = H.findViewById(R.id.search_orb);
            View searchLayout = (View) textLayout.getParent().getParent();
            // At density 2.0 this gives a 180px minimum height and 40px of left and top padding.
            searchLayout.setMinimumHeight(dpToPx(90));
            searchLayout.setPadding(dpToPx(20), dpToPx(20), 0, 0);
        }
    }

    public final int dpToPx(int dp){
        final Context ctx = v();
        if (ctx != null) {
            // Example: 20dp at density 1.5 gives 30px and 90dp at density 2.0 gives 180px. Without
            // a context the result is 0, so the padding collapses.
            return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
        }
        return 0;
    }

    public b.n.h.a_2 rowsAdapter = null;

    public void buildRows() {
        final Activity activity=v();
        if (activity != null) {
            // Both channel lists and the rows adapter are replaced at the start, so a rebuild
            // drops everything from the previous build.
            ChannelList.channels = new ArrayList<>();
            ChannelList.recentChannels = new ArrayList<>();
            rowsAdapter=new b.n.h.a_2(new CustomRowPresenter());

            ChannelCardPresenter cardPresenter = new ChannelCardPresenter();

            // i counts channels, j counts rows
            int i=0, j=0;

            try {
                if (AppState.playlist != null && AppState.playlist.length() > 0) {
                    JSONArray names;

                    if (AppState.simpleSort) {
                        names = EpgLoader.sortNames(AppState.playlist.names());
                    } else {
                        names = EpgLoader.sortNamesWithOptions(AppState.playlist.names(), AppState.options);
                    }

                    b.n.h.a_2 listRowAdapter = null;
                    // The sorted names array is indexed up to the playlist's own length, so it
                    // must hold one name per playlist key.
                    int groupCount = AppState.playlist.length();

                    // Categories
                    for (int i1 = 0; i1 < groupCount; i1++) {
                        String groupName = names.getString(i1);
                        JSONArray channels = AppState.playlist.getJSONArray(groupName);
                        // Restarts for each group and counts only the favorites, so it is the
                        // card's position inside that group's row.
                        int favIndex = 0;
                        int groupChannelsCount = channels.length();
                        for (int j1 = 0; j1 < groupChannelsCount; j1++) {
                            JSONObject c = channels.getJSONObject(j1);
                            String fav_id = c.getString("fav_tag");
                            String id = c.getString("tvg_id");
                            String nameT = c.getString("name");
                            String orig = c.getString("url");
                            String logo = c.getString("badge");
                            String url;
                            // Use saved preference if exists
                            if (AppState.prefs != null && AppState.prefs.has(fav_id))
                                url = AppState.prefs.getString(fav_id);
                            else
                                url = orig;

                            String cat="playlist";
                            if (groupName.equals(Q(R.string.bf_header_ace_results))) cat="found";
                            if (groupName.equals(Q(R.string.bf_header_ace_links))) cat="acelink";
                            if (groupName.equals(Q(R.string.bf_header_webpages))) cat="webpage";
                            // Only groups classified as "playlist" add channels here. Groups whose
                            // name matches the results, links or webpages headers add nothing in
                            // this loop and do not advance i.
                            if (cat.equalsIgnoreCase("playlist")) {
                                // Favorites of the group get a row of their own
                                if (AppState.favorites.contains(fav_id)) {
                                    if (listRowAdapter == null) listRowAdapter = new b.n.h.a_2(cardPresenter);
                                    Channel channel = ChannelList.createChannel(activity, cat, groupName, groupName, i, nameT, nameT, fav_id, id, url, orig, logo, logo, j, favIndex);
                                    ChannelList.channels.add(channel);
                                    listRowAdapter.e(channel);
                                    // This flag is only ever set to true in this class.
                                    // ButtonPresenter reads it to decide whether menu buttons get
                                    // the lock overlay.
                                    if (channel.isFavorite()) hasFoundItems = true;
                                    favIndex++;
                                }
                                // Every playlist channel goes into recentChannels with its sorted
                                // group index and item index. Favorites are also added to channels
                                // with row id j and their index among the group's favorites.
                                ChannelList.recentChannels.add(ChannelList.createChannel(activity, cat, groupName, groupName, i, nameT, nameT, fav_id, id, url, orig, logo, logo, i1, j1));
                                // i advances for every playlist channel, not just favorites, so
                                // the value passed to later rows counts skipped non-favorites too.
                                i++;
                            }
                        }

                        // A group gets a row only if at least one favorite was found. Resetting
                        // the adapter to null afterwards keeps favorites from one group out of the
                        // next group's row.
                        if (listRowAdapter!=null) {
                            if (listRowAdapter.d() > 0) {
                                // Show actual group name from options, if present
                                if (AppState.options != null && AppState.options.has(groupName))
                                    groupName = AppState.options.getString(groupName);
                                b.n.h.u header = new b.n.h.u(j++, groupName);
                                rowsAdapter.e(new e0(header, listRowAdapter));
                            }
                        }
                        listRowAdapter = null;
                    }
                }

                // ACE STREAM FOUND ITEMS
                if (AppState.extendedMode) {
                    if (AppState.categories.length() > 0) {
                        b.n.h.a_2 listRowAdapter = new b.n.h.a_2(cardPresenter);
                        int groupCount = AppState.categories.length();
                        String groupName = Q(R.string.bf_header_ace_results);

                        for (int i1 = 0; i1 < groupCount; i1++) {
                            String itemName;
                            // A malformed entry is logged and skipped without advancing i. Its i1
                            // slot is not reused, so item indexes in the row can have gaps.
                            try {
                                JSONObject c = AppState.categories.getJSONObject(i1);
                                String fav_id = c.getString("fav_tag");
                                String id = c.getString("tvg_id");
                                itemName = c.getString("name");
                                String url = c.getString("url");
                                String logo = c.getString("badge");
                                Channel channel = ChannelList.createChannel(activity, "found", groupName,
                                        groupName, i, itemName, itemName, fav_id, id, url, url, logo,
                                        logo, j, i1);
                                ChannelList.channels.add(channel);
                                listRowAdapter.e(channel);
                                if (channel.isFavorite()) hasFoundItems = true;
                                i++;
                            } catch (Exception e) {
                                AppUtils.logMessage(true, "Invalid entry: " + AppState.categories.get(i1).toString());
                            }
                        }

                        // The row is added whenever the source array is non-empty, even if every
                        // entry failed to parse and the row is empty.
                        b.n.h.u header = new b.n.h.u(j++, groupName);
                        rowsAdapter.e(new e0(header, listRowAdapter));
                    }

                    // Extracted ace links
                    if (AppState.aceLinks.length() > 0) {
                        b.n.h.a_2 listRowAdapter = new b.n.h.a_2(cardPresenter);
                        int groupCount = AppState.aceLinks.length();
                        String groupName = Q(R.string.bf_header_ace_links);

                        for (int i1 = 0; i1 < groupCount; i1++) {
                            JSONObject p;
                            String name;
                            String url;
                            String safeName;
                            try {
                                p = AppState.aceLinks.getJSONObject(i1);
                                name = p.getString("name");
                                url ="";
                                if (p.has("url")) {
                                    url = p.getString("url");
                                } else {
                                    if (p.has("id")) {
                                        url = "acestream://" + p.getString("id");
                                    }
                                }
                                // Example: ' My "Ch" 1 ' becomes 'My_Ch_1'. It is trimmed, inner
                                // spaces become underscores and double quotes are dropped.
                                safeName=name.trim().replaceAll(" ", "_").replaceAll("\"", "");
                                String epgName=p.getString("name");
                                Channel channel = ChannelList.createChannel(activity, "acelink", groupName, groupName, i, epgName, epgName, safeName, "", url, url, "", "", j, i1);
                                ChannelList.channels.add(channel);
                                listRowAdapter.e(channel);
                                if (channel.isFavorite()) hasFoundItems = true;
                                i++;
                            } catch (Exception e) {
                                AppUtils.logMessage(true, "Invalid entry: " + AppState.aceLinks.get(i1).toString());
                            }
                        }

                        b.n.h.u header = new b.n.h.u(j++, groupName);
                        rowsAdapter.e(new e0(header, listRowAdapter));
                    }

                    // Extracted ace webpages
                    if (AppState.webpages.length() > 0) {
                        b.n.h.a_2 listRowAdapter = new b.n.h.a_2(cardPresenter);
                        int groupCount = AppState.webpages.length();
                        String groupName = Q(R.string.bf_header_webpages);

                        // Name - url pairs
                        for (int i1 = 0; i1 < groupCount; i1++) {
                            try {
                                JSONObject p = AppState.webpages.getJSONObject(i1);
                                // In this loop fav_id holds the entry's name and name holds its
                                // url.
                                String fav_id = p.getString("name");
                                String name = p.getString("url");
                                String safeName = fav_id.trim().replaceAll(" ", "_").replaceAll("\"", "");
                                String epgName = p.getString("name");
                                Channel channel = ChannelList.createChannel(activity, "webpage", groupName, groupName, i, epgName, epgName, safeName, "", name, name, "", "", j, i1);
                                ChannelList.channels.add(channel);
                                listRowAdapter.e(channel);
                                if (channel.isFavorite()) hasFoundItems = true;
                                i++;
                            } catch (Exception e) {
                                AppUtils.logMessage(true, "Invalid entry: " + AppState.webpages.get(i1).toString());
                            }
                        }

                        b.n.h.u header = new b.n.h.u(j++, groupName);
                        rowsAdapter.e(new e0(header, listRowAdapter));
                    }

                    // Internet radios
                    if (AppState.radios.length() > 0) {
                        b.n.h.a_2 listRowAdapter = new b.n.h.a_2(cardPresenter);
                        int groupCount = AppState.radios.length();
                        String groupName = Q(R.string.bf_header_radios);

                        // Name - url pairs
                        for (int i1 = 0; i1 < groupCount; i1++) {
                            try {
                                JSONObject p = AppState.radios.getJSONObject(i1);
                                // As with webpages, fav_id holds the entry's name and name holds
                                // its url.
                                String fav_id = p.getString("name");
                                String name = p.getString("url");
                                String safeName = fav_id.trim().replaceAll(" ", "_").replaceAll("\"", "");
                                String epgName = p.getString("name");

                                Channel channel = ChannelList.createChannel(activity, "radio", groupName, groupName, i, epgName, epgName, safeName, "", name, name, "", "", j, i1);
                                ChannelList.channels.add(channel);
                                listRowAdapter.e(channel);
                                if (channel.isFavorite()) hasFoundItems = true;
                                i++;
                            } catch (Exception e) {
                                AppUtils.logMessage(true, "Invalid entry: " + AppState.radios.get(i1).toString());
                            }
                        }

                        b.n.h.u header = new b.n.h.u(j++, groupName);
                        rowsAdapter.e(new e0(header, listRowAdapter));
                    }
                }

                // Service rows use the "service" text appearance
                if (AppState.extendedMode) {
                    b.n.h.u header = new b.n.h.u(j, Q(R.string.btn_header_epg_open));
                    header.a("service");
                    b.n.h.a_2 listRowAdapter = new b.n.h.a_2(new HeaderPresenter());
                    rowsAdapter.e(new e0(header, listRowAdapter));
                    j++;
                }
                if (AppState.aceStatus.equalsIgnoreCase ("ok")) {
                    b.n.h.u header = new b.n.h.u(j, Q(R.string.btn_ace_url));
                    header.a("service");
                    ButtonPresenter btnPresenter = new ButtonPresenter();
                    b.n.h.a_2 listRowAdapter = new b.n.h.a_2(btnPresenter);
                    listRowAdapter.e(Q(R.string.bf_item_play_acestream_id));
                    if (AppState.extendedMode) {
                        listRowAdapter.e(Q(R.string.bf_item_acesearch));
                        listRowAdapter.e(Q(R.string.bf_item_open_transport));
                    }
                    rowsAdapter.e(new e0(header, listRowAdapter));
                    j++;
                }
                if (AppState.extendedMode) {
                    b.n.h.u header = new b.n.h.u(j, Q(R.string.bf_header_other_sources));
                    header.a("service");
                    ButtonPresenter btnPresenter = new ButtonPresenter();
                    b.n.h.a_2 listRowAdapter = new b.n.h.a_2(btnPresenter);
                    listRowAdapter.e(Q(R.string.bf_item_open_webstream));
                    listRowAdapter.e(Q(R.string.bf_header_radios));
                    rowsAdapter.e(new e0(header, listRowAdapter));
                    j++;
                }
                // Settings
                {
                    b.n.h.u header = new b.n.h.u(j, Q(R.string.bf_header_settings));
                    header.a("service");

                    ButtonPresenter btnPresenter = new ButtonPresenter();
                    b.n.h.a_2 listRowAdapter = new b.n.h.a_2(btnPresenter);
                    // The subscribe or login button is shown unless extended mode is on and
                    // pendingCount is 11 or more. It reads subscribe only when both playlistName
                    // and channelName are non-empty.
                    if (!AppState.extendedMode || AppState.pendingCount < 11 )
                        listRowAdapter.e((!AppState.playlistName.isEmpty() && !AppState.channelName.isEmpty()) ? Q(R.string.bf_item_subscribe) : Q(R.string.bf_item_login));
                    listRowAdapter.e(Q(R.string.bf_item_channels));
                    listRowAdapter.e(Q(R.string.bf_item_playlist));
                    listRowAdapter.e("EPG");
                    listRowAdapter.e(Q(R.string.bf_item_tweaks));
                    if (AppState.extendedMode) {
                        listRowAdapter.e(Q(R.string.bf_item_backup));
                    }
                    rowsAdapter.e(new e0(header, listRowAdapter));
                    j++;

                }

                if (AppState.extendedMode) {
                    b.n.h.u header = new b.n.h.u(j, Q(R.string.bf_header_go_mobile));
                    header.a("service");
                    b.n.h.a_2 listRowAdapter = new b.n.h.a_2(new HeaderPresenter());
                    rowsAdapter.e(new e0(header, listRowAdapter));
                    j++;
                }

                // Help
                {
                    b.n.h.u header = new b.n.h.u(j, Q(R.string.bf_header_help));
                    header.a("service");
                    b.n.h.a_2 listRowAdapter = new b.n.h.a_2(new HeaderPresenter());
                    rowsAdapter.e(new e0(header, listRowAdapter));
                    j++;
                }

                // Password
                if (!AppState.password.isEmpty()) {
                    b.n.h.u header = new b.n.h.u(j, Q(R.string.bf_header_password));
                    header.a("service");
                    ButtonPresenter btnPresenter = new ButtonPresenter();
                    b.n.h.a_2 listRowAdapter = new b.n.h.a_2(btnPresenter);
                    listRowAdapter.e(Q(R.string.bf_item_password));
                    if (!AppState.resetCode.isEmpty()) listRowAdapter.e(Q(R.string.bf_item_reset_password));
                    rowsAdapter.e(new e0(header, listRowAdapter));
                    j++;
                }
                // The exit row is always added last, so j is not advanced after it.
                b.n.h.u header = new b.n.h.u(j, Q(R.string.bf_header_exit));
                header.a("service");
                b.n.h.a_2 listRowAdapter = new b.n.h.a_2(new HeaderPresenter());
                rowsAdapter.e(new e0(header, listRowAdapter));
            } catch (Exception ex) {
                ErrorLogger.logFailure(ex, ErrorLogger.startMessage("Error loading rows: "), true);
            }
            // The refresh is posted to the UI thread even after a failure, so the partially built
            // rows are still shown.
            activity.runOnUiThread(new RefreshRowsTask(this));

        }

    }

    /**
     * Matching here is exact, while handleMenuItem matches by prefix. The login, subscribe and
     * password items never match, so they never get the lock overlay.
     */
    public static boolean isMenuItem(MainFragment frag, String s) {
        return s.equals(frag.Q(R.string.bf_item_channels))||
                s.equals(frag.Q(R.string.bf_item_backup))||
                s.equals(frag.Q(R.string.bf_item_playlist))||
                s.equals(frag.Q(R.string.bf_item_tweaks))||
                s.equals(frag.Q(R.string.bf_item_acesearch))||
                s.equals("EPG");
    }

    /**
     * The channels check stands apart from the if/else chain that follows. Inside the final else,
     * the EPG, tweaks and search checks are each tested on their own, so every matching branch
     * runs.
     */
    public static void handleMenuItem(MainFragment frag, String name, MainActivity activity) {
        if (name.startsWith(frag.Q(R.string.bf_item_channels))) {
            // Switch to channel list
            activity.showPlayer(false, null);
            AppState.menuEnabled = false;
            // The result comes back under request code 10002.
            activity.startActivityForResult(new Intent(activity, GridActivity.class), 10002);
        }
        if (name.startsWith(frag.Q(R.string.bf_item_backup))) {
            activity.playerContainer.setVisibility(View.GONE);
            activity.showProgress(true, activity.getString (R.string.message_pb_loading_backup_list));
            activity.runTask(new BackupListLoader(activity));
        } else if (name.startsWith(frag.Q(R.string.bf_item_playlist))) {
            activity.openPlaylistDialog("", true);
        } else {
            if (name.equals("EPG")) {
                // If the lookup fails, for example because the index is out of range, the error is
                // logged, epg stays empty and the dialog is still shown.
                int pos = activity.findPlaylistIndex(AppState.playlistUrl);
                String epg = "";
                try {
                    // Uses the playlist's own "epg" entry when it has one, and falls back to
                    // searchText otherwise.
                    if (AppState.channels.getJSONObject(pos).has("epg")) {
                        epg = AppState.channels.getJSONObject(pos).getString("epg");
                    } else epg = AppState.searchText;
                } catch (Exception ex) {
                    ErrorLogger.logError(ex, ErrorLogger.startMessage("EPG dialog preparation error: "), true);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(frag.Q(R.string.dialog_title_epg));
                Context applicationContext = frag.y();
                final EditText input = new EditText(applicationContext);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(epg);
                builder.setView(input);
                builder.setPositiveButton(frag.Q(R.string.btn_ok), new EpgSaveClickListener(input,pos,activity));
                builder.setNegativeButton(frag.Q(R.string.btn_cancel), DismissListener.INSTANCE);
                builder.setOnCancelListener(FragmentCancelListener.INSTANCE);
                // The menu is disabled before the dialog opens, in line with the other menu
                // actions.
                AppState.menuEnabled = false;
                builder.show();
            }
            if (name.startsWith(frag.Q(R.string.bf_item_tweaks))) {
                activity.showPlayer(false, null);
                // Switch to settings activity
                Intent tweaksActivity = new Intent(activity, SettingsActivity.class);
                AppState.menuEnabled = false;
                // The result comes back under request code 10004.
                activity.startActivityForResult(tweaksActivity, 10004);
            }
            if (name.startsWith(frag.Q(R.string.bf_item_acesearch))) {
                frag.openAceSearch("");
            }
        }
    }

    public final class RowSelectionListener implements m0 {
    }

    public class HeaderPresenter  extends x0 {

        // The context to inflate views
        public Context context;

        // Nominal unselected alpha for this object
        public float unselectedAlpha;

        @Override
        public void c(r0.a_2 holder, Object item) {
            super.c(holder, item);
            b.n.h.u header = ((e0) item).a;
            final View rootView = holder.a;
            TextView tv = (TextView) rootView.findViewById(R.id.row_header);
            tv.setText(header.b);
            boolean flag = false;
            final CharSequence k= header.c;
            if (k!=null) flag = k.equals("service");
            tv.setTextAppearance(flag?R.style.ServiceShadowText:R.style.ShadowText);

            // Long clickable for category headers, except radios
            if (!flag&&!header.b.equals(Q(R.string.bf_header_radios)))
                rootView.setOnLongClickListener(new CategoryLongClickListener(this));

        }

        @Override
        public r0.a_2 d(@NonNull ViewGroup parent) {
            super.d(parent);
            // With a base of 1, the fraction resource comes back as its raw value.
            unselectedAlpha = parent.getResources().getFraction(R.fraction.lb_browse_header_unselect_alpha,1,1);
            if (context==null) context=parent.getContext();
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.lb_row_header, null);

            // 15dp of padding on the left and 40dp on the right. Both become 0 when no context is
            // available.
            view.setPadding(dpToPx(15), 0, dpToPx(40), 0);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setAlpha(unselectedAlpha);

            final TextView tv = ((TextView) view.findViewById(R.id.row_header));
            // A plain float size is taken in scaled pixels, so the header text follows the user's
            // font scale.
            tv.setTextSize(20);
            return new x0.a_2(view);
        }

        @Override
        public void h(x0.a_2 holder) {
            float alpha;
            // A row with a positive value in b is fully opaque. Otherwise the row is dimmed to 0.2
            // when P0 is false, or to the resource's unselected alpha when it is true.
            if (holder.b > 0.0f) {
                alpha = 1.0f;
            } else if (!P0) {
                alpha = 0.2f;
            } else {
                alpha = unselectedAlpha;
            }
            holder.a.setAlpha(alpha);
        }

        @Override
        public void e(r0.a_2 holder) {
            super.e(holder);
        }

    }

    public class ButtonPresenter extends r0 {
        public Drawable lockDrawable;
        public Drawable lockRedDrawable;

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public r0.a_2 d(@NonNull ViewGroup parent) {

            Context context = y();
            if (context!=null) {
                lockDrawable = context.getResources().getDrawable(R.drawable.parent_lock, y().getTheme());
                lockRedDrawable = context.getResources().getDrawable(R.drawable.parent_lock_red, y().getTheme());
            }

            final TextView textView = new TextView(parent.getContext());
            // These sizes are raw pixels and are not scaled by screen density.
            textView.setLayoutParams(new ViewGroup.LayoutParams(260, 160));
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.setBackgroundColor(
                    M().getColor(R.color.service_button_background, null));
            textView.setTextColor(Color.WHITE);
            textView.setTextAppearance(R.style.ShadowText);
            textView.setTextSize(20);
            textView.setGravity(Gravity.CENTER);
            return new r0.a_2(textView);
        }

        @Override
        public void c(r0.a_2 viewHolder, Object item) {
            String title = (String) item;
            TextView textView = (TextView) viewHolder.a;
            textView.setText(title);
            // Subscribe and login are highlighted with the important background and skip the lock
            // decoration.
            if (title.equals(Q(R.string.bf_item_subscribe))||
                    title.equals(Q(R.string.bf_item_login)))
                textView.setBackgroundColor(
                        M().getColor(R.color.important_button_background, null));
            else {
                textView.setBackgroundColor(
                        M().getColor(R.color.service_button_background, null));
                // Decoration of locked menu items
                if (!AppState.paused&&hasFoundItems&&isMenuItem(MainFragment.this, title)) {
                    // Below five retries the normal lock is shown, from five on the red one. An
                    // alpha of 128 draws the lock at about half opacity.
                    viewHolder.a.setForeground((AppState.retryCount<5)?lockDrawable:lockRedDrawable);
                    viewHolder.a.getForeground().setAlpha(128);
                } else viewHolder.a.setForeground(null);
            }
        }

        @Override
        public void e(r0.a_2 viewHolder) {
            // no op
        }
    }

    public void scheduleRefresh(final int position, final boolean isPlaylistLoaded, final boolean loadEpg) {
        final MainActivity mainActivity=(MainActivity) y();
        if (AppUtils.isActivityAlive(mainActivity) && !ChannelList.channels.isEmpty()) {
            // Nothing is scheduled for a negative position, an activity that is not alive, or an
            // empty channel list.
            if (position >= 0) {
                backgroundExecutor.execute( new ChannelPlayRunnable(this, position, loadEpg, mainActivity, isPlaylistLoaded));
            }
        }
    }

    @SuppressWarnings("RestrictTo")
    public static class CustomRowPresenter extends f0 {
        /**
         * An alpha of 208 out of 255 is about 82% opaque black.
         */
        public final int dimmerColor = Color.argb(208,0,0,0);

        @Override
        public y0.b_2 h(ViewGroup parent) {
            final Context mContext=parent.getContext();
            // Zero marks the three shared paddings as not yet loaded. They are read from resources
            // once and then reused by every presenter instance.
            if (f0.d == 0) {
                f0.d = mContext.getResources().
                        getDimensionPixelSize(R.dimen.lb_browse_selected_row_top_padding);
                f0.e = mContext.getResources().
                        getDimensionPixelSize(R.dimen.lb_browse_expanded_selected_row_top_padding);
                f0.f = mContext.getResources().
                        getDimensionPixelSize(R.dimen.lb_browse_expanded_row_no_hovercard_bottom_padding);
            }
            g0 frame = new g0(parent.getContext());
            HorizontalGridView gridView = frame.getGridView();
            {
                // A negative value means the fade length has not been read yet. It is resolved
                // from styled attribute index 5 once and then reused for every grid.
                if (k<0) {
                    TypedArray styledAttributes = gridView.getContext().obtainStyledAttributes(b.n.b_2.b);
                    k=(int) styledAttributes.getDimension(5, 0.0f);
                    styledAttributes.recycle();
                }
                gridView.setFadingLeftEdgeLength(k);
            }

            f0.e_2 vh = new f0.e_2(frame, frame.getGridView(), this);
            {
                // Replace the row dimmer with a custom color overlay through reflection
                b.n.d.a_2 dimmerData = new b.n.d.a_2(dimmerColor, 0.0f, .83f);

                try {
                    Field field = y0.b_2.class.getDeclaredField("k");
                    field.setAccessible(true);
                    field.set(vh, dimmerData);
                } catch (Exception ex) {
                    ErrorLogger.logError(ex, ErrorLogger.startMessage("Error setting custom dimmer: "), true);
                }
            }

            return vh;

        }

    }

}

/*
 * Handles a dialog button by importing a backed-up JSON object into the shared AppState, chosen by
 * kind. "playlist" adds one entry to AppState.channels. "settings" merges each recognised section
 * of a settings object into its matching AppState field. Duplicates are detected per section by
 * playlist url, fav_tag, url, id or name, and where a local map already holds a key the local
 * value is kept. Every click ends by restoring AppState.menuEnabled to
 * AppState.menuEnabledDefault, including a kind that matches neither branch.
 */
package app.core;

import android.content.DialogInterface;

import java.util.Arrays;
import java.util.HashSet;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import org.json.JSONObject;
import app.util.ErrorLogger;

public class BackupImportListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * Compared case-insensitively against "playlist" and "settings"; any other value imports
     * nothing.
     */
    public final String kind;
    /**
     * For "playlist" it needs string keys name and url; for "settings" every recognised key is
     * optional and absent ones are skipped.
     */
    public final JSONObject data;

    public BackupImportListener(MainActivity activity, String kind, JSONObject data) {
        this.activity = activity;
        this.kind = kind;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (this.kind.equalsIgnoreCase("playlist")) {
            MainActivity activity = this.activity;
            JSONObject playlist = this.data;
            try {
                String name = playlist.getString("name");
                // A negative index is taken as not yet present, so a playlist whose url is already
                // listed only produces the already-exists toast.
                if (activity.findPlaylistIndex(playlist.getString("url")) < 0) {
                    activity.cleanPlaylistData();
                    // The imported entry is appended first and the pseudo-entry with the
                    // playlist_add label and an empty url last. PlaylistSelectorAdapter shows that
                    // label in the accent colour, and PlaylistLongClickListener opens no menu for
                    // empty-url rows.
                    AppState.channels.put(playlist);
                    AppState.channels.put(new JSONObject("{\"name\":\"" + activity.getString(R.string.playlist_add)
                            + "\",\"url\":\"\"}"));
                    activity.updatePlaylistSelector();
                    activity.showPlaylistDialog(activity.getString(R.string.toast_playlist_accepted, name), true);
                } else {
                    activity.showToastText(activity.getString(R.string.toast_playlist_already_exists), true, true);
                }
            } catch (Exception e) {
                // A missing name fails before anything is added, and so does a missing url, since
                // both are read before the put.
                ErrorLogger.logError(e, ErrorLogger.newMessage("Error accepting playlist: "), true);
            }
        }
        if (this.kind.equalsIgnoreCase("settings")) {
            MainActivity activity = this.activity;
            JSONObject settings = this.data;
            // Only the catch block below hides this indicator again.
            activity.setBufferingVisible(true, activity.getString(R.string.message_pb_settings_importing));
            // All sections share this one try, so an exception in any section stops the import
            // there: sections already merged stay in AppState, and later ones are skipped.
            try {
                if (settings.has("favorites")) {
                    // The value is the text form of a set, for example "[a, b]" gives tags a and
                    // b; text shorter than two characters makes substring throw, which the catch
                    // handles.
                    String favorites = settings.getString("favorites");
                    // strip the surrounding brackets of the set's text form
                    String[] tags = favorites.substring(1, favorites.length() - 1).split(", ");
                    if (AppState.favoriteKeys == null) {
                        AppState.favoriteKeys = new HashSet<>();
                    }
                    // addAll forms a union with existing keys, so a tag already present is not
                    // stored twice.
                    AppState.favoriteKeys.addAll(new HashSet<>(Arrays.asList(tags)));
                }
                if (settings.has("pl_data")) {
                    JSONArray playlists = settings.getJSONArray("pl_data");
                    // Imported playlists keep their order, and each is appended only when its url
                    // is not found.
                    for (int index = 0; index < playlists.length(); index++) {
                        if (activity.findPlaylistIndex(playlists.getJSONObject(index).getString("url")) < 0) {
                            AppState.channels.put(playlists.getJSONObject(index));
                        }
                    }
                    // Runs after the merge and before the playlist_add pseudo-entry is appended,
                    // the same order as in the playlist branch.
                    activity.cleanPlaylistData();
                    AppState.channels.put(new JSONObject("{\"name\":\"" + activity.getString(R.string.playlist_add)
                            + "\",\"url\":\"\"}"));
                    activity.updatePlaylistSelector();
                }
                if (settings.has("url_override")) {
                    JSONObject overrides = settings.getJSONObject("url_override");
                    // Merge rule shared by url_override, category_rename and channel_rename. With
                    // no local map the imported object is adopted; otherwise only keys missing
                    // locally are copied, so local {a:x} plus imported {a:y, b:z} becomes {a:x,
                    // b:z}.
                    if (AppState.prefs != null) {
                        // org.json returns null from names() for an empty object, hence the check
                        // before looping.
                        if (overrides.names() != null) {
                            for (int index = 0; index < overrides.names().length(); index++) {
                                String key = overrides.names().getString(index);
                                if (!AppState.prefs.has(key)) {
                                    AppState.prefs.put(key, overrides.getString(key));
                                }
                            }
                        }
                    } else {
                        // The shared field now refers to the imported object itself.
                        AppState.prefs = overrides;
                    }
                }
                if (settings.has("category_rename")) {
                    JSONObject renames = settings.getJSONObject("category_rename");
                    // Same merge as url_override, applied to AppState.categoryRenames.
                    if (AppState.categoryRenames != null) {
                        if (renames.names() != null) {
                            for (int index = 0; index < renames.names().length(); index++) {
                                String key = renames.names().getString(index);
                                if (!AppState.categoryRenames.has(key)) {
                                    AppState.categoryRenames.put(key, renames.getString(key));
                                }
                            }
                        }
                    } else {
                        AppState.categoryRenames = renames;
                    }
                }
                if (settings.has("channel_rename")) {
                    JSONObject renames = settings.getJSONObject("channel_rename");
                    // Same merge again, applied to AppState.channelRenames.
                    if (AppState.channelRenames != null) {
                        if (renames.names() != null) {
                            for (int index = 0; index < renames.names().length(); index++) {
                                String key = renames.names().getString(index);
                                if (!AppState.channelRenames.has(key)) {
                                    AppState.channelRenames.put(key, renames.getString(key));
                                }
                            }
                        }
                    } else {
                        AppState.channelRenames = renames;
                    }
                }
                if (settings.has("found_channels")) {
                    JSONArray found = settings.getJSONArray("found_channels");
                    // Found channels are de-duplicated by fav_tag; an imported entry without
                    // fav_tag makes getString throw and ends the import.
                    if (AppState.foundChannels != null) {
                        for (int index = 0; index < found.length(); index++) {
                            // A negative index from indexOfJsonKey means no existing entry has
                            // that fav_tag.
                            if (EpgLoader.indexOfJsonKey(AppState.foundChannels, "fav_tag", found.getJSONObject(index).getString("fav_tag")) < 0) {
                                AppState.foundChannels.put(found.getJSONObject(index));
                            }
                        }
                    } else {
                        AppState.foundChannels = found;
                    }
                }
                if (settings.has("ace_links")) {
                    JSONArray links = settings.getJSONArray("ace_links");
                    // When AppState.favorites is null, all links are stored. Otherwise a link with
                    // neither url nor id is never added.
                    if (AppState.favorites != null) {
                        for (int index = 0; index < links.length(); index++) {
                            // entries are matched by url, or by id when they have no url
                            if (links.getJSONObject(index).has("url")
                                    ? EpgLoader.indexOfJsonKey(AppState.favorites, "url", links.getJSONObject(index).getString("url")) < 0
                                    : links.getJSONObject(index).has("id")
                                    && EpgLoader.indexOfJsonKey(AppState.favorites, "id", links.getJSONObject(index).getString("id")) < 0) {
                                AppState.favorites.put(links.getJSONObject(index));
                            }
                        }
                    } else {
                        AppState.favorites = links;
                    }
                }
                if (settings.has("web_pages")) {
                    JSONArray pages = settings.getJSONArray("web_pages");
                    if (AppState.webPages != null) {
                        for (int index = 0; index < pages.length(); index++) {
                            // Web pages are matched by url, and ace_result entries below by name;
                            // an entry already present keeps its local version.
                            if (EpgLoader.indexOfJsonKey(AppState.webPages, "url", pages.getJSONObject(index).getString("url")) < 0) {
                                AppState.webPages.put(pages.getJSONObject(index));
                            }
                        }
                    } else {
                        AppState.webPages = pages;
                    }
                }
                if (settings.has("ace_result")) {
                    JSONArray results = settings.getJSONArray("ace_result");
                    if (AppState.aceResults != null) {
                        for (int index = 0; index < results.length(); index++) {
                            if (EpgLoader.indexOfJsonKey(AppState.aceResults, "name", results.getJSONObject(index).getString("name")) < 0) {
                                AppState.aceResults.put(results.getJSONObject(index));
                            }
                        }
                    } else {
                        AppState.aceResults = results;
                    }
                }
                // Handled last, so the default url is looked up after pl_data has been merged into
                // AppState.channels.
                if (settings.has("pl_default")) {
                    AppState.playlistUrl = settings.getString("pl_default");
                    activity.saveSettings();
                    // A known url opens directly; otherwise the loading progress is shown and
                    // playback is refreshed instead.
                    if (activity.findPlaylistIndex(AppState.playlistUrl) >= 0) {
                        activity.openPlaylist(AppState.playlistUrl, true);
                    } else {
                        activity.setProgressVisible(true, R.string.message_pb_loading_playlist);
                        activity.refreshPlayback(true);
                    }
                }
            } catch (Exception e) {
                // Hides the indicator shown at the start, then reports the failure to the user and
                // to the error log.
                activity.setBufferingVisible(false, "");
                activity.showToastText(activity.getString(R.string.toast_import_settings_error), true, true);
                ErrorLogger.logError(e, new StringBuilder().append("Error importing settings:"), true);
            }
        }
        // Reached for every kind and after a failed import, because both catch blocks fall through
        // to here.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}

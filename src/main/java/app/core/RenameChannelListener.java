/*
 * Rename dialog OK handler. Radio renames are ignored when empty. For other types, an empty name
 * removes the override and restores jsonKey as the displayed name. Every applied change redraws
 * the item, drops its logo entry from knownUrls, fetches the logo again and saves the settings.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

import org.galletor.ace.MainActivity;
import org.json.JSONObject;
import app.util.ErrorLogger;

/**
 * Applies the name typed in the rename dialog to the channel at position. Radio names are kept in
 * the backups array; other types store an override under jsonKey for the current channel in
 * AppState.channelRenames.
 */
public final class RenameChannelListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final AutoCompleteTextView nameView;
    public final Channel channelItem;
    public final int position;
    public final String jsonKey;

    public RenameChannelListener(MainActivity activity, AutoCompleteTextView nameView, Channel channelItem, int position, String jsonKey) {
        this.activity = activity;
        this.nameView = nameView;
        this.channelItem = channelItem;
        this.position = position;
        this.jsonKey = jsonKey;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        AutoCompleteTextView nameView = this.nameView;
        Channel channelItem = this.channelItem;
        int position = this.position;
        String jsonKey = this.jsonKey;
        try {
            String newName = nameView.getText().toString();
            if (channelItem.type.equalsIgnoreCase("radio")) {
                // An empty radio name changes nothing and skips the save.
                if (!newName.isEmpty()) {
                    int idx = EpgLoader.indexOfJsonKey(AppState.backups, "url", channelItem.videoUrl);
                    // If no backup has this URL, only the in-memory name changes, so the new name
                    // is not stored in backups.
                    if (idx >= 0) {
                        AppState.backups.getJSONObject(idx).put("name", newName);
                    }
                    ChannelList.channels.get(position).name = newName;
                    activity.mainFragment.notifyItemChanged(activity, ChannelList.channels.get(position).row, ChannelList.channels.get(position).pos);
                    // The logo entry is keyed by logoFileName, so it is removed here before
                    // fetchLogo is called for the renamed channel.
                    ChannelList.knownUrls.remove(ChannelList.channels.get(position).logoFileName());
                    ChannelList.channels.get(position).fetchLogo(activity);
                    activity.saveSettings();
                }
            } else {
                if (!newName.isEmpty()) {
                    // The rename store is created lazily on the first rename.
                    if (AppState.channelRenames == null) {
                        AppState.channelRenames = new JSONObject();
                    }
                    // Overrides are stored per playlist, for example {"listA":{"BBC One":"BBC1"}}
                    // when currentEpgKey is "listA", jsonKey is "BBC One" and the typed name is
                    // "BBC1".
                    if (AppState.channelRenames.has(AppState.currentEpgKey)) {
                        AppState.channelRenames.getJSONObject(AppState.currentEpgKey).put(jsonKey, newName);
                    } else {
                        JSONObject jsonObject = new JSONObject().put(jsonKey, newName);
                        AppState.channelRenames.put(AppState.currentEpgKey, jsonObject);
                    }
                    ChannelList.channels.get(position).name = newName;
                } else {
                    // An empty name clears this channel's override. When it was the last one for
                    // the playlist, the playlist entry is dropped as well.
                    if (AppState.channelRenames != null && AppState.channelRenames.has(AppState.currentEpgKey) && AppState.channelRenames.getJSONObject(AppState.currentEpgKey).has(jsonKey)) {
                        AppState.channelRenames.getJSONObject(AppState.currentEpgKey).remove(jsonKey);
                        if (AppState.channelRenames.getJSONObject(AppState.currentEpgKey).length() == 0) {
                            AppState.channelRenames.remove(AppState.currentEpgKey);
                        }
                    }
                    // Without an override, the displayed name falls back to jsonKey.
                    ChannelList.channels.get(position).name = jsonKey;
                }
                activity.mainFragment.notifyItemChanged(activity, ChannelList.channels.get(position).row, ChannelList.channels.get(position).pos);
                ChannelList.knownUrls.remove(ChannelList.channels.get(position).logoFileName());
                ChannelList.channels.get(position).fetchLogo(activity);
                activity.saveSettings();
                // Only non-radio renames reload the EPG, which then matches the guide against the
                // changed names.
                activity.loadEpgForPlaylist();
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(ex, ErrorLogger.newMessage("Error renaming channel: "), true);
        }
        // The menu is re-enabled even when an exception was reported above.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}

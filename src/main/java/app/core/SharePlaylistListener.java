/*
 * Uploads settings trimmed to the current playlist when the share dialog is confirmed. It finds
 * the first pl_data entry whose url equals AppState.playlistUrl ignoring case. It builds a copy of
 * settings whose pl_data holds only that entry, or the full list when nothing matches. It stores
 * that copy under root's data key and passes the serialized root to uploadShare with shareKey.
 * Failures, such as settings lacking pl_data, are reported rather than thrown.
 */
package app.core;

import android.content.DialogInterface;

import java.util.Objects;

import app.util.ErrorLogger;
import org.galletor.ace.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SharePlaylistListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final JSONObject settings;
    public final JSONObject root;
    public final String shareKey;
    
    public SharePlaylistListener(final MainActivity activity, final JSONObject settings, final JSONObject root, final String shareKey) {
        this.activity = activity;
        this.settings = settings;
        this.root = root;
        this.shareKey = shareKey;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final MainActivity activity = this.activity;
        final JSONObject settings = this.settings;
        final JSONObject root = this.root;
        final String shareKey = this.shareKey;
        Objects.requireNonNull(activity);
        try {
            final JSONArray playlists = settings.getJSONArray("pl_data");
            final JSONArray matching = new JSONArray();
            int i = 0;
            while (true) {
                if (i < playlists.length()) {
                    if (playlists.getJSONObject(i).getString("url").equalsIgnoreCase(AppState.playlistUrl)) {
                        matching.put(playlists.getJSONObject(i));
                        // The break stops at the first match, so matching never holds more than
                        // one entry even when several entries share the url.
                        break;
                    }
                    ++i;
                }
                else {
                    break;
                }
            }
            JSONArray sharedPlaylists;
            // Example: with three entries and only the second matching, a one-entry list is
            // shared; with no match, all three are shared.
            if (matching.length() == 0) {
                sharedPlaylists = playlists;
            }
            else {
                sharedPlaylists = matching;
            }
            // pl_data is overwritten in a copy, so the caller's settings object keeps its full list.
            final JSONObject shared = new JSONObject(settings.toString());
            shared.put("pl_data", sharedPlaylists);
            // root is changed in place, so the caller's object keeps this data value after the
            // click.
            root.put("data", shared);
            activity.uploadShare(shareKey, root.toString());
        }
        catch (Exception ex) {
            ErrorLogger.reportError(ex, ErrorLogger.newMessage("Error sharing settings: "), true);
        }
    }
}

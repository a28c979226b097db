/*
 * Backs the playlist selector with the shared AppState.channels array, reading it afresh on each
 * count, item and view call. Rows whose name equals the playlist_add or playlist_restore string
 * are drawn in the accent colour, and all others use the ShadowText style.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import app.util.ErrorLogger;

/**
 * Lists AppState.channels in the playlist selector, using each entry's "name".
 */
public class PlaylistSelectorAdapter
extends BaseAdapter {
    public final MainActivity activity;

    public PlaylistSelectorAdapter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public int getCount() {
        JSONArray playlists = AppState.channels;
        // A null array counts as zero rows.
        int count = playlists != null ? playlists.length() : 0;
        return count;
    }

    @Override
    public Object getItem(int position) {
        try {
            // An out-of-range position throws inside get, is reported, and yields null.
            return AppState.channels.get(position);
        }
        catch (Exception e) {
            ErrorLogger.reportError(e, ErrorLogger.newMessage("Failed to get playlist selector item: "), true);
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflation uses the parent's context, and a recycled view skips it.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (view == null) {
            view = layoutInflater.inflate(R.layout.playlist_row, parent, false);
        }
        TextView nameView = (TextView)view.findViewById(R.id.playlistName);
        String name;
        try {
            // A missing entry or missing name is reported and shown as an empty string.
            name = AppState.channels.getJSONObject(position).getString("name");
        }
        catch (Exception e) {
            ErrorLogger.reportError(e, ErrorLogger.newMessage("Error getting playlistData item: "), true);
            name = "";
        }
        // Names are compared exactly with the resource strings, so any entry whose name equals one
        // of them also gets the accent colour.
        if (!name.equals(this.activity.getString(R.string.playlist_add))
                && !name.equals(this.activity.getString(R.string.playlist_restore))) {
            nameView.setTextAppearance(R.style.ShadowText);
        } else {
            nameView.setTextColor(this.activity.getColor(R.color.lb_playback_progress_color_no_theme));
        }
        nameView.setText(name);
        return view;
    }
}

/*
 * Draws one plain text row per file name of the player activity. The row whose position equals the
 * player's current window gets the accent colour, and every other row is drawn white.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.galletor.ace.PlayerActivity;
import org.galletor.ace.R;

/**
 * Lists the player's files and highlights the entry whose position equals
 * player.getCurrentWindowIndex().
 */
public class PlayerPlaylistAdapter extends ArrayAdapter<String> {
    /**
     * objects sets the count the base ArrayAdapter reports, while row text comes from
     * activity.fileNames, so both lists must match in length and order.
     */
    public PlayerPlaylistAdapter(PlayerActivity playerActivity, Context context, int resource, List objects) {
        super(context, resource, objects);
        this.activity = playerActivity;
    }

    public final PlayerActivity activity;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows skip inflation; the colour is set again on every call, because a
            // recycled row may previously have been the highlighted one.
            convertView = LayoutInflater.from(this.getContext()).inflate(android.R.layout.simple_list_item_1, null);
        }
        TextView textView = (TextView) convertView;
        if (this.activity.player.getCurrentWindowIndex() == position) {
            textView.setTextColor(this.activity.getColor(R.color.lb_playback_progress_color_no_theme));
        } else {
            textView.setTextColor(Color.WHITE);
        }
        textView.setText(this.activity.fileNames.get(position));
        return convertView;
    }
}

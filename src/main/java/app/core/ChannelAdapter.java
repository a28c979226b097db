package app.core;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.ErrorLogger;
import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists backup entries from a JSONArray. Each row shows the entry's "date" string.
 */
public class ChannelAdapter extends BaseAdapter {

    /** The host Activity providing string resources and context. */
    public final MainActivity activity;

    /** JSON array containing the backup entries. */
    public final JSONArray playlists;

    /** The AlertDialog that owns this adapter; used to inflate dialog rows. */
    public final AlertDialog dialog;

    /**
     * Constructs a new ChannelAdapter.
     *
     * @param host      The Activity hosting the list view.
     * @param items     The JSON data to display.
     * @param owner     The parent dialog requesting the data.
     */
    public ChannelAdapter(final MainActivity host,
                          final JSONArray items,
                          final AlertDialog owner) {
        this.activity  = host;
        this.playlists = items;
        this.dialog    = owner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // The count reads the array directly, so changes to it appear after notifyDataSetChanged.
        return playlists.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(final int position) {
        // A position outside the array returns null instead of throwing.
        try {
            return playlists.get(position);
        } catch (final JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Provides a view for a specific dataset position and highlights the row
     * whose label matches {@code R.string.backup_add}.
     *
     * @param pos    The position of the item in the collection.
     * @param cv     A recycled view.
     * @param parent The parent ViewGroup.
     * @return The item layout View.
     */
    @Override
    public View getView(final int pos, final View cv, final ViewGroup parent) {
        parent.getContext();
        // Rows are inflated with the dialog's inflater, so they use the dialog's context.
        final LayoutInflater inflater = dialog.getLayoutInflater();

        // A recycled row keeps its styling from an earlier position unless the branches below
        // overwrite it.
        final View rowView = (cv == null) ? inflater.inflate(R.layout.playlist_row, parent, false) : cv;
        final TextView txt = (TextView) rowView.findViewById(R.id.playlistName);

        // If "date" is missing or not a string, the label stays empty and the row still renders.
        String label = "";
        try {
            label = playlists.getJSONObject(pos).getString("date");
        } catch (final Exception ex) {
            ErrorLogger.logError(ex, ErrorLogger.newMessage("Error getting backup list item: "), true);
        }

        // An entry whose date equals the backup_add string gets the progress color instead of the
        // ShadowText style.
        if (label.equals(activity.getString(R.string.backup_add))) {
            txt.setTextColor(activity.getColor(R.color.lb_playback_progress_color_no_theme));
        } else {
            txt.setTextAppearance(R.style.ShadowText);
        }

        txt.setText(label);
        return rowView;
    }
}

/*
 * Shows each entry of a JSON array as one row with the entry's "name" string. Row positions are
 * array indices and item ids. Rows are inflated with the dialog's inflater and reused when a view
 * is passed in. An entry without a readable name is logged and shown as empty text. The
 * MainActivity argument is not stored.
 */
package app.core;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import org.json.JSONException;

import app.util.ErrorLogger;

public class RadioPlaylistAdapter extends BaseAdapter {
    public final AlertDialog dialog;
    public final JSONArray items;

    public RadioPlaylistAdapter(MainActivity mainActivity, JSONArray jsonArray, AlertDialog alertDialog) {
        this.items = jsonArray;
        this.dialog = alertDialog;
    }

    @Override
    public int getCount() {
        return this.items.length();
    }

    @Override
    public Object getItem(int i) {
        try {
            // An index outside the array throws JSONException, which is printed and turned into
            // null.
            return this.items.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = this.dialog.getLayoutInflater();
        if (view == null) {
            view = layoutInflater.inflate(R.layout.playlist_row, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.playlistName);
        String name = "";
        try {
            name = this.items.getJSONObject(i).getString("name");
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error getting radio playlist item: "), true);
            name = "";
        }
        // Style and text are set on every call because a reused view still holds the previous
        // row's text.
        textView.setTextAppearance(R.style.ShadowText);
        textView.setText(name);
        return view;
    }
}

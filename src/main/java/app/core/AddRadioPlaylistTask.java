/*
 * Records a new internet radio entry, then asks whether to open the radio playlists. It appends a
 * name/url JSON object to AppState.backups, rebuilds the main rows, shows info for the radio
 * channel with that url, and pops a yes/no dialog. Yes hands the playlists array to
 * PlaylistClickListener. The menu is disabled while the dialog is up, and any exception in these
 * steps is logged through ErrorLogger rather than thrown.
 */
package app.core;

import android.content.DialogInterface;
import android.app.AlertDialog;
import android.widget.Button;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ErrorLogger;

public final class AddRadioPlaylistTask implements Runnable {
    public final MainActivity activity;
    public final String name;
    public final String url;
    public final JSONArray playlists;

    public AddRadioPlaylistTask(MainActivity mainActivity, String name, String url, JSONArray playlists) {
        this.activity = mainActivity;
        this.name = name;
        this.url = url;
        this.playlists = playlists;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String name = this.name;
        String url = this.url;
        JSONArray playlists = this.playlists;
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("url", url);
            AppState.backups.put(object);
            activity.mainFragment.buildRows();
            // findRadio returns null when no radio-type channel in ChannelList.channels has this
            // exact url, and showRadioInfo is then called with null.
            activity.showRadioInfo(ChannelList.findRadio(url));
            AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_title_radio_playlist_added)
                    .setMessage(activity.getString(R.string.dialog_message_radio_playlist_added, name))
                    .setPositiveButton(R.string.btn_yes, new PlaylistClickListener(activity, playlists))
                    .setNegativeButton(R.string.btn_no, CancelClickListener.INSTANCE)
                    .setOnCancelListener(ResetOnCancelListener.INSTANCE).create();
            // The menu stays disabled until ResetOnCancelListener sets it back to
            // AppState.menuEnabledDefault when the dialog is cancelled.
            AppState.menuEnabled = false;
            activity.setBufferingVisible(false, "");
            dialog.show();
            // "Yes" gets initial focus for d-pad
            // navigation; getButton can return null.
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.requestFocus();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error adding internet radio: "), true);
        }
    }
}

/*
 * Dialog button listener that restores the default menu state and then opens the AceStream
 * playlist editor for the captured host and port.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class SelectSourceClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String host;
    public final String port;

    public SelectSourceClickListener(MainActivity activity, String host, String port) {
        this.activity = activity;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        String host = this.host;
        String port = this.port;
        // The menu state is reset before the editor opens, so the editor starts with the default
        // menu flag.
        AppState.menuEnabled = AppState.menuEnabledDefault;
        activity.editAcePlaylist(host, port);
    }
}

/*
 * Dialog handler for a settings reset. It replaces AppState.prefs with an empty JSON object and
 * then calls saveSettings, releasePlayer and refreshPlayback with true, in that order. Finally it
 * sets the menu flag back to its default.
 */
package app.core;

import android.content.DialogInterface;

import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.json.JSONObject;

public final class ResetSettingsListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ResetSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        Objects.requireNonNull(activity);
        AppState.prefs = new JSONObject();
        activity.saveSettings();
        activity.releasePlayer();
        activity.refreshPlayback(true);
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}

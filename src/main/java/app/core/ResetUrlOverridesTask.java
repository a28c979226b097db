/*
 * Either asks for confirmation before resetting URL overrides, or applies the settings at once.
 * When AppState.prefs has entries and force is false, it turns off autoStart and the menu and
 * shows a Yes/No dialog. Yes is handled by ResetSettingsListener, No by CancelDialogListener, and
 * cancelling by PlayerRestartCancelListener. Otherwise it saves settings, releases the player and
 * refreshes playback.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class ResetUrlOverridesTask implements Runnable {
    public final MainActivity activity;
    public final boolean force;

    public ResetUrlOverridesTask(MainActivity activity, boolean force) {
        this.activity = activity;
        this.force = force;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean force = this.force;

        Objects.requireNonNull(activity);

        if ((AppState.prefs.length() > 0) && (!force)) {
            AppState.autoStart = false;
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.dialog_message_reset_url_overrides))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.btn_yes, new ResetSettingsListener(activity))
                    .setNegativeButton(R.string.btn_no, CancelDialogListener.INSTANCE)
                    .setOnCancelListener(new PlayerRestartCancelListener(activity))
                    .create();
            // The menu stays off while the dialog is open; this task itself never turns it back
            // on.
            AppState.menuEnabled = false;
            dialog.show();
            // The button is fetched after show, since the dialog's buttons are created then. Focus
            // starts on No.
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null) negativeButton.requestFocus();
        } else {
            // Settings are saved before the player is released and playback refreshed, so the
            // refresh works from the saved state.
            activity.saveSettings();
            activity.releasePlayer();
            activity.refreshPlayback(true);
        }
    }
}

/*
 * Builds and shows a dialog with one text field for sharing the playlist. OK goes to
 * PlaylistShareClickListener with that field, Cancel goes to DialogDismissListener, and cancelling
 * the dialog goes to ResetOnCancelListener.
 */
package app.core;

import android.text.InputType;
import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class ShowSharePlaylistDialogTask implements Runnable {
    public final MainActivity activity;

    public ShowSharePlaylistDialogTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Objects.requireNonNull(activity);
        // Cleared while the dialog is open; handlers such as ResetSettingsListener restore
        // AppState.menuEnabledDefault when they finish.
        AppState.menuEnabled = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.dialog_title_share_playlist));
        EditText editText = new EditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(editText);
        builder.setPositiveButton(activity.getString(R.string.btn_ok), new PlaylistShareClickListener(activity, editText));
        builder.setNegativeButton(activity.getString(R.string.btn_cancel), DialogDismissListener.INSTANCE);
        builder.setOnCancelListener(ResetOnCancelListener.INSTANCE);
        builder.show();
    }
}

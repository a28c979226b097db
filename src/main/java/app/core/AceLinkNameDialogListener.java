/*
 * Shown on a dialog button click, this opens a second dialog with a plain text field that asks for
 * a name for the given channel array. OK hands the same field and array to SaveExtChannelListener,
 * which can read the typed name at that moment. Cancel goes to DialogDismissClickListener, and a
 * back-press cancel goes to CancelResetListener.
 */
package app.core;

import android.text.InputType;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;

public final class AceLinkNameDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final JSONArray channels;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        JSONArray acestreamChannels = this.channels;
        AlertDialog.Builder nameEditDialogBuilder = new AlertDialog.Builder(activity);
        nameEditDialogBuilder.setTitle(activity.getString(R.string.dialog_title_acelink_name));
        // The field is created per click, so each dialog starts empty and its OK listener reads
        // only this instance.
        final EditText nameEdit = new EditText(activity);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEditDialogBuilder.setView(nameEdit);
        nameEditDialogBuilder.setPositiveButton(activity.getString(R.string.btn_ok), new SaveExtChannelListener(activity, nameEdit, acestreamChannels));
        nameEditDialogBuilder.setNegativeButton(activity.getString(R.string.btn_cancel), DialogDismissClickListener.instance);
        nameEditDialogBuilder.setOnCancelListener(CancelResetListener.INSTANCE);
        // Menu input is switched off before the dialog appears and stays off until some listener
        // sets AppState.menuEnabled again.
        AppState.menuEnabled = false;
        nameEditDialogBuilder.show();
    }

    public AceLinkNameDialogListener(MainActivity activity, JSONArray channels) {
        this.activity = activity;
        this.channels = channels;
    }
}

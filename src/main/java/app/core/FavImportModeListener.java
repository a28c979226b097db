/*
 * On click, this opens a dialog that offers two favourites-import choices. The positive button
 * goes to ChooseActionClickListener and the negative button to ConfirmSaveClickListener. The
 * neutral Cancel button goes to CancelClickListener, and a back-press cancel runs
 * MainDismissListener.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class FavImportModeListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_fav_import_mode).setMessage(R.string.dialog_message_fav_import_mode).setPositiveButton(R.string.btn_import_name, new ChooseActionClickListener(activity)).setNegativeButton(R.string.btn_import_name_cat, new ConfirmSaveClickListener(activity)).setNeutralButton(R.string.btn_cancel, CancelClickListener.INSTANCE).setOnCancelListener(new MainDismissListener(activity)).show();
    }

    public FavImportModeListener(MainActivity activity) {
        this.activity = activity;
    }
}

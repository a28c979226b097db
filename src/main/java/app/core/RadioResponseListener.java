/*
 * Handles the body of a radio playlist download. It parses the body with PlaylistParser and hides
 * the buffering indicator. A null or empty result shows a "not loaded" alert. A missing name opens
 * a dialog asking for one. Otherwise the channels load at once through loadUrlWithDialog. Any
 * exception hides the indicator, shows the same alert and logs the error.
 */
package app.core;

import android.text.InputType;
import android.app.AlertDialog;
import android.widget.EditText;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import com.android.volley.Response;

public final class RadioResponseListener implements Response.Listener {
    public final MainActivity activity;
    public final String name;
    public final String url;

    @Override
    public final void onResponse(Object response) {
        MainActivity act = this.activity;
        String radioName = this.name;
        String loadParams = this.url;
        // The request must deliver a String, or the cast throws and the catch shows the failure
        // alert.
        String body = (String) response;
        try {
            JSONArray channels = new PlaylistParser().parse(body);
            // The indicator is hidden before any dialog appears, on every path, including the
            // catch.
            act.setBufferingVisible(false, "");
            if (channels == null || channels.length() <= 0) {
                AppUtils.showAlertDialog(act, act.getString(R.string.toast_radio_not_loaded), "", true, null);
            } else if (radioName == null || radioName.isEmpty()) {
                AlertDialog.Builder nameEditDialogBuilder = new AlertDialog.Builder(act);
                nameEditDialogBuilder.setTitle(R.string.dialog_title_radio_name);
                final EditText nameEdit = new EditText(act);
                nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                nameEditDialogBuilder.setView(nameEdit);
                nameEdit.setText("");
                // The OK listener gets the field, the url and the already parsed channels, so the
                // name is applied without fetching the playlist again.
                nameEditDialogBuilder.setPositiveButton(R.string.btn_ok, new EditNameClickListener(act, nameEdit, loadParams, channels));
                nameEditDialogBuilder.setNegativeButton(R.string.btn_cancel, CancelDialogClickListener.instance);
                nameEditDialogBuilder.setOnCancelListener(CancelResetListener.INSTANCE);
                nameEditDialogBuilder.setOnDismissListener(ResetFlagOnDismissListener.instance);
                // Menu input is switched off while the name dialog is up.
                AppState.menuEnabled = false;
                nameEditDialogBuilder.show();
            } else {
                act.loadUrlWithDialog(radioName, loadParams, channels);
            }
        } catch (Exception e) {
            act.setBufferingVisible(false, "");
            AppUtils.showAlertDialog(act, act.getString(R.string.toast_radio_not_loaded), "", true, null);
            AppUtils.logMessage(true, "Error adding internet radio: " + e.toString());
            e.printStackTrace();
        }
    }

    public RadioResponseListener(MainActivity activity, String name, String url) {
        this.activity = activity;
        this.name = name;
        this.url = url;
    }
}

/*
 * A dialog button handler that dismisses the dialog, then passes the EditText's current text to
 * MainActivity.addRadio with an empty string as the first argument.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import org.galletor.ace.MainActivity;

public final class InputDialogClickListener implements DialogInterface.OnClickListener
{
  public final MainActivity activity;
  public final EditText inputField;

  public InputDialogClickListener(MainActivity mainActivity, EditText editText) {
    activity = mainActivity;
    inputField = editText;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    MainActivity mainactivity = activity;
    EditText edittext = inputField;
    dialogInterface.dismiss();
    mainactivity.addRadio("", edittext.getText().toString());
  }
}

/*
 * Shows a prepared AlertDialog as a radio list. It swaps in a list layout, sets the header, and
 * wires MainActivity.channelList to an adapter and a click listener that share the same radio
 * array and dialog, then scrolls to the current channel when one is found.
 */
package app.core;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;

public final class RadioDialogRunnable implements Runnable
{
  public final MainActivity activity;
  public final AlertDialog dialog;
  public final JSONArray radios;

  public RadioDialogRunnable(MainActivity mainActivity, AlertDialog alertDialog, JSONArray jsonArray) {
    activity = mainActivity;
    dialog = alertDialog;
    radios = jsonArray;
  }

  @Override
  public final void run() {
    MainActivity mainActivity = activity;
    AlertDialog alertDialog = dialog;
    JSONArray radioArray = radios;
    alertDialog.show();
    // This runs after show(), so the list layout replaces the content the AlertDialog installs
    // when it is first shown; the findViewById calls below depend on it.
    alertDialog.setContentView(R.layout.dialog_list_view);
    ((TextView) alertDialog.findViewById(R.id.listTitle)).setText(R.string.bf_header_radios);
    // Overwrites the activity's shared channelList field, so other code using that field now works
    // on this dialog's list.
    mainActivity.channelList = (ListView) alertDialog.findViewById(R.id.listSelector);
    mainActivity.channelList.setAdapter(new RadioPlaylistAdapter(mainActivity, radioArray, alertDialog));
    mainActivity.channelList.setOnItemClickListener(new RadioItemClickListener(mainActivity, radioArray, alertDialog));
    mainActivity.channelList.setOnItemLongClickListener(LongClickConsumer.instance);
    int index = mainActivity.findCurrentChannelIndex(radioArray);
    // A negative result means no radio matched, and the list stays at its first row.
    if (index >= 0) {
      mainActivity.channelList.setSelection(index);
    }
  }
}

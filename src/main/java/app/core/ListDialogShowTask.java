/*
 * Shows the given dialog, replaces its content with the list layout titled with the backup label,
 * and fills the list with a ChannelAdapter over channelJson. The list view is also kept in
 * activity.backupView.
 */
package app.core;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;

public final class ListDialogShowTask implements Runnable{
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final JSONArray channelJson;
    public ListDialogShowTask(MainActivity activity, AlertDialog dialog, JSONArray channelJson) {
        this.activity = activity;
        this.dialog = dialog;
        this.channelJson = channelJson;
    }
    @Override
    public void run() {
        dialog.show();
        // The layout is set after show(). An AlertDialog installs its own content when it is first
        // shown and would replace a layout set earlier.
        dialog.setContentView(R.layout.dialog_list_view);
        ((TextView) dialog.findViewById(R.id.listTitle)).setText(R.string.bf_item_backup);
        (activity.backupView = (ListView) dialog.findViewById(R.id.listSelector)).setAdapter(new ChannelAdapter(activity, channelJson, dialog));
    }
}

/*
 * Long-pressing any list row except the last opens the channel menu with the backup_menu resource;
 * returning true marks every long press as handled.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public class MenuLongClickListener implements AdapterView.OnItemLongClickListener {

    public final MainActivity activity;

    public MenuLongClickListener(MainActivity act) {
        activity = act;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        if (pos < parent.getCount() - 1)
            activity.showChannelMenu(view, R.menu.backup_menu);
        return true;
    }
}

/*
 * Listens for the system close-dialogs broadcast: the constructor builds a filter for that action,
 * and CloseDialogReceiver reads the broadcast's reason extra and logs it. When homeKeyListener is
 * set and the reason is homekey, it turns the menu off and records in AppState that home was
 * pressed; other reasons change nothing.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class SystemDialogWatcher {
    public final Context context;
    public final IntentFilter filter;
    public CloseDialogReceiver receiver;

    public ChannelCallback homeKeyListener;

    public SystemDialogWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
    }

    public class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.e("hg", "action:" + action + ",reason:" + reason);
                    // homeKeyListener is only tested for null here and is never called.
                    if (homeKeyListener != null) {
                        if (reason.equals("homekey")) {
                            AppState.menuEnabled = false;
                            AppState.homePressed = true;
                        } else if (reason.equals("recentapps")) {
                            // nothing is done for the recent apps button
                        }
                    }
                }
            }
        }
    }
}

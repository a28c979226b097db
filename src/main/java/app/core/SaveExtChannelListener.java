/*
 * Saves the currently scrolled-to channel under the name typed in the dialog. It appends a
 * name/url object, with the url taken from ChannelList.channels at AppState.scrollPos, to the
 * given JSON array. It then saves settings and, if the activity is alive, schedules a
 * MainRefresher onto the UI thread. The menu returns to its default even when saving fails.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ErrorLogger;

public final class SaveExtChannelListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameInput;
    public final JSONArray items;

    public SaveExtChannelListener(MainActivity activity, EditText name, JSONArray items) {
        this.activity = activity;
        this.nameInput = name;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        Activity activity = mainActivity;
        EditText nameInput = this.nameInput;
        JSONArray playlistItems = this.items;

        try {
            String channelName = nameInput.getText().toString();
            // scrollPos must be a valid index into channels; otherwise the exception is logged and
            // nothing is appended.
            String channelUrl = ChannelList.channels.get(AppState.scrollPos).videoUrl;
            JSONObject obj = new JSONObject();
            obj.put("name", channelName);
            obj.put("url", channelUrl);
            playlistItems.put(obj);
            mainActivity.saveSettings();
            final Runnable runnable = new MainRefresher(mainActivity);
            if (AppUtils.isActivityAlive(mainActivity)) {
                ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
                executor.setRemoveOnCancelPolicy(true);
                executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                TimeUnit unit = TimeUnit.MILLISECONDS;
                executor.setKeepAliveTime(0L, unit);
                executor.schedule(new Runnable() {
                    @Override
                    public final void run() {
                        // MainRefresher runs on the UI thread through runOnUiThread, not on the
                        // executor's own thread.
                        activity.runOnUiThread(runnable);
                    }
                }, 0L, unit);
                executor.shutdown();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error adding ext channel: "), true);
        }
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}

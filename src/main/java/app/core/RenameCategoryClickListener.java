/*
 * Dialog OK handler for renaming a category. It shows buffering and, if the activity is still
 * alive, hands a RenameCategoryTask to a one-thread executor that posts it to the UI thread with
 * zero delay. The task hides buffering when it ends. The menu flag is reset to its default at
 * once, before the rename has run.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galletor.ace.MainActivity;

public final class RenameCategoryClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final String oldName;

    public RenameCategoryClickListener(MainActivity activity, EditText editText, String oldName) {
        this.activity = activity;
        this.input = editText;
        this.oldName = oldName;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        Activity hostActivity = activity;
        EditText editText = this.input;
        String oldName = this.oldName;
        activity.setBufferingVisible(true, "");
        Runnable renameCategoryTask = new RenameCategoryTask(activity, editText, oldName);
        // When the activity is not alive nothing is scheduled, and buffering stays visible because
        // only the task hides it.
        if (AppUtils.isActivityAlive(activity)) {
            // Post the rename to the UI thread from a one-shot executor
            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
            scheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            scheduledThreadPoolExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // With a zero keep-alive, the pool thread ends once the task has run.
            scheduledThreadPoolExecutor.setKeepAliveTime(0, unit);
            scheduledThreadPoolExecutor.schedule(() -> {
                hostActivity.runOnUiThread(renameCategoryTask);
            }, 0, unit);
            // Shutdown drops only delayed tasks whose delay is still positive, so this zero-delay
            // task still runs and the executor then terminates.
            scheduledThreadPoolExecutor.shutdown();
        }
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}

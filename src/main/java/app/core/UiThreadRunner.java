package app.core;

import android.app.Activity;

/**
 * The action is posted to the UI thread only while the activity is still valid. Otherwise the
 * scheduler is cancelled instead of running the action.
 */
public final class UiThreadRunner implements Runnable {
    public final DelayedTaskScheduler scheduler;
    public final Activity activity;
    public final Runnable action;

    public UiThreadRunner(DelayedTaskScheduler scheduler, Activity activity, Runnable action) {
        this.scheduler = scheduler;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        DelayedTaskScheduler scheduler = this.scheduler;
        Activity activity = this.activity;
        Runnable action = this.action;
        if (AppUtils.isActivityAlive(activity)) {
            activity.runOnUiThread(action);
        } else {
            scheduler.cancelTask();
        }
    }
}

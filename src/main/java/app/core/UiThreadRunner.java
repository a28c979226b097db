package app.core;

import android.app.Activity;

/**
 * The action is posted to the UI thread only while the activity is still valid. Otherwise the
 * loader is cancelled instead of running the action.
 */
public final class UiThreadRunner implements Runnable {
    public final DelayedTaskScheduler loader;
    public final Activity activity;
    public final Runnable action;

    public UiThreadRunner(DelayedTaskScheduler loader, Activity activity, Runnable action) {
        this.loader = loader;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        DelayedTaskScheduler loader = this.loader;
        Activity activity = this.activity;
        Runnable action = this.action;
        if (AppUtils.isActivityAlive(activity)) {
            activity.runOnUiThread(action);
        } else {
            loader.cancelTask();
        }
    }
}

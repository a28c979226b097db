/*
 * Keeps at most one pending task per instance. Every scheduling call cancels the previous future,
 * shuts down the previous executor and creates a new single-thread ScheduledThreadPoolExecutor for
 * the new task. executor and future are shared by all the methods, so a later call always replaces
 * whatever an earlier call started.
 */
package app.core;

import android.app.Activity;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DelayedTaskScheduler {
    public ScheduledThreadPoolExecutor executor;
    public ScheduledFuture future;

    public void scheduleTask(Runnable task) {
        // cancel(true) may interrupt a task that is already running, and shutdownNow then drops
        // anything still queued on the old executor.
        if (this.future != null) {
            this.future.cancel(true);
        }
        if (this.executor != null) {
            this.executor.shutdownNow();
        }
        this.executor = new ScheduledThreadPoolExecutor(1);
        // With these policies, cancelled tasks leave the queue at once and nothing delayed or
        // periodic survives shutdownNow.
        this.executor.setRemoveOnCancelPolicy(true);
        this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        this.executor.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
        this.future = this.executor.schedule(task, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing unless AppUtils.isActivityAlive accepts the activity. When it does, the worker
     * thread runs at once and only posts uiTask to the UI thread through runOnUiThread.
     */
    public void scheduleOnUi(Activity activity, final Runnable uiTask) {
        if (AppUtils.isActivityAlive(activity)) {
            if (this.future != null) {
                this.future.cancel(true);
            }
            if (this.executor != null) {
                this.executor.shutdownNow();
            }
            this.executor = new ScheduledThreadPoolExecutor(1);
            this.executor.setRemoveOnCancelPolicy(true);
            this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            this.executor.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
            this.future = this.executor.schedule(() -> {
                activity.runOnUiThread(uiTask);
            }, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Only a null activity is rejected here; there is no liveness check. The delay is in
     * milliseconds, and the task is wrapped in a UiThreadRunner built with this scheduler and the
     * activity.
     */
    public void scheduleDelayed(Activity activity, final Runnable delayedTask, long delay) {
        if (activity != null) {
            if (this.future != null) {
                this.future.cancel(true);
            }
            if (this.executor != null) {
                this.executor.shutdownNow();
            }
            this.executor = new ScheduledThreadPoolExecutor(1);
            this.executor.setRemoveOnCancelPolicy(true);
            this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            this.executor.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
            this.future = this.executor.schedule(new UiThreadRunner(this, activity, delayedTask), delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Leaves both fields set. A later scheduling call cancels them again, and cancelling a future
     * that has already completed just returns false.
     */
    public void cancelTask() {
        if (this.future != null) {
            this.future.cancel(true);
        }
        if (this.executor != null) {
            this.executor.shutdownNow();
        }
    }
}

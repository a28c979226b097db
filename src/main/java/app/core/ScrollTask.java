package app.core;

import org.galletor.ace.MainFragment;

/**
 * Holds a target and a position and passes them on with a count of 1 when run.
 */
public final class ScrollTask implements Runnable {
    public final b.n.h.e0 target;

    public ScrollTask(b.n.h.e0 target, int position) {
        this.target = target;
        this.position = position;
    }

    public final int position;

    @Override
    public final void run() {
        DelayedTaskScheduler backgroundExecutor = MainFragment.backgroundExecutor;
        this.target.b.a.b(position, 1);
    }
}

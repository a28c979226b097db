package app.core;

/**
 * Calls J0 with the activity of the given FrameRateListener.
 */
public final class EpgInitRunnable implements Runnable {
    public final FrameRateListener task;

    @Override
    public final void run() {
        c.e.a.c.a_2.J0(this.task.activity);
    }

    public EpgInitRunnable(FrameRateListener task) {
        this.task = task;
    }
}

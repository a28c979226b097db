package app.core;

/**
 * Applies the display mode for the activity of the given FrameRateListener.
 */
public final class EpgInitRunnable implements Runnable {
    public final FrameRateListener task;

    @Override
    public final void run() {
        EpgLoader.applyDisplayMode(this.task.activity);
    }

    public EpgInitRunnable(FrameRateListener task) {
        this.task = task;
    }
}

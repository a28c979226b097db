package app.core;

/**
 * Applies the display mode for the activity of the given FrameRateListener.
 */
public final class EpgInitRunnable implements Runnable {
    public final FrameRateListener listener;

    @Override
    public final void run() {
        EpgLoader.applyDisplayMode(this.listener.activity);
    }

    public EpgInitRunnable(FrameRateListener listener) {
        this.listener = listener;
    }
}

package app.core;


public final class RefreshRunnable implements Runnable {
    public final FrameRateListener listener;

    public RefreshRunnable(FrameRateListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Applies the display mode for the listener's activity whenever this runs.
        EpgLoader.applyDisplayMode(this.listener.activity);
    }
}

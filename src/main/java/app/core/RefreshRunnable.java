package app.core;


public final class RefreshRunnable implements Runnable {
    public final FrameRateListener target;

    public RefreshRunnable(FrameRateListener controller) {
        this.target = controller;
    }

    @Override
    public final void run() {
        // Applies the display mode for the controller's activity whenever this runs.
        EpgLoader.applyDisplayMode(this.target.activity);
    }
}

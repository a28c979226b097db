/*
 * Runnable that calls EpgLoader.applyDisplayMode with the activity of the stored FrameRateListener
 * each time it runs; the mode choice itself happens there.
 */
package app.core;

/**
 * Applies the display mode for the activity of the given FrameRateListener.
 */
public final class DisplayModeTask implements Runnable {
    public final FrameRateListener listener;

    public DisplayModeTask(FrameRateListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Applies the display mode for the listener's activity whenever this runs.
        EpgLoader.applyDisplayMode(this.listener.activity);
    }
}

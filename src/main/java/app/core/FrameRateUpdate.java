package app.core;

import android.media.MediaFormat;


public final class FrameRateUpdate implements Runnable {
    public final MediaFormat format;
    public final FrameRateListener target;

    public FrameRateUpdate(FrameRateListener controller, MediaFormat mediaFormat) {
        this.target = controller;
        this.format = mediaFormat;
    }

    @Override
    public final void run() {
        FrameRateListener controller = this.target;
        MediaFormat mediaFormat = this.format;
        // Runs before the alive check, so it happens even after the activity is gone.
        controller.player.clearVideoFrameMetadataListener(controller);
        if (AppUtils.isActivityAlive(controller.activity)) {
            // The "frame-rate" value is normalized before it is reported, and only while the
            // activity is alive.
            controller.reportFrameRate(EpgLoader.normalizeFrameRate(mediaFormat.getFloat("frame-rate")));
        }
    }
}

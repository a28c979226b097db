package app.core;

import android.media.MediaFormat;

import app.epg.EpgLoader;

public final class FrameRateUpdate implements Runnable {
    public final MediaFormat format;
    public final PlayerController target;

    public FrameRateUpdate(PlayerController controller, MediaFormat mediaFormat) {
        this.target = controller;
        this.format = mediaFormat;
    }

    @Override
    public final void run() {
        PlayerController controller = this.target;
        MediaFormat mediaFormat = this.format;
        // Runs before the alive check, so it happens even after the activity is gone.
        controller.player.U(controller);
        if (AppUtils.isActivityAlive(controller.activity)) {
            // The "frame-rate" value is normalized before it is reported, and only while the
            // activity is alive.
            controller.reportFrameRate(EpgLoader.normalizeFrameRate(mediaFormat.getFloat("frame-rate")));
        }
    }
}

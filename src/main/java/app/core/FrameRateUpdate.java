/*
 * Delivers a decoded frame rate once. It unregisters the listener from its player's frame metadata
 * callbacks, then, only if the listener's activity is still alive, reports the normalized
 * "frame-rate" value from the MediaFormat.
 */
package app.core;

import android.media.MediaFormat;


public final class FrameRateUpdate implements Runnable {
    public final MediaFormat format;
    public final FrameRateListener listener;

    public FrameRateUpdate(FrameRateListener listener, MediaFormat mediaFormat) {
        this.listener = listener;
        this.format = mediaFormat;
    }

    @Override
    public final void run() {
        FrameRateListener listener = this.listener;
        MediaFormat mediaFormat = this.format;
        listener.player.clearVideoFrameMetadataListener(listener);
        if (AppUtils.isActivityAlive(listener.activity)) {
            listener.reportFrameRate(EpgLoader.normalizeFrameRate(mediaFormat.getFloat("frame-rate")));
        }
    }
}

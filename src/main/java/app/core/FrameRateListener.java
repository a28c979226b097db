package app.core;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import app.util.ErrorLogger;

import org.galletor.ace.PlayerActivity;

/**
 * Decides a video frame rate once per instance, either from the format or by timing decoded
 * frames, and hands the result to reportFrameRate through the handler.
 */
public final class FrameRateListener implements VideoFrameMetadataListener {
    public final Activity activity;
    public final SimpleExoPlayer player;
    public final Handler handler;
    public final String label;
    public final int sampleThreshold;
    public final int maxSampleCount;
    public final Runnable onFrameRate;
    public int frameCount;
    public long firstTimestamp;
    public boolean reported;

    public FrameRateListener(Activity activity, SimpleExoPlayer player) {
        this.frameCount = 0;
        this.firstTimestamp = 0L;
        this.reported = false;
        this.activity = activity;
        this.player = player;
        this.handler = new Handler(player.getApplicationLooper());
        this.label = "";
        this.sampleThreshold = 10;
        this.maxSampleCount = 20;
        this.onFrameRate = null;
    }

    public FrameRateListener(Activity activity, SimpleExoPlayer player, Runnable onFrameRate) {
        this.frameCount = 0;
        this.firstTimestamp = 0L;
        this.reported = false;
        this.activity = activity;
        this.player = player;
        this.handler = new Handler(player.getApplicationLooper());
        this.label = "";
        this.sampleThreshold = 10;
        this.maxSampleCount = 20;
        this.onFrameRate = onFrameRate;
    }

    public FrameRateListener(Activity activity, SimpleExoPlayer player, boolean highSampling, String label) {
        this.frameCount = 0;
        this.firstTimestamp = 0L;
        this.reported = false;
        this.activity = activity;
        this.player = player;
        this.handler = new Handler(player.getApplicationLooper());
        this.label = label;
        // highSampling raises the reporting frame from 20 to 1010. The start timestamp is still
        // taken at frame 10, so the timed span grows from 10 to 1000 frames.
        this.sampleThreshold = highSampling ? 1000 : 10;
        this.maxSampleCount = this.sampleThreshold + 10;
        this.onFrameRate = null;
    }

    @Override
    public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long elapsedRealtimeUs, Format holder, MediaFormat format) {
        if (!this.reported) {
            // A frame rate in the format is used as it is; otherwise it is estimated from frame timestamps
            if (format != null && format.containsKey("frame-rate") && format.getFloat("frame-rate") > 0.0F) {
                this.reported = true;
                this.handler.post(new FrameRateUpdate(this, format));
                return;
            }

            // Frames 0 to 9 are skipped. The first timestamp is taken at frame 10, and the
            // timestamp at maxSampleCount is posted to FrameRateEstimateTask. With defaults that spans
            // 10 frame intervals.
            if (this.frameCount == 10) {
                this.firstTimestamp = presentationTimeUs;
            }

            if (this.frameCount == this.maxSampleCount) {
                this.reported = true;
                this.handler.post(new FrameRateEstimateTask(this, presentationTimeUs));
            }

            // The counter stops advancing once reported is set, because the whole body is guarded.
            ++this.frameCount;
        }
    }

    public final void reportFrameRate(float frameRate) {
        // With a callback, the rate goes only to lastFrameRate and the callback runs on the UI thread.
        // The PlayerActivity and caching paths are skipped.
        if (this.onFrameRate == null) {
            report:
            {
                Activity currentActivity = this.activity;
                // Inside PlayerActivity, the rate goes to lastPlayerFrameRate instead of lastFrameRate, and
                // nothing is logged or cached.
                if (currentActivity instanceof PlayerActivity) {
                    AppState.lastPlayerFrameRate = frameRate;
                    this.activity.runOnUiThread(new DisplayModeTask(this));
                    break report;
                }

                AppState.lastFrameRate = frameRate;
                AppUtils.logMessage(false, ErrorLogger.newMessage("Measured framerate ").append(AppState.lastFrameRate).append(" for ").append(this.label).toString());
                if (this.player.isPlaying() && frameRate > 0.0F) {
                    // The first two constructors set an empty label, so their rates are never
                    // added to frameRates. A failing put is logged and does not stop
                    // DisplayModeTask.
                    if (this.label != null && !this.label.isEmpty()) {
                        try {
                            AppUtils.logMessage(false, "Adding framerate " + frameRate + " for " + this.label + " to the list");
                            AppState.frameRates.put(this.label, frameRate);
                        } catch (Exception e) {
                            ErrorLogger.logError(e, ErrorLogger.newMessage("Error adding refresh rate to the list: "), true);
                        }
                    }

                    this.activity.runOnUiThread(new DisplayModeTask(this));
                }
            }
        } else {
            AppState.lastFrameRate = frameRate;
            this.activity.runOnUiThread(this.onFrameRate);
        }
    }
}

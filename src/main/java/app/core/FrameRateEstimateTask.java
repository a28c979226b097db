/*
 * Runnable that closes a frame-rate measurement: it holds the FrameRateListener that sampled
 * frames and the timestamp of the last one, detaches that listener from its player, and turns the
 * time since listener.firstTimestamp into a rate normalized by EpgLoader.normalizeFrameRate before
 * handing it back to the listener.
 */
package app.core;

public final class FrameRateEstimateTask implements Runnable
{
    public final FrameRateListener listener;
    public final long timestamp;
    
    public FrameRateEstimateTask ( FrameRateListener listener, long timestamp )
    {
        this.listener = listener;
        this.timestamp = timestamp;
    }
    
    @Override
    public final void run ()
    {
        FrameRateListener listener = this.listener;
        long timestamp = this.timestamp;
        
        // Detached first and unconditionally, so frame callbacks stop even when the activity is
        // gone and no rate is reported.
        listener.player.clearVideoFrameMetadataListener ( listener );
        // The rate is reported only while the activity is alive.
        if ( AppUtils.isActivityAlive ( listener.activity ) )
        {
            // sampleThreshold × 10^6 / elapsed, rounded to two decimals: threshold 100 over an
            // elapsed 3,000,000 gives 33.33.
            float frameRate = (float) Math.round (
                    listener.sampleThreshold * 1.0E8F / (timestamp - listener.firstTimestamp) ) /
                              100.0F;
            listener.reportFrameRate ( EpgLoader.normalizeFrameRate ( frameRate ) );
        }
    }
}

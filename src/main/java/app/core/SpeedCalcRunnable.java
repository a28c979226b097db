package app.core;

public final class SpeedCalcRunnable implements Runnable
{
    public final FrameRateListener progressTask;
    public final long timestamp;
    
    public SpeedCalcRunnable ( FrameRateListener progressTask, long timestamp )
    {
        this.progressTask = progressTask;
        this.timestamp = timestamp;
    }
    
    @Override
    public final void run ()
    {
        FrameRateListener progressTask = this.progressTask;
        long timestamp = this.timestamp;
        
        progressTask.player.clearVideoFrameMetadataListener ( progressTask );
        // The rate is reported only while the activity is alive.
        if ( AppUtils.isActivityAlive ( progressTask.activity ) )
        {
            // sampleThreshold × 10^6 / elapsed, rounded to two decimals: threshold 100 over an
            // elapsed 3,000,000 gives 33.33.
            float frameRate = (float) Math.round (
                    progressTask.sampleThreshold * 1.0E8F / (timestamp - progressTask.firstTimestamp) ) /
                              100.0F;
            progressTask.reportFrameRate ( EpgLoader.normalizeFrameRate ( frameRate ) );
        }
    }
}

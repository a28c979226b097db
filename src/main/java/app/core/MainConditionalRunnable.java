package app.core;

import org.galletor.ace.MainActivity;

/**
 * When unlocked, plays the channel at position directly. Otherwise runs the callback, which must not
 * be null here.
 */
public final class MainConditionalRunnable implements Runnable
{
    public final MainActivity activity;
    public final int position;
    public final Runnable callback;
    
    public MainConditionalRunnable ( MainActivity activity, int position, Runnable callback )
    {
        this.activity = activity;
        this.position = position;
        this.callback = callback;
    }
    
    @Override
    public final void run ()
    {
        MainActivity activity = this.activity;
        int position = this.position;
        Runnable callback = this.callback;
        
        if ( AppState.unlocked )
        {
            activity.startChannel ( position );
        }
        else
        {
            callback.run ();
        }
    }
}

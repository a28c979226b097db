/*
 * Runnable that, when run, calls showBrowsingLayout on its MainActivity with true and a null
 * second argument; nothing is checked first.
 */
package app.core;

import org.galletor.ace.MainActivity;

/**
 * Switches the main activity to its browsing layout when run.
 */
public final class ShowBrowsingLayoutTask implements Runnable
{
    public final MainActivity activity;
    
    public ShowBrowsingLayoutTask ( MainActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void run ()
    {
        activity.showBrowsingLayout ( true, null );
    }
}

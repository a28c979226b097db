/*
 * Runnable that makes the given view visible when run, for posting to the UI thread.
 */
package app.core;

import android.view.View;

public final class ViewShowRunnable implements Runnable
{
    public final View view;
    
    public ViewShowRunnable ( View view )
    {
        this.view = view;
    }
    
    @Override
    public final void run ()
    {
        View view = this.view;
        view.setVisibility ( View.VISIBLE );
    }
}

/*
 * Tells the playlist view's adapter that its data changed so the list redraws; the adapter must be
 * a BaseAdapter or the cast fails.
 */
package app.core;

import android.widget.BaseAdapter;

import org.galletor.ace.MainActivity;

public final class MainAdapterRefreshRunnable implements Runnable
{
    public final MainActivity activity;
    
    public MainAdapterRefreshRunnable ( MainActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void run ()
    {
        ((BaseAdapter) activity.playlistView.getAdapter ()).notifyDataSetChanged ();
    }
}

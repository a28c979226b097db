/*
 * Long-pressing a grid item toggles the preview window: it opens for the pressed position unless
 * it is already visible, in which case it closes.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import org.galletor.ace.GridActivity;

public final class GridItemLongClickListener implements AdapterView.OnItemLongClickListener
{
    public final GridActivity activity;
    
    public GridItemLongClickListener ( GridActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final boolean onItemLongClick ( final AdapterView < ? > parent, final View view, final int position,
                                          final long id )
    {
        GridActivity activity = this.activity;
        
        // Any state other than VISIBLE, including GONE, counts as closed.
        if ( activity.previewWindow.getVisibility ( ) != View.VISIBLE )
        {
            activity.setPreviewVisible ( true, position );
        }
        else
        {
            activity.setPreviewVisible ( false, 0 );
        }
        
        // Returning true consumes the long press.
        return true;
    }
}

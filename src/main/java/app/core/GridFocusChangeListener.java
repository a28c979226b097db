/*
 * When the watched field gains focus, expands the grid's search view, refills it with the
 * activity's stored query and raises the soft keyboard; losing focus does nothing.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.galletor.ace.GridActivity;

public final class GridFocusChangeListener implements View.OnFocusChangeListener
{
    public final GridActivity activity;
    
    public GridFocusChangeListener ( GridActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onFocusChange ( View field, boolean hasFocus )
    {
        GridActivity activity = this.activity;
        if ( hasFocus )
        {
            activity.searchView.setIconified ( false );
            // The false argument puts the query text back without submitting it.
            activity.searchView.setQuery ( activity.searchQuery, false );
            InputMethodManager imm = ( InputMethodManager ) activity.getSystemService ( Context.INPUT_METHOD_SERVICE );
            if ( imm != null )
            {
                imm.showSoftInput ( field, 0 );
            }
        }
    }
}

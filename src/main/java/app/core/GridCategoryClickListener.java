/*
 * Click handler for a GridActivity's category list, run in a fixed order: store the clicked
 * position as selectedCategoryIndex, redraw the category list, update catLabel with the selected
 * category, refilter displayedMovies by it, redraw the grid, then move focus to the first movie.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.galletor.ace.GridActivity;
import org.galletor.ace.R;

/**
 * Selecting a category refreshes the list highlight, the category label and the grid's filtered
 * movies.
 */
public final class GridCategoryClickListener implements AdapterView.OnItemClickListener
{
    public final GridActivity activity;
    
    public GridCategoryClickListener ( GridActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onItemClick ( AdapterView < ? > parent, View view, int position, long id )
    {
        GridActivity activity = this.activity;
        // Stored before any refresh, so every step below runs with the new position already in
        // place.
        activity.selectedCategoryIndex = position;
        ((BaseAdapter) activity.categoryList.getAdapter ()).notifyDataSetChanged ();
        ((TextView) activity.findViewById ( R.id.catLabel ))
                .setText ( activity.getSelectedCategory () );
        activity.displayedMovies = activity.filterByCategory ( activity.getSelectedCategory () );
        // The grid adapter is notified only after displayedMovies is replaced, and its count is
        // read only after that notification.
        activity.gridAdapter.notifyDataSetChanged ();
        // Focus moves to the first movie only when the grid exists and the filtered list is not
        // empty.
        if ( activity.movieGrid != null && activity.gridAdapter.getCount () > 0 )
        {
            activity.movieGrid.setSelection ( 0 );
            activity.movieGrid.requestFocus ();
        }
    }
}

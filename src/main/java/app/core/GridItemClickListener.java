/*
 * Toggles the clicked item's favTag in the shared AppState.favoriteKeys: it removes the tag if
 * present and adds it otherwise, then tells the grid adapter to redraw. favoriteKeys must be
 * non-null.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import org.galletor.ace.GridActivity;

public final class GridItemClickListener implements AdapterView.OnItemClickListener {
  public final GridActivity activity;

  public GridItemClickListener(GridActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    GridActivity gridActivity = activity;
    // position indexes displayedMovies, so the adapter must show that same list in the same order.
    String key = gridActivity.displayedMovies.get(position).favTag;
    if (AppState.favoriteKeys.contains(key)) {
      AppState.favoriteKeys.remove(key);
    } else {
      AppState.favoriteKeys.add(key);
    }
    gridActivity.gridAdapter.notifyDataSetChanged();
  }
}

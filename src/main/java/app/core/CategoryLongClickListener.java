/*
 * Handles a long press on a category header: it casts the header presenter's context to
 * MainActivity and opens the category menu anchored at the pressed view. Returning true marks the
 * press as consumed.
 */
package app.core;

import android.view.View;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;
import org.galletor.ace.R;

public final class CategoryLongClickListener implements View.OnLongClickListener
{
    public final MainFragment.HeaderPresenter holder;
    
    public CategoryLongClickListener(final MainFragment.HeaderPresenter holder) {
        this.holder = holder;
    }
    
    @Override
    public final boolean onLongClick(final View view) {
        ((MainActivity)this.holder.context).showChannelMenu(view, R.menu.category_menu);
        return true;
    }
}

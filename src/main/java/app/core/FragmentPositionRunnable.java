/*
 * Tells the ListRow's adapter that its first position items changed so their views rebind. The
 * second argument is a count, so a position of 5 refreshes items 0 to 4.
 */
package app.core;

import androidx.leanback.widget.ListRow;


public final class FragmentPositionRunnable implements Runnable
{
    public final ListRow fragment;
    public final int position;
    
    public FragmentPositionRunnable(final ListRow fragment, final int position) {
        this.fragment = fragment;
        this.position = position;
    }
    
    @Override
    public final void run() {
        final ListRow fragment = this.fragment;
        final int position = this.position;
        fragment.getAdapter().notifyItemRangeChanged(0, position);
    }
}

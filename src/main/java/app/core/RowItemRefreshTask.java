/*
 * Runnable that tells the adapter of a leanback ListRow that the one item at position changed.
 */
package app.core;

import androidx.leanback.widget.ListRow;


/**
 * Holds a target and a position and passes them on with a count of 1 when run.
 */
public final class RowItemRefreshTask implements Runnable {
    public final ListRow target;

    public RowItemRefreshTask(ListRow target, int position) {
        this.target = target;
        this.position = position;
    }

    public final int position;

    @Override
    public final void run() {
        // The adapter is fetched at run time, not at construction.
        this.target.getAdapter().notifyItemRangeChanged(position, 1);
    }
}

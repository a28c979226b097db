/*
 * Runnable that replays a row selection. When run, it asks the rows fragment of
 * fragmentHolder.fragment to select position index, passing flag as the smooth-scroll argument and
 * callback as the task for the selected item's view holder. The fragment is read at run time, so
 * the call targets whichever fragment the holder has then.
 */
package app.core;

import androidx.leanback.widget.ListRowPresenter;

public final class DeferredFragmentCall implements Runnable {
    public final FragmentTransitionCallback fragmentHolder;
    public final int index;
    public final boolean flag;
    public final ListRowPresenter.SelectItemViewHolderTask callback;

    @Override
    public final void run() {
        // The main fragment must be a RowsSupportFragment. Otherwise null is dereferenced and run
        // throws.
        fragmentHolder.fragment.getRowsSupportFragment().setSelectedPosition(index, flag, callback);
    }

    public DeferredFragmentCall(FragmentTransitionCallback fragmentHolder, int index, boolean flag, ListRowPresenter.SelectItemViewHolderTask callback) {
        this.fragmentHolder = fragmentHolder;
        this.index = index;
        this.flag = flag;
        this.callback = callback;
    }
}

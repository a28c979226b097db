/*
 * Listens for the end of the browse fragment's headers transition. When the transition ends with
 * headers hidden (b false), it posts a DeferredFragmentCall with the stored position, focus flag
 * and select task to the UI thread. In both cases the fragment's regular transitionListener is set
 * back, so this listener handles a single transition.
 */
package app.core;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRowPresenter;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;

public class FragmentTransitionCallback extends BrowseSupportFragment.BrowseTransitionListener {
    public final MainFragment fragment;
    public final MainActivity activity;
    public final int position;
    public final boolean forceFocus;
    public final ListRowPresenter.SelectItemViewHolderTask callback;

    public FragmentTransitionCallback(MainFragment fragment, MainActivity activity, int position, boolean forceFocus, ListRowPresenter.SelectItemViewHolderTask callback) {
        this.fragment = fragment;
        this.activity = activity;
        this.position = position;
        this.forceFocus = forceFocus;
        this.callback = callback;
    }

    @Override
    public void onHeadersTransitionStop(boolean b) {
        if (!b) {
            AppUtils.runOnUiThreadIfAlive(activity, new DeferredFragmentCall(this , position, forceFocus, callback));
        }
        // transitionListener is reinstated as the transition listener for both flag values.
        fragment.setBrowseTransitionListener(fragment.transitionListener);
    }
}

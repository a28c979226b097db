package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;

import androidx.leanback.widget.ListRowPresenter;

/**
 * Applies a row selection and then either focuses directly or stores a pending transition,
 * depending on the first-run flag. The pending transition is the fragment's browse transition
 * listener (FragmentTransitionCallback puts transitionListener back when it has run).
 */
public final class PresentFragmentTask implements Runnable {
    public final MainFragment fragment;
    public final ListRowPresenter.SelectItemViewHolderTask callback;
    public final MainActivity activity;
    public final int position;
    public final boolean enabled;
    public final boolean focused;

    public PresentFragmentTask(MainFragment fragment, int position, boolean enabled, boolean focused, MainActivity activity, ListRowPresenter.SelectItemViewHolderTask callback) {
        this.fragment = fragment;
        this.position = position;
        this.enabled = enabled;
        this.focused = focused;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MainFragment fragment = this.fragment;
        int position = this.position;
        boolean enabled = this.enabled;
        boolean focused = this.focused;
        MainActivity activity = this.activity;
        ListRowPresenter.SelectItemViewHolderTask callback = this.callback;
        boolean enabledValue = true;
        fragment.setSelectedPosition(position, enabled);
        // Only the first run without focus requests focus directly; every other run stores a
        // pending transition.
        if (MainFragment.sFirstRun && !focused) {
            fragment.getHeadersSupportFragment().requireView().requestFocus();
        } else {
            fragment.setBrowseTransitionListener(new FragmentTransitionCallback(fragment, activity, position, enabled, callback));
        }
        // While the headers show, the item is selected by the pending transition listener once the
        // rows are shown; otherwise it is selected at once.
        if (fragment.isShowingHeaders()) {
            // Passes true only on the first run without focus, matching the branch above.
            fragment.startHeadersTransition(!MainFragment.sFirstRun || focused ? false : enabledValue);
        } else {
            fragment.getRowsSupportFragment().setSelectedPosition(position, enabled, callback);
        }
        // Cleared last so both checks above read the same first-run value.
        MainFragment.sFirstRun = false;
    }
}

package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;

import b.l.b.m;
import b.n.c.f_2.w;
import b.n.c.n;
import b.n.h.f0.d_2;

/**
 * Applies a row selection and then either focuses directly or stores a pending transition,
 * depending on the first-run flag.
 */
public final class PresentFragmentTask implements Runnable {
    public final MainFragment fragment;
    public final d_2 callback;
    public final MainActivity activity;
    public final int position;
    public final boolean enabled;
    public final boolean focused;

    public PresentFragmentTask(MainFragment fragment, int position, boolean enabled, boolean focused, MainActivity activity, d_2 callback) {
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
        d_2 callback = this.callback;
        w presenter = fragment.rowPresenter;
        boolean enabledValue = true;
        presenter.a(position, 1, enabled);
        // Only the first run without focus requests focus directly; every other run stores a
        // pending transition.
        if (MainFragment.sFirstRun && !focused) {
            fragment.D0.B0().requestFocus();
        } else {
            fragment.pendingTransition = new FragmentTransitionCallback(fragment, activity, position, enabled, callback);
        }
        if (fragment.readyToTransition) {
            // Passes true only on the first run without focus, matching the branch above.
            fragment.setRowFocus(!MainFragment.sFirstRun || focused ? false : enabledValue);
        } else {
            m currentFragment = fragment.C0;
            (currentFragment instanceof n ? (n) currentFragment : null).Z0(position, enabled, callback);
        }
        // Cleared last so both checks above read the same first-run value.
        MainFragment.sFirstRun = false;
    }
}

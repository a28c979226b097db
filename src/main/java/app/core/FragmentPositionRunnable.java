package app.core;

import org.galletor.ace.MainFragment;

/**
 * Holds a fragment and a position so the call can run later on whatever thread executes this
 * Runnable.
 */
public final class FragmentPositionRunnable implements Runnable
{
    public final b.n.h.e0 fragment;
    public final int position;
    
    public FragmentPositionRunnable(final b.n.h.e0 fragment, final int position) {
        this.fragment = fragment;
        this.position = position;
    }
    
    @Override
    public final void run() {
        final b.n.h.e0 fragment = this.fragment;
        final int position = this.position;
        final FragmentState fragmentState = MainFragment.fragmentState;
        fragment.b.a.b(0, position);
    }
}

package app.core;

/**
 * Runs a call later with the stored index, flag and callback on the holder's parent fragment.
 */
public final class DeferredFragmentCall implements Runnable {
    public final FragmentTransitionCallback fragmentHolder;
    public final int index;
    public final boolean flag;
    public final b.n.h.f0.d_2 callback;

    @Override
    public final void run() {
        // The parent must be a b.n.c.n. Otherwise null is dereferenced and run throws.
        b.l.b.m parentFragment = fragmentHolder.fragment.C0;
        (parentFragment instanceof b.n.c.n ? (b.n.c.n) parentFragment : null).Z0(index, flag, callback);
    }

    public DeferredFragmentCall(FragmentTransitionCallback fragmentHolder, int index, boolean flag, b.n.h.f0.d_2 callback) {
        this.fragmentHolder = fragmentHolder;
        this.index = index;
        this.flag = flag;
        this.callback = callback;
    }
}

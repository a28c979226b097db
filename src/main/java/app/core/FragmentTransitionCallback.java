package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;

/**
 * Posts DeferredFragmentCall when the flag is false.
 */
public class FragmentTransitionCallback extends b.n.c.f_2.l {
    public final MainFragment fragment;
    public final MainActivity activity;
    public final int position;
    public final boolean forceFocus;
    public final b.n.h.f0.d_2 callback;

    public FragmentTransitionCallback(MainFragment fragment, MainActivity activity, int position, boolean forceFocus, b.n.h.f0.d_2 callback) {
        this.fragment = fragment;
        this.activity = activity;
        this.position = position;
        this.forceFocus = forceFocus;
        this.callback = callback;
    }

    @Override
    public void b(boolean b) {
        if (!b) {
            AppUtils.runOnUiThread2(activity, new DeferredFragmentCall(this , position, forceFocus, callback));
        }
        // rowSelectionCallback is reinstated on fragment.h1 for both flag values.
        fragment.h1 = fragment.rowSelectionCallback;
    }
}

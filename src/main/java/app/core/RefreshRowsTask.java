package app.core;

import android.view.View;

import b.n.c.g_2;
import b.n.h.i0;
import b.n.h.r0;
import b.n.h.s0;
import b.n.h.y;

import org.galletor.ace.MainFragment;
import org.galletor.ace.R;

/**
 * Binds the rows adapter to the fragment and clears padding on the browse headers.
 */
public final class RefreshRowsTask implements Runnable {
    public final MainFragment fragment;

    public RefreshRowsTask(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        MainFragment fragment = this.fragment;
        i0 rowsAdapter = fragment.rowsAdapter;
        fragment.G0 = rowsAdapter;
        View view = null;
        if (rowsAdapter == null) {
            fragment.H0 = null;
        } else {
            s0 selector = rowsAdapter.b;
            // The adapter must have a presenter selector; a null one throws.
            if (selector == null) {
                throw new IllegalArgumentException("Adapter.getPresenterSelector() is null");
            }
            // Wrapping runs only when the selector differs from the one stored last time, so
            // repeated runs don't append a second extra presenter.
            if (selector != fragment.H0) {
                fragment.H0 = selector;
                // Wrap the selector's presenters with one extra presenter appended
                r0[] presenters = selector.b();
                y extraPresenter = new y();
                // Example: 3 presenters become an array of 4 with the new presenter at index 3.
                int newLength = presenters.length + 1;
                r0[] newPresenters = new r0[newLength];
                System.arraycopy(presenters, 0, newPresenters, 0, presenters.length);
                newPresenters[newLength - 1] = extraPresenter;
                fragment.G0.c(new g_2(fragment, selector, extraPresenter, newPresenters));
            }
        }
        // Both calls run only while fragment.H is non-null.
        if (fragment.H != null) {
            fragment.g1();
            fragment.D0.Q0(fragment.G0);
        }
        View root = fragment.H;
        if (root != null) {
            view = root.findViewById(R.id.browse_headers);
        }
        // Padding is zeroed on the headers view and its parent; a missing view is skipped.
        if (view != null) {
            ((View) view.getParent()).setPadding(0, 0, 0, 0);
            view.setPadding(0, 0, 0, 0);
            view.getLayoutParams();
        }
    }
}

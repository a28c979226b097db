/*
 * Sets the fragment's rows adapter again, then clears the padding of the browse headers view and
 * of its parent. The padding step runs only when both the fragment view and the headers view are
 * found.
 */
package app.core;

import android.view.View;

import org.galletor.ace.MainFragment;
import org.galletor.ace.R;

public final class RefreshRowsTask implements Runnable {
    public final MainFragment fragment;

    public RefreshRowsTask(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        MainFragment fragment = this.fragment;
        fragment.setAdapter(fragment.rowsAdapter);
        View view = null;
        View root = fragment.getView();
        // getView is null when the fragment has no view, and then only the adapter is set.
        if (root != null) {
            view = root.findViewById(R.id.browse_headers);
        }
        if (view != null) {
            ((View) view.getParent()).setPadding(0, 0, 0, 0);
            view.setPadding(0, 0, 0, 0);
            view.getLayoutParams();
        }
    }
}

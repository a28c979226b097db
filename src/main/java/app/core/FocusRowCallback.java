package app.core;

import android.view.View;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;

/**
 * Selects a row through the row view holder, then asks for focus.
 */
public class FocusRowCallback extends b.n.h.f0.d_2 {
    public final boolean forceFocus;
    public final MainActivity activity;

    public FocusRowCallback(MainFragment rowsSupportFragment, int index, boolean b, MainActivity activity) {
        super(index);
        forceFocus = b;
        this.activity = activity;
    }

    @Override
    public void a(b.n.h.r0.a_2 viewHolder) {

        if (viewHolder instanceof b.n.h.f0.e_2) {
            b.n.h.e_2 e = ((b.n.h.f0.e_2) viewHolder).n;

            if (b) {
                e.z0(a, null);

            } else {
                e.y0(a, null);

            }
        }


        // Focus is skipped on the first run unless forceFocus is set. The request is posted to the
        // UI thread.
        if (!MainFragment.sFirstRun || forceFocus) {
            if (viewHolder != null && viewHolder.a != null) {
                View view = viewHolder.a;
                AppUtils.runOnUiThread2(activity, () -> view.requestFocus());
            }

        }
    }
}

/*
 * Leanback row task that moves a list row's selection to the requested item, either smoothly or at
 * once. It then requests focus on the row's view through the UI thread. The focus step is skipped
 * while MainFragment.sFirstRun is true, unless forceFocus was passed.
 */
package app.core;

import android.view.View;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;

public class FocusRowCallback extends ListRowPresenter.SelectItemViewHolderTask {
    public final boolean forceFocus;
    public final MainActivity activity;

    /**
     * rowsSupportFragment is not stored; index is the item's position within the row, and b
     * becomes forceFocus.
     */
    public FocusRowCallback(MainFragment rowsSupportFragment, int index, boolean b, MainActivity activity) {
        super(index);
        forceFocus = b;
        this.activity = activity;
    }

    @Override
    public void run(Presenter.ViewHolder viewHolder) {

        // Only ListRowPresenter holders have a grid to select in; other holders still reach the
        // focus step below.
        if (viewHolder instanceof ListRowPresenter.ViewHolder) {
            BaseGridView e = ((ListRowPresenter.ViewHolder) viewHolder).getGridView();

            if (isSmoothScroll()) {
                e.setSelectedPositionSmooth(getItemPosition(), null);

            } else {
                e.setSelectedPosition(getItemPosition(), null);

            }
        }


        // On the first run, focus is requested only when forced; the selection above has already
        // been applied either way.
        if (!MainFragment.sFirstRun || forceFocus) {
            if (viewHolder != null && viewHolder.view != null) {
                View view = viewHolder.view;
                AppUtils.runOnUiThreadIfAlive(activity, () -> view.requestFocus());
            }

        }
    }
}

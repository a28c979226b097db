package app.core;

import android.content.DialogInterface;

import java.util.List;

import org.galletor.ace.MyTrackSelectionView;

/**
 * Applies the chosen overrides to the selected renderer and disables every other renderer of the
 * same type.
 */
public final class TrackSelectionClickListener implements DialogInterface.OnClickListener {
    public final TrackSelectionDialogBuilder presenter;
    public final MyTrackSelectionView trackView;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TrackSelectionDialogBuilder presenter = this.presenter;
        MyTrackSelectionView trackView = this.trackView;
        TrackSelectionDialogBuilder.SelectionListener listener = presenter.selectionListener;
        int groupIndex = trackView.selectedIndex;
        List<c.e.a.a.t2.f_2.e_2> overrides = trackView.getOverrides();
        TrackSelectionHolder holder = (TrackSelectionHolder) listener;
        TrackSelectionDialogBuilder player = holder.player;
        c.e.a.a.t2.f_2.c_2 parametersBuilder = holder.listener;
        int type = holder.index;
        c.e.a.a.t2.f_2 selector = holder.source;
        // selectedIndex is used as the renderer index into trackGroups.
        c.e.a.a.r2.v0 group = player.trackGroups.d[groupIndex];
        int i = 0;
        while (true) {
            c.e.a.a.t2.j.a_2 groupArray = player.trackGroups;
            if (i >= groupArray.a) {
                // Runs after the loop, on top of the disables already built up. It enables the
                // selected renderer with only the first override, or with none.
                selector.i(c.d.a.l.z(parametersBuilder, groupIndex, group, false, overrides.isEmpty() ? null : overrides.get(0)));
                return;
            }
            // Other renderers of the same type are disabled
            if (groupArray.c_4[i] == type && i != groupIndex) {
                // The builder is reassigned so each disable carries into the next call.
                parametersBuilder = c.d.a.l.z(parametersBuilder, i, groupArray.d[i], true, null);
            }
            i++;
        }
    }

    public TrackSelectionClickListener(TrackSelectionDialogBuilder presenter,  MyTrackSelectionView trackView) {
        this.presenter = presenter;
        this.trackView = trackView;
    }
}

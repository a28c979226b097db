/*
 * Applies the track choice from a selection dialog when its button is clicked. It reads the
 * renderer index from the dialog and the overrides from the view, disables every other renderer of
 * the holder's track type, then enables the chosen renderer with the first override. The combined
 * parameters are sent to the track selector in a single call.
 */
package app.core;

import android.content.DialogInterface;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;

import java.util.List;

import org.galletor.ace.MyTrackSelectionView;

public final class TrackSelectionClickListener implements DialogInterface.OnClickListener {
    public final TrackSelectionDialogBuilder presenter;
    public final MyTrackSelectionView trackView;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TrackSelectionDialogBuilder presenter = this.presenter;
        MyTrackSelectionView trackView = this.trackView;
        TrackSelectionDialogBuilder.SelectionListener listener = presenter.selectionListener;
        int groupIndex = presenter.selectedIndex;
        List<DefaultTrackSelector.SelectionOverride> overrides = trackView.getOverrides();
        // The dialog's listener must be a TrackSelectionHolder, which supplies the selector, the
        // starting parameters and the track type.
        TrackSelectionHolder holder = (TrackSelectionHolder) listener;
        TrackSelectionDialogBuilder builder = holder.builder;
        DefaultTrackSelector.Parameters parametersBuilder = holder.parameters;
        int type = holder.trackType;
        DefaultTrackSelector selector = holder.selector;
        TrackGroupArray group = builder.trackGroups.getTrackGroups(groupIndex);
        // Example: with renderers video, audio, audio, text, track type audio and index 1, only
        // renderer 2 is disabled.
        int i = 0;
        while (true) {
            MappingTrackSelector.MappedTrackInfo groupArray = builder.trackGroups;
            if (i >= groupArray.getRendererCount()) {
                // An empty override list passes null, so the renderer is enabled without an
                // override; any overrides after the first are dropped.
                selector.setParameters(TrackSelectionUtil.updateParametersWithOverride(parametersBuilder, groupIndex, group, false, overrides.isEmpty() ? null : overrides.get(0)));
                return;
            }
            // Other renderers of the same type are disabled
            if (groupArray.getRendererType(i) == type && i != groupIndex) {
                // The parameters are reassigned so each disable carries into the next call.
                parametersBuilder = TrackSelectionUtil.updateParametersWithOverride(parametersBuilder, i, groupArray.getTrackGroups(i), true, null);
            }
            i++;
        }
    }

    public TrackSelectionClickListener(TrackSelectionDialogBuilder presenter,  MyTrackSelectionView trackView) {
        this.presenter = presenter;
        this.trackView = trackView;
    }
}

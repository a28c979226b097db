/*
 * Gathers what a single-choice track dialog needs for one renderer type. That is the
 * DefaultTrackSelector's mapped track info, the index of the last enabled renderer of that type,
 * and that renderer's current selection override. createSelectionListener then sets up a
 * MyTrackSelectionView inside a given dialog view from these values. It returns a click listener
 * bound to this builder and that view, for use as the dialog's positive button. trackNameProvider
 * may be set between construction and that call to change how tracks are labelled.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackNameProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.galletor.ace.MyTrackSelectionView;
import org.galletor.ace.R;

public class TrackSelectionDialogBuilder {
    public final Context context;
    public final CharSequence title;
    public final MappingTrackSelector.MappedTrackInfo trackGroups;
    /**
     * Holds the value compared with getRendererType, not a position; the matching position is kept
     * in selectedIndex.
     */
    public final int rendererIndex;
    public final SelectionListener selectionListener;
    /**
     * Stays -1 when no enabled renderer has the requested type. overrides is then left null, and
     * createSelectionListener uses an empty list instead.
     */
    public int selectedIndex;
    public List<DefaultTrackSelector.SelectionOverride> overrides;
    public TrackNameProvider trackNameProvider;

    public TrackSelectionDialogBuilder(Context context, CharSequence title, DefaultTrackSelector selectorInstance, int rendererIndex) {
        this.selectedIndex = -1;
        this.context = context;
        this.title = title;
        this.trackGroups = selectorInstance.getCurrentMappedTrackInfo();
        // Construction throws if the selector has no mapped tracks yet.
        Objects.requireNonNull(this.trackGroups);
        this.rendererIndex = rendererIndex;
        DefaultTrackSelector.Parameters parameters = selectorInstance.getParameters();

        int i;
        for (i = 0; i < this.trackGroups.getRendererCount(); ++i) {
            // The last index whose type equals rendererIndex and for which getRendererDisabled(i) is
            // false wins.
            if ((this.trackGroups.getRendererType(i) == rendererIndex) && (!parameters.getRendererDisabled(i)))
                this.selectedIndex = i;
        }

        if (this.selectedIndex >= 0) {
            DefaultTrackSelector.SelectionOverride override = parameters.getSelectionOverride(this.selectedIndex, this.trackGroups.getTrackGroups(this.selectedIndex));
            // No override for this renderer gives an empty list, so the view starts with the
            // default selection.
            this.overrides = override == null ? Collections.emptyList() : Collections.singletonList(override);
        }

        // TrackSelectionHolder receives the parameters read above together with the requested
        // renderer type.
        this.selectionListener = new TrackSelectionHolder(this, parameters, rendererIndex, selectorInstance);
    }

    public interface SelectionListener {
    }

    public final DialogInterface.OnClickListener createSelectionListener(View view) {
        MyTrackSelectionView singleSelectView = view.findViewById(R.id.exo_track_selection_view);
        // The view allows one track at a time, with no adaptive choice and no option to turn the
        // renderer off.
        singleSelectView.setAllowMultipleOverrides(false);
        singleSelectView.setAllowAdaptiveSelections(false);
        singleSelectView.setShowDisableOption(false);

        TrackNameProvider trackNameProvider = this.trackNameProvider;
        if (trackNameProvider != null) {
            singleSelectView.setTrackNameProvider(trackNameProvider);
        }

        List<DefaultTrackSelector.SelectionOverride> overrides = this.overrides;
        if (overrides == null) {
            // This happens only when the constructor found no matching renderer.
            overrides = new ArrayList<>();
        }
        // The view lists the tracks of the renderer found in the constructor (selectedIndex), shows
        // the current override as selected, and has no comparator or listener. Without multiple
        // overrides only the first override is applied.
        singleSelectView.init(this.trackGroups, this.selectedIndex, false, overrides, null, null);
        // The returned listener keeps both this builder and the view that was just set up.
        return new TrackSelectionClickListener(this, singleSelectView);
    }
}

package app.core;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Holds the builder, parameters, track type and selector for one selection. It defines no methods itself.
 */
public final class TrackSelectionHolder implements TrackSelectionDialogBuilder.SelectionListener {

    public final DefaultTrackSelector.Parameters parameters;
    public final int trackType;
    public final DefaultTrackSelector selector;

    public TrackSelectionHolder(TrackSelectionDialogBuilder builder, DefaultTrackSelector.Parameters parameters, int trackType, DefaultTrackSelector selector) {
        this.builder = builder;
        this.parameters = parameters;
        this.trackType = trackType;
        this.selector = selector;
    }

    public final TrackSelectionDialogBuilder builder;

}

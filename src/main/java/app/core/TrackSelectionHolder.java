package app.core;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Holds the builder, listener, index and source for one selection. It defines no methods itself.
 */
public final class TrackSelectionHolder implements TrackSelectionDialogBuilder.SelectionListener {

    public final DefaultTrackSelector.Parameters listener;
    public final int index;
    public final DefaultTrackSelector source;

    public TrackSelectionHolder(TrackSelectionDialogBuilder player, DefaultTrackSelector.Parameters listener, int index, DefaultTrackSelector source) {
        this.player = player;
        this.listener = listener;
        this.index = index;
        this.source = source;
    }

    public final TrackSelectionDialogBuilder player;

}

package app.core;

/**
 * Holds the builder, listener, index and source for one selection. It defines no methods itself.
 */
public final class TrackSelectionHolder implements TrackSelectionDialogBuilder.SelectionListener {

    public final c.e.a.a.t2.f_2.c_2 listener;
    public final int index;
    public final c.e.a.a.t2.f_2 source;

    public TrackSelectionHolder(TrackSelectionDialogBuilder player, c.e.a.a.t2.f_2.c_2 listener, int index, c.e.a.a.t2.f_2 source) {
        this.player = player;
        this.listener = listener;
        this.index = index;
        this.source = source;
    }

    public final TrackSelectionDialogBuilder player;

}

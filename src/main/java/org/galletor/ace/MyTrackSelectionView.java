/*
 * Subclass of ExoPlayer's TrackSelectionView whose only code is the two-argument constructor that
 * layout inflation calls, so the view can be named in an XML layout.
 */
package org.galletor.ace;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.TrackSelectionView;

/**
 * The track list of the player's track dialogs (layout exo_track_selection_dialog_my): ExoPlayer's
 * TrackSelectionView, set up by TrackSelectionDialogBuilder for a single choice.
 */
public class MyTrackSelectionView extends TrackSelectionView {

    public MyTrackSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Opens a subtitle track picker for the player. It reads the track selector's current mapped track
 * info and finds the first text renderer. For that renderer it builds an ExoPlayer track selection
 * dialog with a disable option, track names from PlayerTitleFormatter and a subtitles icon. With
 * no text renderer it shows a no-subtitles message; with no mapped track info yet, the click does
 * nothing.
 */
package app.core;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

import org.galletor.ace.PlayerActivity;
import org.galletor.ace.R;

public final class SubtitleButtonListener implements View.OnClickListener
{
  public final PlayerActivity activity;

  public SubtitleButtonListener(PlayerActivity playerActivity) {
    activity = playerActivity;
  }

  @Override
  public final void onClick(View view) {
    PlayerActivity playerActivity = activity;
    MappingTrackSelector.MappedTrackInfo trackInfo = playerActivity.trackSelector.getCurrentMappedTrackInfo();
    // Track info is null until the selector has mapped tracks, so clicks before playback starts
    // are ignored.
    if (trackInfo != null) {
      String string = playerActivity.getString(R.string.dialog_title_select_subtitles);
      // Find the first renderer of type 3 (text)
      int rendererIndex = -1;
      for (int i = 0; i < trackInfo.getRendererCount(); i++) {
        if (trackInfo.getRendererType(i) == 3) {
          rendererIndex = i;
          break;
        }
      }
      if (rendererIndex >= 0) {
        TrackSelectionDialogBuilder subtitleTrackDialog = new TrackSelectionDialogBuilder(playerActivity, string, playerActivity.trackSelector, rendererIndex);
        subtitleTrackDialog.setShowDisableOption(true);
        // The formatter replaces the builder's default names for each track row.
        subtitleTrackDialog.setTrackNameProvider(new PlayerTitleFormatter(playerActivity, playerActivity.getResources()));
        // build() makes the AppCompat dialog (androidx.appcompat.app.AlertDialog$Builder) when that
        // class exists, else a platform AlertDialog; both show exo_track_selection_dialog.
        Dialog dialog = subtitleTrackDialog.build();
        // The cast holds only because build() took its AppCompat branch; that is the same
        // AlertDialog class imported here.
        AlertDialog alertDialog = (AlertDialog) dialog;
        alertDialog.setIcon(R.drawable.subtitles);
        alertDialog.show();
        return;
      }
      // Reached when tracks are mapped but no renderer has the text type.
      AppUtils.showMessageOnUi(playerActivity, playerActivity.getString(R.string.toast_no_subtitles));
    }
  }
}

/*
 * Parses a playlist source with PlaylistParser and reports the result to MainActivity on the UI
 * thread. When the parse returns null or the activity is no longer alive, it hides the buffering
 * indicator and runs RadioNotLoadedRunnable. Otherwise it calls loadUrlWithDialog with the title,
 * source and parsed array.
 */
package app.core;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

public final class PlaylistLoadRunnable implements Runnable
{
  public final MainActivity activity;
  public final String source;
  public final String title;

  public PlaylistLoadRunnable(MainActivity mainActivity, String source, String title) {
    activity = mainActivity;
    this.source = source;
    this.title = title;
  }

  @Override
  public final void run() {
    MainActivity mainActivity = activity;
    String playlistSource = source;
    String playlistTitle = title;
    // Parsing runs on the calling thread; the views and the dialog are handled on the UI thread.
    JSONArray jsonArray = new PlaylistParser().parse(playlistSource);
    if (!(AppUtils.isActivityAlive(mainActivity)) || jsonArray == null) {
      // Both posts come from the same thread, so they run in order: buffering is hidden before the
      // not-loaded handler runs.
      mainActivity.runOnUiThread(() -> mainActivity.setBufferingVisible(false, ""));
      mainActivity.runOnUiThread(new RadioNotLoadedRunnable(mainActivity));
      return;
    }
    mainActivity.runOnUiThread(() -> mainActivity.loadUrlWithDialog(playlistTitle, playlistSource, jsonArray));
  }
}

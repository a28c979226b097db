package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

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
    c.e.a.a.t2.j.a_2 trackInfo = playerActivity.trackSelector.c_4;
    // With no track info yet the click does nothing, not even the toast.
    if (trackInfo != null) {
      String string = playerActivity.getString(R.string.dialog_title_select_subtitles);
      // Find the first renderer of type 3 (text)
      int rendererIndex = -1;
      for (int i = 0; i < trackInfo.a; i++) {
        if (trackInfo.c_4[i] == 3) {
          rendererIndex = i;
          break;
        }
      }
      // A negative index means no matching renderer, so the no-subtitles toast is shown.
      if (rendererIndex >= 0) {
        c.e.a.a.u2.u subtitleTrackDialog = new c.e.a.a.u2.u(playerActivity, string, playerActivity.trackSelector, rendererIndex);
        subtitleTrackDialog.f = true;
        subtitleTrackDialog.g = new PlayerTitleFormatter(playerActivity, playerActivity.getResources());
        Dialog dialog = null;
        // The builder class is found by name. If that class does not exist, dialog stays null and
        // the platform AlertDialog below is built. Any other reflection failure is rethrown as
        // IllegalStateException.
        try {
          Class<?> cls = Class.forName("b.b.c.d$a");
          Object builderObject = cls.getConstructor(Context.class, Integer.TYPE).newInstance(playerActivity, 0);
          Context context = (Context) cls.getMethod("getContext").invoke(builderObject);
          View dialogView = LayoutInflater.from(context).inflate(R.layout.exo_track_selection_dialog, null);
          // Both paths inflate exo_track_selection_dialog and take the OK listener from the
          // inflated view, so the two dialogs behave the same.
          DialogInterface.OnClickListener okListener = subtitleTrackDialog.a(dialogView);
          cls.getMethod("setTitle", CharSequence.class).invoke(builderObject, string);
          cls.getMethod("setView", View.class).invoke(builderObject, dialogView);
          cls.getMethod("setPositiveButton", Integer.TYPE, DialogInterface.OnClickListener.class).invoke(builderObject, android.R.string.ok, okListener);
          cls.getMethod("setNegativeButton", Integer.TYPE, DialogInterface.OnClickListener.class).invoke(builderObject, android.R.string.cancel, null);
          dialog = (Dialog) cls.getMethod("create").invoke(builderObject);
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        if (dialog == null) {
          AlertDialog.Builder builder = new AlertDialog.Builder(subtitleTrackDialog.a, 0);
          LayoutInflater inflater = LayoutInflater.from(builder.getContext());
          View dialogView = inflater.inflate(R.layout.exo_track_selection_dialog, null);
          DialogInterface.OnClickListener okListener = subtitleTrackDialog.a(dialogView);
          CharSequence dialogTitle = subtitleTrackDialog.b;
          AlertDialog.Builder title = builder.setTitle(dialogTitle);
          AlertDialog.Builder customView = title.setView(dialogView);
          AlertDialog.Builder positiveBtn = customView.setPositiveButton(android.R.string.ok, okListener);
          AlertDialog.Builder negativeBtn = positiveBtn.setNegativeButton(android.R.string.cancel, null);
          dialog = negativeBtn.create();
        }
        // The icon is set after the dialog is created and before it is shown.
        b.b.c.d_2 alertDialog = (b.b.c.d_2) dialog;
        alertDialog.e.f(R.drawable.subtitles);
        alertDialog.show();
        return;
      }
      PlayerUtils.showMessageOnUi(playerActivity, playerActivity.getString(R.string.toast_no_subtitles));
    }
  }
}

/*
 * Opens a dialog for choosing the audio track when a view is clicked. It looks for a renderer of
 * type 1 in the player's current mapped track info. If there is none it shows a toast and stops;
 * otherwise it builds a TrackSelectionDialogBuilder. That builder's selection view goes into a
 * dialog with OK and Cancel, and OK applies the choice through the listener from
 * createSelectionListener. The dialog comes from the AppCompat builder through reflection, or from
 * the platform builder when that class is missing, and is then given an audio icon and shown.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackNameProvider;

import org.galletor.ace.PlayerActivity;
import org.galletor.ace.R;

public final class AudioTrackDialogClickListener implements View.OnClickListener {
    public final PlayerActivity activity;

    public AudioTrackDialogClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity activity = this.activity;
        // This is null before any tracks are mapped, and then the click does nothing, not even the
        // toast.
        MappingTrackSelector.MappedTrackInfo tracks = activity.trackSelector.getCurrentMappedTrackInfo();
        // trackType is matched against each renderer type of tracks and passed to the builder as the
        // renderer to select.
        int trackType = 1;

        if (tracks != null) {
            CharSequence title = activity.getString(R.string.dialog_title_select_audio);

            // This ends as the index of the last renderer whose type matches, or -1 when none
            // does; only its sign is used below.
            int trackCount = -1;
            for (int i = 0; i < tracks.getRendererCount(); ++i) {
                if (tracks.getRendererType(i) == trackType) trackCount = i;
            }

            if (trackCount < 0) {
                AppUtils.showMessageOnUi(activity, activity.getString(R.string.toast_no_audio));
                return;
            }

            // The builder reads the mapped track info again and throws if it has become null.
            TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(activity, title, activity.trackSelector, trackType);
            // Track labels in the list come from FilePlayerTitleFormatter instead of the default
            // names.
            TrackNameProvider trackNameProvider = new FilePlayerTitleFormatter(activity, activity.getResources());
            builder.trackNameProvider = trackNameProvider;

            Dialog alertDialog = null;
            try {
                // The dialog is built through reflection when class
                // androidx.appcompat.app.AlertDialog$Builder exists.
                // ClassNotFoundException leads to the platform builder below, and any other
                // reflection failure is rethrown.
                Class<?> builderClass = Class.forName("androidx.appcompat.app.AlertDialog$Builder");
                // The (Context, int) constructor is used with theme 0, so the dialog takes its
                // theme from the activity.
                Object $receiver = builderClass.getConstructor(Context.class, int.class).newInstance(activity, 0);
                Context dialogContext = (Context) builderClass.getMethod("getContext").invoke($receiver);
                // The view is inflated with the dialog's own context so it matches the dialog's
                // theme.
                View dialogView = LayoutInflater.from(dialogContext).inflate(R.layout.exo_track_selection_dialog_my, (ViewGroup) null);
                // createSelectionListener sets up the selection view inside dialogView. The same
                // view must therefore be the one passed to setView, or OK would read a view that
                // is never shown.
                DialogInterface.OnClickListener listener = builder.createSelectionListener(dialogView);

                builderClass.getMethod("setTitle", CharSequence.class).invoke($receiver, title);
                builderClass.getMethod("setView", View.class).invoke($receiver, dialogView);
                builderClass.getMethod("setPositiveButton", Integer.TYPE, DialogInterface.OnClickListener.class).invoke($receiver, android.R.string.ok, listener);
                // Cancel has no listener and only dismisses the dialog, so the current selection
                // stays.
                builderClass.getMethod("setNegativeButton", Integer.TYPE, DialogInterface.OnClickListener.class).invoke($receiver, android.R.string.cancel, null);

                alertDialog = (Dialog) builderClass.getMethod("create").invoke($receiver);
            } catch (ClassNotFoundException ignored) {
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            if (alertDialog == null) {
                // builder.context and builder.title are the activity and title passed at
                // construction, so both paths build the same dialog.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(builder.context, 0);
                View dialogView = LayoutInflater.from(alertBuilder.getContext()).inflate(R.layout.exo_track_selection_dialog_my, (ViewGroup) null);
                DialogInterface.OnClickListener listener = builder.createSelectionListener(dialogView);

                alertDialog = alertBuilder.setTitle(builder.title)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            }

            androidx.appcompat.app.AlertDialog appCompatAlertDialog = (androidx.appcompat.app.AlertDialog) alertDialog;
            // The icon is set on the created dialog, just before it is shown.
            appCompatAlertDialog.setIcon(R.drawable.audio);
            appCompatAlertDialog.show();
        }
    }
}

/*
 * Uploads settings when the dialog button is pressed: it puts data under the data key of settings
 * and sends the serialized settings to uploadShare under shareName. Errors are reported through
 * ErrorLogger instead of escaping the click handler.
 */
package app.core;

import android.content.DialogInterface;

import java.util.Objects;

import app.util.ErrorLogger;
import org.galletor.ace.MainActivity;
import org.json.JSONObject;

public final class ShareSettingsListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final JSONObject settings;
    public final JSONObject data;
    public final String shareName;
    
    public ShareSettingsListener(final MainActivity activity, final JSONObject settings, final JSONObject data, final String shareName) {
        this.activity = activity;
        this.settings = settings;
        this.data = data;
        this.shareName = shareName;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final MainActivity activity = this.activity;
        final JSONObject settings = this.settings;
        final JSONObject data = this.data;
        final String shareName = this.shareName;
        Objects.requireNonNull(activity);
        try {
            // Unlike SharePlaylistListener, this writes into the caller's settings object itself,
            // replacing any earlier data value, so the change lasts beyond the click.
            settings.put("data", data);
            activity.uploadShare(shareName, settings.toString());
        }
        catch (Exception ex) {
            ErrorLogger.reportError(ex, ErrorLogger.newMessage("Error sharing settings: "), true);
        }
    }
}

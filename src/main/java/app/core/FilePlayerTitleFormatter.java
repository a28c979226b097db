/*
 * Builds the player's track labels. It starts from the default track name, appends a short codec
 * name derived from the MIME type, and then appends the track label.
 */
package app.core;

import android.content.res.Resources;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;

import org.galletor.ace.PlayerActivity;
import app.util.ErrorLogger;

/**
 * Labels a track by super.getTrackName, followed by a short format name from track.sampleMimeType and then track.label.
 */
public class FilePlayerTitleFormatter extends DefaultTrackNameProvider {
    /**
     * The PlayerActivity argument is not stored; only the resources reach the base class.
     */
    public FilePlayerTitleFormatter(PlayerActivity playerActivity, Resources resources) {
        super(resources);
    }

    @Override
    public String getTrackName(Format track) {
        String name = super.getTrackName(track);
        String mimeType = track.sampleMimeType;
        if (mimeType != null) {
            // Takes the part after the slash, upper-cases it, then keeps what follows the last
            // dot: "audio/mp4a-latm" gives "MP4A-LATM", and "application/vnd.dvb.ait" gives "AIT".
            // With no slash, the whole string is used.
            String upperCase = mimeType.substring(mimeType.indexOf("/") + 1).toUpperCase();
            if (upperCase.contains(".")) {
                upperCase = upperCase.substring(upperCase.lastIndexOf(".") + 1);
            }
            name = ErrorLogger.concat(name, ", ", upperCase);
        }
        // For a default name D, MIME type audio/aac and label L, the result is "D, AAC - L".
        return track.label != null ? ErrorLogger.concatBuilder(name, " - ").append(track.label).toString() : name;
    }
}

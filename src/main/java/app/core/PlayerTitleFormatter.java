package app.core;

import android.content.res.Resources;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;

import org.galletor.ace.PlayerActivity;
import app.util.ErrorLogger;

/**
 * Labels a track by the result of super.getTrackName.
 */
public class PlayerTitleFormatter extends DefaultTrackNameProvider {
    public PlayerTitleFormatter(PlayerActivity playerActivity, Resources resources) {
        super(resources);
    }

    @Override
    public String getTrackName(Format track) {
        // When track.label is set, it is appended after " - ".
        String name = super.getTrackName(track);
        return track.label != null ? ErrorLogger.concatBuilder(name, " - ").append(track.label).toString() : name;
    }
}

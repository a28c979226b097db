package app.core;

import android.content.res.Resources;

import org.galletor.ace.PlayerActivity;

/**
 * Labels a track by super.a, followed by a short format name from track.n and then track.d.
 */
public class FilePlayerTitleFormatter extends c.e.a.a.u2.m {
    public FilePlayerTitleFormatter(PlayerActivity playerActivity, Resources resources) {
        super(resources);
    }

    @Override
    public String a(c.e.a.a.z0 track) {
        String name = super.a(track);
        String mimeType = track.n;
        if (mimeType != null) {
            // "video/x-matroska" gives "X-MATROSKA". A value without "/" is used whole, since
            // indexOf returns -1.
            String upperCase = mimeType.substring(mimeType.indexOf("/") + 1).toUpperCase();
            if (upperCase.contains(".")) {
                // Only the part after the last dot is kept: "application/vnd.apple.mpegurl" gives
                // "MPEGURL".
                upperCase = upperCase.substring(upperCase.lastIndexOf(".") + 1);
            }
            name = c.a.b.a.a_2.k(name, ", ", upperCase);
        }
        return track.d != null ? c.a.b.a.a_2.v(name, " - ").append(track.d).toString() : name;
    }
}

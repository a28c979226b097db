package app.core;

import android.content.res.Resources;

import org.galletor.ace.PlayerActivity;

/**
 * Labels a track by the result of super.a.
 */
public class PlayerTitleFormatter extends c.e.a.a.u2.m {
    public PlayerTitleFormatter(PlayerActivity playerActivity, Resources resources) {
        super(resources);
    }

    @Override
    public String a(c.e.a.a.z0 track) {
        // When track.d is set, it is appended after " - ".
        String name = super.a(track);
        return track.d != null ? c.a.b.a.a_2.v(name, " - ").append(track.d).toString() : name;
    }
}

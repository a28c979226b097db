package app.core;

import android.widget.TextView;

import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Writes the title from matching metadata entries into the radio track view.
 */
public final class RadioTrackListener implements c.e.a.a.p2.f_2
{
    public final MainActivity activity;
    
    public RadioTrackListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void W(final c.e.a.a.p2.a_2 metadata) {
        final MainActivity activity = this.activity;
        Objects.requireNonNull(activity);
        int n = 0;
        while (true) {
            try {
                final c.e.a.a.p2.a_2.b_2[] entries = metadata.c_4;
                // Each matching entry is shown in turn, so the last one is the one left on screen.
                if (n >= entries.length) {
                    return;
                }
                if (entries[n] instanceof c.e.a.a.p2.l.c_2) {
                    final c.e.a.a.p2.l.c_2 trackInfo = (c.e.a.a.p2.l.c_2)entries[n];
                    final TextView trackView = (TextView)activity.findViewById(R.id.radioTrack);
                    trackView.setText(activity.getString(R.string.radio_now_playing, trackInfo.d));
                    activity.showTrackInfo(trackInfo.d, true, false);
                }
            }
            catch (Exception ex) {
                // Any failure, such as a null entries array, clears the track text and ends the
                // scan.
                final TextView trackView = (TextView)activity.findViewById(R.id.radioTrack);
                trackView.setText("");
                return;
            }
            ++n;
        }
    }
}

/*
 * Receives stream metadata from ExoPlayer and scans its entries in order. For each IcyInfo entry
 * it shows the title in the radioTrack view through the radio_now_playing string and also requests
 * a toast with it. Entries of any other type are skipped without changing the view.
 */
package app.core;

import android.widget.TextView;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;

import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class RadioTrackListener implements MetadataOutput
{
    public final MainActivity activity;
    
    public RadioTrackListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onMetadata(final Metadata metadata) {
        final MainActivity activity = this.activity;
        Objects.requireNonNull(activity);
        int i = 0;
        while (true) {
            try {
                // The length is read inside the try on every pass, so a failure here goes to the
                // same catch as a failure while handling an entry.
                final int entryCount = metadata.length();
                if (i >= entryCount) {
                    return;
                }
                // When several IcyInfo entries arrive together, each overwrites the text view in
                // turn, so the last title stays shown while a toast is requested for every one.
                if (metadata.get(i) instanceof IcyInfo) {
                    final IcyInfo trackInfo = (IcyInfo)metadata.get(i);
                    final TextView trackView = (TextView)activity.findViewById(R.id.radioTrack);
                    trackView.setText(activity.getString(R.string.radio_now_playing, trackInfo.title));
                    activity.showToastText(trackInfo.title, true, false);
                }
            }
            catch (Exception ex) {
                // Any failure, such as a null metadata, clears the track text and ends the
                // scan.
                final TextView trackView = (TextView)activity.findViewById(R.id.radioTrack);
                trackView.setText("");
                return;
            }
            ++i;
        }
    }
}

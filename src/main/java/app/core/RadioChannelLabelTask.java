/*
 * UI task that writes the given channel into the radio channel label using the radio_channel
 * format string, then refreshes the channel info panel.
 */
package app.core;

import android.widget.TextView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class RadioChannelLabelTask
implements Runnable {
    public final MainActivity activity;
    public final String channel;

    public RadioChannelLabelTask(MainActivity mainActivity, String channel) {
        this.activity = mainActivity;
        this.channel = channel;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // channel feeds only the label text.
        String channel = this.channel;
        ((TextView)activity.findViewById(R.id.radioChannel)).setText(activity.getString(R.string.radio_channel, channel));
        // Info is shown for AppState.scrollPos, not for the channel passed in.
        activity.showChannelInfo(AppState.scrollPos);
    }
}

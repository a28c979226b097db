package app.core;

import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.galletor.ace.AceSearchActivity;
import org.galletor.ace.R;

public final class VideoFormatUpdater implements Runnable {
    public final AceSearchActivity.PlayerListener holder;

    public VideoFormatUpdater(AceSearchActivity.PlayerListener holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        AceSearchActivity.PlayerListener holder = this.holder;

        TextView urlView = holder.activity.findViewById(R.id.urlStatus);
        AceSearchActivity activity = holder.activity;

        SimpleExoPlayer player = activity.player;
        // The text is empty when there is no player or its video format is null, which clears any
        // earlier format line.
        String urlStatus = player == null || player.getVideoFormat() == null ? "" :
                ("Video format: " + AppUtils.formatStreamInfo(activity.player.getVideoFormat(), false) + "\n");

        urlView.setText(urlStatus);
    }
}

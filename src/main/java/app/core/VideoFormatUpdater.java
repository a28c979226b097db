package app.core;

import android.widget.TextView;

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

        c.e.a.a.b2 player = activity.player;
        // The text is empty when there is no player or player.t_2 is null, which clears any
        // earlier format line.
        String urlStatus = player == null || player.t_2 == null ? "" :
                ("Video format: " + AppUtils.formatStreamInfo(activity.player.t_2, false) + "\n");

        urlView.setText(urlStatus);
    }
}

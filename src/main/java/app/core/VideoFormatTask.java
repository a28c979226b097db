/*
 * Writes the grid preview player's current video format, formatted by AppUtils.formatStreamInfo,
 * under a "Video format" heading into the activity's preview label.
 */
package app.core;

import org.galletor.ace.GridActivity;

public final class VideoFormatTask implements Runnable {
    public final GridActivity.PlayerListener holder;

    public VideoFormatTask(GridActivity.PlayerListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        String streamInfo = "Video format\n" + AppUtils.formatStreamInfo(holder.activity.player.getVideoFormat(), false);
        holder.activity.previewLabel.setText(streamInfo);
    }
}

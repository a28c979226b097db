package app.core;

import java.util.Objects;

import org.galletor.ace.MainActivity;

/**
 * Builds a player for the channel's stream URL and starts it.
 */
public final class MediaLoadTask implements Runnable {
    public final EpgGuideFragment loader;
    public final Channel item;
    public final MainActivity activity;

    @Override
    public final void run() {
        EpgGuideFragment loader = this.loader;
        Channel item = this.item;
        MainActivity activity =this.activity;
        Objects.requireNonNull(loader);
        String videoUrl = AppUtils.toStreamUrl(item.videoUrl, AppState.useHls);
        // A player is built only for URLs not on AppState.engineHost (case-insensitive), or when
        // statusText is "ok"; otherwise nothing happens.
        if (!videoUrl.toLowerCase().contains(AppState.engineHost.toLowerCase()) || AppState.statusText.equalsIgnoreCase("ok")) {
            String mediaUrl;
            // Everything from the first "&fmt=" on is dropped, e.g. "s?id=5&fmt=ts" becomes
            // "s?id=5".
            if (videoUrl.contains("&fmt=")) {
                int fmtPos = videoUrl.indexOf("&fmt=");
                mediaUrl = videoUrl.substring(0, fmtPos);
            } else {
                mediaUrl = videoUrl;
            }
            loader.player = AppUtils.createPlayer(activity, loader.player, mediaUrl, loader.previewTexture, loader.new EpgPlayerListener(), false, true, false);
            loader.player.prepare();
            loader.player.setPlayWhenReady(true);
        }
    }

    public MediaLoadTask(EpgGuideFragment loader, Channel item, MainActivity activity) {
        this.loader = loader;
        this.item = item;
        this.activity = activity;
    }
}

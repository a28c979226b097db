/*
 * Runnable that starts preview playback of a channel in an EpgGuideFragment. It turns the
 * channel's video URL into a stream URL and cuts off any "&fmt=" suffix. It then replaces the
 * fragment's player through AppUtils.createPlayer, bound to the fragment's preview texture and a
 * new EpgPlayerListener, and starts it.
 */
package app.core;

import java.util.Objects;

import org.galletor.ace.MainActivity;

public final class MediaLoadTask implements Runnable {
    public final EpgGuideFragment fragment;
    public final Channel item;
    public final MainActivity activity;

    @Override
    public final void run() {
        EpgGuideFragment fragment = this.fragment;
        Channel item = this.item;
        MainActivity activity =this.activity;
        Objects.requireNonNull(fragment);
        // AppState.useHls is passed through to choose the stream URL form. item is not
        // null-checked, so a null item throws a NullPointerException here.
        String videoUrl = AppUtils.toStreamUrl(item.videoUrl, AppState.useHls);
        // A player is built only for URLs not on AppState.engineHost (case-insensitive), or when
        // aceStatus is "ok"; otherwise nothing happens.
        if (!videoUrl.toLowerCase().contains(AppState.engineHost.toLowerCase()) || AppState.aceStatus.equalsIgnoreCase("ok")) {
            String mediaUrl;
            // Everything from the first "&fmt=" onward is dropped. For example, "a?id=1&fmt=ts"
            // becomes "a?id=1".
            if (videoUrl.contains("&fmt=")) {
                int fmtPos = videoUrl.indexOf("&fmt=");
                mediaUrl = videoUrl.substring(0, fmtPos);
            } else {
                mediaUrl = videoUrl;
            }
            // The current fragment.player goes into createPlayer. The returned player is stored
            // back on the fragment before prepare and setPlayWhenReady start it.
            fragment.player = AppUtils.createPlayer(activity, fragment.player, mediaUrl, fragment.previewTexture, fragment.new EpgPlayerListener(), false, true, false);
            fragment.player.prepare();
            fragment.player.setPlayWhenReady(true);
        }
    }

    public MediaLoadTask(EpgGuideFragment fragment, Channel item, MainActivity activity) {
        this.fragment = fragment;
        this.item = item;
        this.activity = activity;
    }
}

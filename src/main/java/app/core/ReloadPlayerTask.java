package app.core;

/**
 * Resets the EPG, reloads it from cache, then starts a download from url.
 */
public final class ReloadPlayerTask
implements Runnable {
    public final EpgManager player;
    public final String url;

    public ReloadPlayerTask(EpgManager epgManager, String string) {
        this.player = epgManager;
        this.url = string;
    }

    @Override
    public final void run() {
        EpgManager player = this.player;
        String url = this.url;
        player.reset();
        player.loadFromCache();
        player.downloadEpg(url, null);
    }
}

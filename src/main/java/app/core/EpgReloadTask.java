/*
 * Runnable that keeps an EpgManager and a URL and, when run, makes three calls on that manager,
 * each starting only after the previous one returns.
 */
package app.core;

/**
 * Resets the EPG, reloads it from cache, then starts a download from url.
 */
public final class EpgReloadTask
implements Runnable {
    public final EpgManager epgManager;
    public final String url;

    public EpgReloadTask(EpgManager epgManager, String url) {
        this.epgManager = epgManager;
        this.url = url;
    }

    @Override
    public final void run() {
        EpgManager epgManager = this.epgManager;
        String url = this.url;
        epgManager.reset();
        epgManager.loadFromCache();
        // The second argument of downloadEpg is always null here.
        epgManager.downloadEpg(url, null);
    }
}

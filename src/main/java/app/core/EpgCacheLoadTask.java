/*
 * Runnable that clears the stored EpgManager and then refills it from its cache, in that order, on
 * whatever thread runs it.
 */
package app.core;

/**
 * Resets the EPG manager, then reloads it from cache.
 */
public final class EpgCacheLoadTask implements Runnable {
    public final EpgManager epgManager;

    public EpgCacheLoadTask(EpgManager epgManager) {
        this.epgManager = epgManager;
    }

    @Override
    public final void run() {
        EpgManager epgManager = this.epgManager;
        // reset() runs first so the cache load starts from cleared state.
        epgManager.reset();
        epgManager.loadFromCache();
    }
}

package app.core;

/**
 * Resets the EPG manager, then reloads it from cache.
 */
public final class FlushAndCloseTask implements Runnable {
    public final EpgManager session;

    public FlushAndCloseTask(EpgManager session) {
        this.session = session;
    }

    @Override
    public final void run() {
        EpgManager session = this.session;
        // reset() runs first so the cache load starts from cleared state.
        session.reset();
        session.loadFromCache();
    }
}

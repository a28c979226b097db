/*
 * Runnable that polls every 10 ms until a cancelled guide load has stopped, then empties the
 * manager's programmes and channelIds lists and sets both to null.
 */
package app.core;

public final class EpgCacheReset implements Runnable {
    public final EpgManager epgManager;

    @Override
    public final void run() {
        EpgManager manager = this.epgManager;
        // Wait until a cancelled load has finished
        while (manager.cancelled && manager.isLoading) {
            try {
                Thread.sleep(10);
            } catch (Exception ignored) {
            }
        }
        manager.programmes.clear();
        manager.programmes = null;
        manager.channelIds.clear();
        manager.channelIds = null;
    }

    public EpgCacheReset(EpgManager epgManager) {
        this.epgManager = epgManager;
    }
}

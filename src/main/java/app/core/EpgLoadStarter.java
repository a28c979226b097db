package app.core;

import java.util.Objects;

/**
 * Passes parsing to a new thread, so the thread running this Runnable returns at once.
 */
public final class EpgLoadStarter implements Runnable
{
    public final EpgManager cacheManager;
    
    public EpgLoadStarter(final EpgManager singleInstance) {
        this.cacheManager = singleInstance;
    }
    
    @Override
    public final void run() {
        final EpgManager singleInstance = this.cacheManager;
        Objects.requireNonNull(singleInstance);
        AppUtils.logMessage(false, "EPG cache loaded, start parsing...");
        new Thread(new FlushAndCloseTask(singleInstance)).start();
    }
}

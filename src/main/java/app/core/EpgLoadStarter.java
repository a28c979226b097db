/*
 * Logs that the EPG cache is loaded and starts a new thread running EpgCacheLoadTask with the
 * stored EpgManager, so parsing happens off the thread that calls run.
 */
package app.core;

import java.util.Objects;

public final class EpgLoadStarter implements Runnable
{
    public final EpgManager epgManager;
    
    public EpgLoadStarter(final EpgManager epgManager) {
        this.epgManager = epgManager;
    }
    
    @Override
    public final void run() {
        final EpgManager epgManager = this.epgManager;
        Objects.requireNonNull(epgManager);
        AppUtils.logMessage(false, "EPG cache loaded, start parsing...");
        new Thread(new EpgCacheLoadTask(epgManager)).start();
    }
}

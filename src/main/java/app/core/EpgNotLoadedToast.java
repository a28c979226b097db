package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Shows the EPG-not-loaded toast, taking the text from the cache's context rather than the
 * activity.
 */
public final class EpgNotLoadedToast implements Runnable {

    public final EpgManager cache;
    public final MainActivity activity;

    public EpgNotLoadedToast(EpgManager cache, MainActivity activity) {
        this.cache = cache;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showToastText(this.cache.context.getString(R.string.toast_epg_not_loaded), false, true);
    }
}

package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Shows the EPG-not-loaded toast, taking the text from the epgManager's context rather than the
 * activity.
 */
public final class EpgNotLoadedToast implements Runnable {

    public final EpgManager epgManager;
    public final MainActivity activity;

    public EpgNotLoadedToast(EpgManager epgManager, MainActivity activity) {
        this.epgManager = epgManager;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showToastText(this.epgManager.context.getString(R.string.toast_epg_not_loaded), false, true);
    }
}

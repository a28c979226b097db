package app.core;

import app.epg.EpgLoader;

public final class RefreshRunnable implements Runnable {
    public final PlayerController target;

    public RefreshRunnable(PlayerController controller) {
        this.target = controller;
    }

    @Override
    public final void run() {
        // Reloads EPG data for the controller's activity whenever this runs.
        EpgLoader.refreshEpg(this.target.activity);
    }
}

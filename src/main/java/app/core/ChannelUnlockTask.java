/*
 * Unlocks one channel when run, but only while AppState.unlocked is set: the item's favTag leaves
 * lockedTags, forcedLock is cleared and startChannelPlayback runs again for the item. A
 * ChannelLockTask that runs first clears the flag, so this one then does nothing.
 */
package app.core;

import org.galletor.ace.MainActivity;

public final class ChannelUnlockTask implements Runnable {
    public final MainActivity activity;
    public final Channel item;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Channel item = this.item;

        // Does nothing unless unlocked. The flag is cleared before updateFavorite so it sees the new
        // state.
        if (AppState.unlocked) {
            AppState.lockedTags.remove(item.favTag);
            item.forcedLock = false;
            item.startChannelPlayback(item, activity);
        }
    }

    public ChannelUnlockTask(MainActivity activity, Channel item) {
        this.activity = activity;
        this.item = item;
    }
}

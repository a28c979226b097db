/*
 * Locks one channel when run: clears AppState.unlocked, adds the item's favTag to lockedTags, sets
 * forcedLock and calls startChannelPlayback for the item. Only the first lock seen by the fragment
 * sets hasLockedItems and refreshes its rows.
 */
package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;

public final class ChannelLockTask implements Runnable {
    public final MainActivity activity;
    public final Channel item;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Channel item = this.item;
        // Clears unlocked, so a pending ChannelUnlockTask does nothing after this runs.
        AppState.unlocked = false;
        AppState.lockedTags.add(item.favTag);
        item.forcedLock = true;
        // Runs after both lock fields are set, so the call sees forcedLock already true.
        item.startChannelPlayback(item, activity);
        MainFragment fragment = activity.mainFragment;
        // The row refresh is triggered only by the first item added.
        if (!fragment.hasLockedItems) {
            fragment.hasLockedItems = true;
            fragment.notifyRowItems();
        }
    }

    public ChannelLockTask(MainActivity activity, Channel item) {
        this.activity = activity;
        this.item = item;
    }
}

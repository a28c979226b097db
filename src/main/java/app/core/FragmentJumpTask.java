/*
 * Deferred task that passes a stored menu-item value to MainFragment.handleMenuItem, together with
 * the listener's fragment and the activity.
 */
package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;

/**
 * Forwards a menu item to the fragment, but only while AppState.unlocked is true.
 */
public final class FragmentJumpTask
implements Runnable {
    public final MainFragment.ItemClickedListener owner;
    public final Object value;
    public final MainActivity activity;

    public FragmentJumpTask(MainFragment.ItemClickedListener rowSelectionListener, Object object, MainActivity mainActivity) {
        this.owner = rowSelectionListener;
        this.value = object;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // The flag is read when the task runs, not when it is created, so a task queued while
        // unlocked does nothing if the app has locked by then.
        if (AppState.unlocked) {
            // value must be a String; the cast fails at run time if it is not.
            MainFragment.handleMenuItem(this.owner.fragment, (String)this.value, this.activity);
        }
    }
}

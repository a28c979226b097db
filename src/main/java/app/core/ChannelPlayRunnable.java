/*
 * Plays a channel chosen by index from ChannelList. The index is clamped to the list, and the
 * channel's row and position are read from it. A FocusRowCallback is built for that position, and
 * a PresentFragmentTask carrying the row, the flags and that callback is handed to
 * AppUtils.runOnUiThreadIfAlive with the activity.
 */
package app.core;

import androidx.leanback.widget.ListRowPresenter;

import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;

public final class ChannelPlayRunnable implements Runnable {
    public final MainFragment fragment;
    public final int index;
    public final boolean autoPlay;
    public final MainActivity activity;
    public final boolean fromUser;

    public ChannelPlayRunnable(MainFragment fragment, int index, boolean autoPlay, MainActivity activity, boolean fromUser) {
        this.fragment = fragment;
        this.index = index;
        this.autoPlay = autoPlay;
        this.activity = activity;
        this.fromUser = fromUser;
    }

    @Override
    public final void run() {
        MainFragment mainFragment = this.fragment;
        int i = this.index;
        boolean autoPlay = this.autoPlay;
        MainActivity activity = this.activity;
        boolean fromUser = this.fromUser;
        // A null fragment throws NullPointerException here, before the channel list is read.
        Objects.requireNonNull(mainFragment);

        // An emptied list has no channel to play.
        if (ChannelList.channels.isEmpty()) return;
        // An index past the end takes the last channel
        if (i > ChannelList.channels.size() - 1) {
            // Example: with 5 channels, index 7 becomes 4.
            i = ChannelList.channels.size() - 1;
        }

        int row = ChannelList.channels.get(i).row;
        int pos = ChannelList.channels.get(i).pos;
        ListRowPresenter.SelectItemViewHolderTask listener = new FocusRowCallback(mainFragment, pos, autoPlay, activity);
        // Smooth scrolling to the item happens only when the request came from the user.
        listener.setSmoothScroll(fromUser);
        AppUtils.runOnUiThreadIfAlive(activity, new PresentFragmentTask(mainFragment, row, fromUser, autoPlay, activity, listener));
    }
}

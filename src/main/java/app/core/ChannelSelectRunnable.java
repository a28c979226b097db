/*
 * Starts the first channel in ChannelList.channels that is not locked. If auto-play is disabled it
 * does nothing. If there is no unlocked channel (the list is null, empty or fully locked), it
 * releases the player and shows the browsing layout instead.
 */
package app.core;

import java.util.Iterator;
import java.util.List;

import org.galletor.ace.MainActivity;

public final class ChannelSelectRunnable implements Runnable
{
  public final MainActivity activity;

  public ChannelSelectRunnable(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void run() {
    List<Channel> list;
    int index;
    MainActivity mainActivity;
    search : {
      mainActivity = this.activity;
      if (AppState.autoPlayDisabled) {
        return;
      }
      list = ChannelList.channels;
      index = -1;
      if (list == null) break search;
      if (list.isEmpty()) break search;
      Iterator iterator = ChannelList.channels.iterator();
      while (iterator.hasNext()) {
        Channel channel = (Channel)iterator.next();
        if (channel.isLocked()) continue;
        // indexOf returns the first equal element, which matches the iterated channel unless an
        // earlier element compares equal to it.
        index = ChannelList.channels.indexOf(channel);
        break;
      }
    }
    // index stays -1 for a null or empty list or when every channel is locked.
    if (index >= 0) {
      mainActivity.startChannel(index);
      return;
    }
    mainActivity.releasePlayer();
    mainActivity.showBrowsingLayout(true, null);
  }
}

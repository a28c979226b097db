/*
 * Applies the renames stored for the current EPG key to the loaded channels, then starts loading
 * the EPG of activity.currentEpg. For each renamed channel, the logo file names before and after
 * the rename are removed from ChannelList.knownUrls, its row item is refreshed and its logo is
 * fetched again. The EPG is then parsed from today's cache file on a new thread if that file
 * exists. Otherwise it is downloaded with EpgLoadStarter as the callback. isLoaded and isLoading
 * are set before either path.
 */
package app.core;

import app.util.ErrorLogger;
import com.google.android.gms.common.util.ArrayUtils;
import org.galletor.ace.MainActivity;
import org.json.JSONObject;

public final class EpgLoadTask implements Runnable {
    public final MainActivity activity;

    public EpgLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // apply stored channel names for the current playlist
        if (ChannelList.channels != null && !ChannelList.channels.isEmpty()) {

            try {
                JSONObject json = AppState.channelRenames;
                // channelRenames maps currentEpgKey to {originalName: newName}, for example {"list1":
                // {"Ch 1": "News"}}.
                if (json != null && json.has(AppState.currentEpgKey)) {
                    json = AppState.channelRenames.getJSONObject(AppState.currentEpgKey);

                    for (int i = 0, size = ChannelList.channels.size(); i < size; i += 1) {
                        Channel channel = ChannelList.channels.get(i);
                        // A failure on one channel is logged and the loop continues with the next
                        // channel.
                        try {
                            String channelName = channel.originalName;
                            if (json.has(channelName)) {
                                // logoFileName is read before the rename and again after it
                                // (below), so the entries under both names are removed from
                                // knownUrls.
                                ChannelList.knownUrls.remove(channel.logoFileName());
                                ChannelList.channels.get(i).name = json.getString(channelName);
                                ChannelList.knownUrls.remove(ChannelList.channels.get(i).logoFileName());
                                activity.mainFragment.notifyItemChanged(activity, channel.row, channel.pos);
                                ChannelList.channels.get(i).fetchLogo(activity);
                            }

                        } catch (Exception e) {
                            AppUtils.logMessage( true, "Error renaming channels: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                ErrorLogger.logError(e, ErrorLogger.newMessage("Error renaming channels: "), true);
            }

        }


        EpgManager manager = activity.currentEpg;
        String link = manager.url;
        AppUtils.logMessage(false, "Loading EPG with cache from " + link);
        manager.isLoaded = false;
        manager.isLoading = true;


        // Context.fileList lists the files in the app's private files directory; only today's
        // cache file name counts as a hit.
        if (ArrayUtils.contains(manager.context.fileList(), manager.todayCacheFileName)) {
            AppUtils.logMessage(false, "Found EPG in cache, proceeding with parse...");
            new Thread(new EpgCacheLoadTask(manager)).start();
        } else {
            AppUtils.logMessage(false, "Cache not found, loading from server...");
            // autoStart is turned off only when the EPG must be downloaded.
            AppState.autoStart = false;
            manager.downloadEpg(link, new EpgLoadStarter(manager));
        }
    }
}

/*
 * Holds the loaded channel list as static shared state, with helpers that build, rename and look
 * up channels. createChannel builds a Channel, filling in a logo URL when none is given, and
 * starts playback at once for locked channels. setCustomName renames by exact name or tag, with an
 * optional leading-word fallback. The index finders scan linearly and return -1 when nothing
 * matches or channels is null. notifyChannelsChanged cancels requests in the registered
 * changeListener queue.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.epg.cache.StringArrays;
import com.android.volley.RequestQueue;

public final class ChannelList {
    public static List<Channel> recentChannels;
    public static List<Channel> channels;
    public static Channel selected = null;
    public static Set<String> knownUrls = new HashSet<>();
    public static RequestQueue changeListener = null;

    public static Channel createChannel(Context context, String type, String category, String originalCategory, int id, String name, String originalName, String favTag, String customName, String videoUrl, String originalVideoUrl, String cardImageUrl, String backgroundImageUrl, int row, int pos) {
        Channel channel = new Channel();
        channel.type = type;
        channel.category = category;
        channel.originalCategory = originalCategory;
        channel.id = id;
        channel.name = name;
        channel.originalName = originalName;
        // An empty or null card URL is replaced by buildLogoUrl(), called only after type,
        // category, id and names are set; it must be assigned before fetchLogo runs.
        if (cardImageUrl == null || cardImageUrl.isEmpty()) {
            cardImageUrl = channel.buildLogoUrl();
        }
        channel.cardImageUrl = cardImageUrl;
        channel.fetchLogo(context);
        channel.row = row;
        channel.pos = pos;
        channel.favTag = favTag;
        channel.customName = customName;
        channel.videoUrl = videoUrl;
        channel.originalVideoUrl = originalVideoUrl;
        channel.backgroundImageUrl = backgroundImageUrl;
        // Locked channels record their tag in AppState.lockedTags, are marked forcedLock and start
        // playback during creation.
        if (channel.isLocked()) {
            AppState.lockedTags.add(channel.favTag);
            channel.forcedLock = true;
            channel.startChannelPlayback(channel, context);
        }
        return channel;
    }

    public static boolean setCustomName(String name, String customName) {
        boolean found = false;
        // In the exact pass, every channel whose name or favTag equals the given name, ignoring
        // case, is renamed, so duplicates are all renamed.
        for (Channel channel : channels) {
            if (channel.name.equalsIgnoreCase(name) || channel.favTag.equalsIgnoreCase(name)) {
                channel.customName = customName;
                found = true;
            }
        }
        // The partial pass runs only when the exact pass found nothing and
        // AppState.usePartialMatch is set.
        if (found || !AppState.usePartialMatch) {
            return found;
        }
        // Fall back to matching the leading words of the names
        List<Channel> list = channels;
        for (Channel channel : list) {
            String channelName = channel.name;
            String[] parts = name.split(" ");
            String[] otherParts = channelName.split(" ");
            // Dropping empty strings removes the gaps left by repeated spaces: "BBC  One" splits
            // into three parts but yields two words.
            String[] words = StringArrays.removeAll(parts, new String[]{""});
            String[] otherWords = StringArrays.removeAll(otherParts, new String[]{""});
            int length = words.length;
            int otherLength = otherWords.length;
            int i = 0;
            // i counts matching leading words, compared only up to the shorter of the two word
            // lists.
            if (length > otherLength) {
                int j = 0;
                while (j < otherLength && words[j].equalsIgnoreCase(otherWords[j])) {
                    j++;
                    i++;
                }
            } else {
                while (i < length && words[i].equalsIgnoreCase(otherWords[i])) {
                    i++;
                }
            }
            // A match needs at least one shared leading word and at most one unmatched word left
            // in the searched name. For example, "Sky Sports HD" against channel "Sky Sports"
            // gives i=2 and 3-2=1, so it matches, while "Sky Cinema HD" gives i=1 and 3-1=2, so it
            // does not.
            if (length > 0 && i > 0 && length - i < 2) {
                channel.customName = customName;
                found = true;
            }
        }
        return found;
    }

    public static void notifyChannelsChanged() {
        RequestQueue listener = changeListener;
        if (listener != null) {
            // Cancels the queued requests that AcceptAllPredicate.instance accepts; nothing
            // happens when no queue is registered.
            listener.cancelAll(AcceptAllPredicate.instance);
        }
    }

    /**
     * Requires channels to be set. Returns a new list, which is empty when no category matches
     * ignoring case.
     */
    public static List<Channel> getByCategory(String category) {
        ArrayList<Channel> arrayList = new ArrayList<>();
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).category.equalsIgnoreCase(category)) {
                arrayList.add(channels.get(i));
            }
        }
        return arrayList;
    }

    /**
     * Returns the first channel named "Ace Link", ignoring case.
     */
    public static int findAceLinkIndex() {
        List<Channel> list = channels;
        if (list == null) {
            return -1;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (channels.get(i).name.equalsIgnoreCase("Ace Link")) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfId(int id) {
        List<Channel> list = channels;
        if (list == null) {
            return -1;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (channels.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfVideoUrl(String url) {
        List<Channel> list = channels;
        if (list == null) {
            return -1;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (channels.get(i).videoUrl.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The type check ignores case, but the url must match exactly. Returns null when no channel
     * matches.
     */
    public static Channel findRadio(String url) {
        for (Channel channel : channels) {
            if (channel.type.equalsIgnoreCase("radio") && channel.videoUrl.equals(url)) {
                return channel;
            }
        }
        return null;
    }

    public static int findWebpageVideoIndex() {
        List<Channel> list = channels;
        if (list == null) {
            return -1;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (channels.get(i).name.equalsIgnoreCase("Webpage Video")) {
                return i;
            }
        }
        return -1;
    }
}

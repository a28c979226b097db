/*
 * Holds the one reset step of a channel-list load, which empties the static ChannelList.knownUrls
 * shared by all logo requests.
 */
package app.core;

/**
 * Bookkeeping of one channel-list load: the logo files already requested from the logo API
 * (ChannelList.knownUrls), which Channel.fetchLogo and LogoFetchErrorListener ask for only once.
 */
public final class LoadTracker {

    /**
     * Called when a channel-list load starts, so every logo of the new list may be requested
     * from the logo API once again.
     */
    public static void reset() {
        // Static and process-wide: every later logo request sees the emptied collection.
        ChannelList.knownUrls.clear();
    }
}

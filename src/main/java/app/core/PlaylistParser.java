/*
 * Turns playlist sources into the JSON the app stores. parse(String) gives a radio list from PLS
 * or M3U text; parse(String, Boolean) gives TV channels by category from an M3U URL or from the
 * Ace network. Both reach M3U lines through readM3u, which reads tag values with attribute and
 * records the header EPG URL in the instance field epgUrl, so that field belongs to the latest
 * readM3u call on this parser. Every exception in a public reader is logged and turned into null.
 */
package app.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads playlists into the JSON the app keeps: M3U/M3U8 (and PLS for radios) given as text, or
 * loaded from an http(s):// or file:// URL. A source that cannot be loaded or read gives null.
 */
public class PlaylistParser {

    /**
     * Category of TV channels that name none (no group-title and no #EXTGRP before them).
     */
    public static final String DEFAULT_GROUP = "Other";

    /**
     * EPG URL named in the #EXTM3U header (url-tvg or x-tvg-url) of the last M3U read, or "".
     */
    public String epgUrl = "";

    /**
     * Matches one trimmed PLS line in any letter case: group 1 is file or title, group 2 the entry
     * number, group 3 the value; "Title3=Jazz" gives title, 3, Jazz. Keys such as NumberOfEntries
     * do not match.
     */
    public static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

    /**
     * Radio station list: [{"name", "url"}] in playlist order. An entry without a title is named
     * by its URL.
     */
    public JSONArray parse(String source) {
        try {
            String text = isUrl(source) ? load(source, false) : source;
            JSONArray stations = new JSONArray();
            // Any text not starting with [playlist] goes to the M3U reader; empty text gives an
            // empty array.
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                // PLS: FileN=<url>, TitleN=<name>, in the order of N
                Map<Integer, String[]> entries = new TreeMap<>();
                for (String line : text.split("\r?\n|\r")) {
                    Matcher m = PLS_LINE.matcher(line.trim());
                    if (m.matches()) {
                        // One {title, file} pair per number, created when the number is first
                        // seen; a repeated key overwrites the earlier value. A number too large
                        // for int throws, and the whole parse returns null.
                        String[] entry = entries.computeIfAbsent(Integer.parseInt(m.group(2)), n -> new String[]{"", ""});
                        entry[m.group(1).equalsIgnoreCase("file") ? 1 : 0] = m.group(3).trim();
                    }
                }
                // TreeMap walks numbers in ascending order, so File2 comes before File10 whatever
                // the line order; numbers with a title but no file are dropped.
                for (String[] entry : entries.values()) {
                    if (!entry[1].isEmpty()) {
                        stations.put(new JSONObject().put("name", entry[0].isEmpty() ? entry[1] : entry[0]).put("url", entry[1]));
                    }
                }
            } else {
                for (JSONObject entry : readM3u(text)) {
                    stations.put(new JSONObject().put("name", entry.getString("name")).put("url", entry.getString("url")));
                }
            }
            return stations;
        } catch (Exception e) {
            AppUtils.logMessage(true, "Playlist parse error: " + e);
            return null;
        }
    }

    /**
     * TV channel list of the playlist at url: {category: [{"name", "fav_tag", "tvg_id", "url",
     * "badge"}]}, categories in playlist order. fav_tag is the playlist key (hash of the lowercased
     * URL) + "_" + category + "_" + name, spaces turned into "_". "acestream://*" is the AceStream
     * network: the channels the public Ace search lists. With current, the playlist is the one
     * being opened and its header EPG URL becomes AppState.currentEpgUrl.
     */
    public JSONObject parse(String url, Boolean current) {
        try {
            // The Ace network name is compared ignoring case; any other url is fetched with
            // caching off. For the Ace network readM3u does not run, so epgUrl still holds what
            // the last M3U read on this parser left.
            List<JSONObject> entries = url.equalsIgnoreCase("acestream://*") ? readAceNetwork() : readM3u(load(url, false));
            // current must be non-null: unboxing null throws, and the catch below returns null.
            if (current) {
                AppState.currentEpgUrl = epgUrl;
            }
            // The key depends only on the lowercased url, so the same playlist written in other
            // letter case keeps the same fav_tag values.
            String key = EpgLoader.hashKey(url.toLowerCase());
            JSONObject categories = new JSONObject();
            for (JSONObject entry : entries) {
                String group = entry.getString("group").isEmpty() ? DEFAULT_GROUP : entry.getString("group");
                String name = entry.getString("name");
                JSONArray channels = categories.optJSONArray(group);
                if (channels == null) {
                    categories.put(group, channels = new JSONArray());
                }
                // With key K, group "Sports HD" and name "Ch 1" the tag is K_Sports_HD_Ch_1; two
                // channels with the same name in one group get the same tag.
                channels.put(new JSONObject().put("name", name)
                        .put("fav_tag", key + "_" + (group + "_" + name).replace(' ', '_'))
                        .put("tvg_id", entry.getString("tvg_id"))
                        .put("url", entry.getString("url"))
                        .put("badge", entry.getString("badge")));
            }
            return categories;
        } catch (Exception e) {
            AppUtils.logMessage(true, "Playlist load error: " + e);
            return null;
        }
    }

    /**
     * The JSON object answered to a GET of url; null when it cannot be fetched or read.
     * useCaches lets the HTTP response cache answer.
     */
    public JSONObject getJson(String url, boolean useCaches) {
        try {
            // A reply that is not a JSON object, such as an array, throws in the constructor and
            // also gives null.
            return new JSONObject(load(url, useCaches));
        } catch (Exception e) {
            AppUtils.logMessage(true, "JSON request error (" + url + "): " + e);
            return null;
        }
    }

    /**
     * Entries {"name", "url", "group", "tvg_id", "badge"} of M3U text. The name is the text after
     * the #EXTINF attributes (the URL when empty); the group is group-title, else the last #EXTGRP.
     */
    public List<JSONObject> readM3u(String text) throws JSONException {
        List<JSONObject> entries = new ArrayList<>();
        JSONObject entry = null;
        String lastGroup = "";
        // Reset on each call, so a list without an #EXTM3U header leaves epgUrl empty instead of
        // keeping the URL of the list read before.
        epgUrl = "";
        for (String raw : text.split("\r?\n|\r")) {
            String line = raw.trim();
            if (line.startsWith("#EXTM3U")) {
                epgUrl = attribute(line, "url-tvg").isEmpty() ? attribute(line, "x-tvg-url") : attribute(line, "url-tvg");
            } else if (line.startsWith("#EXTINF:")) {
                // The title follows the first comma outside quoted attribute values
                int comma = -1;
                boolean quoted = false;
                // Scanning starts after the 8 characters of "#EXTINF:" and flips quoted at each
                // double quote, so in group-title="A, B",Name the comma inside the quotes is
                // skipped and the title is Name.
                for (int i = 8; i < line.length() && comma < 0; i++) {
                    if (line.charAt(i) == '"') quoted = !quoted;
                    else if (line.charAt(i) == ',' && !quoted) comma = i;
                }
                // With no unquoted comma the name stays empty and is replaced by the URL when the
                // URL line arrives.
                entry = new JSONObject().put("name", comma < 0 ? "" : line.substring(comma + 1).trim())
                        .put("group", attribute(line, "group-title"))
                        .put("tvg_id", attribute(line, "tvg-id"))
                        .put("badge", attribute(line, "tvg-logo"));
            } else if (line.startsWith("#EXTGRP:")) {
                // The last #EXTGRP applies to every following entry without group-title until
                // another #EXTGRP appears.
                lastGroup = line.substring(8).trim();
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (entry == null) {
                    entry = new JSONObject().put("name", "").put("group", "").put("tvg_id", "").put("badge", "");
                }
                // Fallbacks fill only empty values, so an explicit group-title beats #EXTGRP.
                if (entry.getString("name").isEmpty()) entry.put("name", line);
                if (entry.getString("group").isEmpty()) entry.put("group", lastGroup);
                entries.add(entry.put("url", line));
                // Cleared so each #EXTINF pairs with one URL; a second #EXTINF before a URL
                // replaces the first, and other # lines in between are skipped without ending the
                // entry.
                entry = null;
            }
        }
        return entries;
    }

    /**
     * Entries of the AceStream network: every item of the public Ace search for an empty query,
     * grouped by its first category, played by infohash.
     */
    public List<JSONObject> readAceNetwork() throws JSONException, IOException {
        JSONObject reply = getJson("https://search.acestream.net/?method=search&api_version=4.0&api_key=test_api_key&query=&group_by_channels=1&show_epg=1&page_size=200", false);
        if (reply == null) {
            // Turned into an exception so parse(url, current) logs it and returns null like any
            // other failed load.
            throw new IOException("AceStream network list not loaded");
        }
        List<JSONObject> entries = new ArrayList<>();
        JSONArray results = reply.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONArray items = results.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                JSONArray categories = item.optJSONArray("categories");
                // getString throws when an item lacks name or infohash, which fails the whole
                // list; only categories is optional.
                entries.add(new JSONObject().put("name", item.getString("name"))
                        .put("group", categories != null && categories.length() > 0 ? categories.getString(0) : "")
                        .put("tvg_id", "").put("badge", "")
                        .put("url", "infohash://" + item.getString("infohash")));
            }
        }
        return entries;
    }

    /**
     * Value of name="value" in an M3U tag line, or "".
     */
    public static String attribute(String line, String name) {
        // The key is searched in a lowercased copy, so callers must pass a lowercase name; the
        // value is cut from the original line and keeps its case. For group-title="News" start
        // moves past the opening quote and the next quote ends it, giving News.
        int start = line.toLowerCase().indexOf(name + "=\"");
        if (start < 0) return "";
        start += name.length() + 2;
        int end = line.indexOf('"', start);
        return end < 0 ? "" : line.substring(start, end).trim();
    }

    /**
     * Only a file:// source is loaded: the callers fetch http(s) lists themselves and hand over the
     * text, which may be a single stream URL.
     */
    public static boolean isUrl(String source) {
        String lower = source.trim().toLowerCase();
        return lower.startsWith("file://") && !lower.contains("\n");
    }

    /**
     * Text at url (http(s) or file), with 10 s connect and read timeouts.
     */
    public static String load(String url, boolean useCaches) throws IOException {
        // Spaces (an unencoded search query) are sent as %20, as Android's URL connection does
        URLConnection connection = new URL(url.trim().replace(" ", "%20")).openConnection();
        // Each timeout is 10,000 ms; a stalled server throws SocketTimeoutException, which each
        // caller turns into null.
        connection.setUseCaches(useCaches);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // For HTTP an error status makes getInputStream throw IOException; readString reads the
        // body to its end and closes the stream.
        return new StreamUtils().readString(connection.getInputStream());
    }
}

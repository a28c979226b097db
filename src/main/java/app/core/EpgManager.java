/*
 * Downloads an XMLTV-style programme guide with Volley, keeps a gzip copy in app-private storage
 * named per source and day, and parses that copy into in-memory programme entries. downloadEpg
 * queues the request, whose response handling writes today's cache file and deletes other days'
 * copies. loadFromCache later decompresses that file and runs parseEpg, which fills
 * parsedProgrammes before they are appended to programmes. The flags cancelled, isLoading and
 * isLoaded are shared across threads: reset and EpgCacheReset poll them until a cancelled load
 * ends, and lookups read programmes only once isLoaded is set.
 */
package app.core;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.galletor.ace.MainActivity;
import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import app.util.ErrorLogger;

public class EpgManager {
    /**
     * Zone applied to the guide's date formatter in parseEpg; the constructor sets a fixed region.
     */
    public ZoneId timeZone;
    public final String url;
    /**
     * Checked between parser events and before results are published; while it is true, parseEpg
     * stops early and loadFromCache leaves its results unpublished.
     */
    public boolean cancelled = false;
    /**
     * Published entries that lookups scan; loadFromCache appends to it, reset clears it, and
     * EpgCacheReset sets it to null.
     */
    public List<TimedEntry> programmes;
    /**
     * Hash-based name shared by every day's cache of this URL, also used as a substring match when
     * old copies are deleted.
     */
    public final String cacheFileName;
    public final String todayCacheFileName;
    public final RequestQueue requestQueue;
    public final Context context;
    /**
     * Scratch list filled by parseEpg; it is only created in reset, so reset must run before any
     * parse.
     */
    public List<TimedEntry> parsedProgrammes;
    /**
     * Receives the display names of the guide's channel elements after each parse that is not
     * cancelled.
     */
    public List<String> channelIds;
    public boolean isLoaded = false;
    public boolean isLoading = false;

    /**
     * Volley request that returns the raw response body and stores it as today's cache file before
     * the listener receives it.
     */
    public class EpgDownloadRequest extends Request<byte[]> {
        public final Response.Listener<byte[]> listener;
        public Map<String, String> requestHeaders;
        public Map<String, String> responseHeaders;

        public EpgDownloadRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> requestHeaders) {
            super(method, url, errorListener);
            // Volley's own response cache is off; the file written in parseNetworkResponse is the
            // only stored copy.
            setShouldCache(false);
            this.listener = listener;
            this.requestHeaders = null;
        }

        @Override
        public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            this.responseHeaders = response.headers;
            // A null body skips caching but still produces a success carrying null data.
            if (response.data != null) {
                AppUtils.logMessage(false, "Got EPG data from server, saving to cache...");
                try {
                    // Remove cache files of this EPG source from other days
                    for (String oldFileName : EpgManager.this.context.fileList()) {
                        // Names have the form yyyyMMdd-hash.xml.gz, so a file containing this
                        // source's hash but not today's full name is an older day's copy.
                        if (oldFileName.contains(EpgManager.this.cacheFileName) && !oldFileName.equalsIgnoreCase(EpgManager.this.todayCacheFileName)) {
                            EpgManager.this.context.deleteFile(oldFileName);
                        }
                    }
                    // MODE_PRIVATE overwrites an existing file of the same name, so a second
                    // download on the same day replaces the first.
                    try (FileOutputStream outputStream = EpgManager.this.context.openFileOutput(EpgManager.this.todayCacheFileName, Context.MODE_PRIVATE)) {
                        outputStream.write(response.data);
                        outputStream.flush();
                    }
                    // Once autoStart is set, later downloadEpg calls return at once.
                    AppState.autoStart = true;
                    AppUtils.logMessage(false, "EPG cache saved...");
                } catch (Exception e) {
                    // On a write failure autoStart is cleared so downloadEpg can run again, and
                    // currentEpgUrl falls back to epgUrl.
                    AppState.autoStart = false;
                    AppUtils.logMessage(true, ErrorLogger.newMessage("Error downloading EPG to cache: ").append(e.toString()).toString());
                    e.printStackTrace();
                    AppState.currentEpgUrl = AppState.epgUrl;
                }
            }
            // Success is reported even when saving failed, so the bytes still reach the listener.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        public Map<String, String> getParams() {
            return this.requestHeaders;
        }

        @Override
        public void deliverResponse(byte[] response) {
            this.listener.onResponse(response);
        }
    }

    /**
     * Reads today's cache file through gzip, parses it and appends the result to programmes. The
     * context must be a MainActivity, since the cast happens before the try block.
     */
    public final void loadFromCache() {
        MainActivity activity = (MainActivity) this.context;
        try (GZIPInputStream inputStream = new GZIPInputStream(this.context.openFileInput(this.todayCacheFileName));
             BufferedInputStream bufferedStream = new BufferedInputStream(inputStream)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedStream));
            AppUtils.logMessage(false, "Starting EPG parsing...");
            // parseEpg fills parsedProgrammes and returns without error if cancelled is set
            // partway through.
            parseEpg(reader);
            if (!this.cancelled) {
                this.programmes.addAll(this.parsedProgrammes);
                this.isLoaded = true;
                this.isLoading = false;
                // When refreshAfterEpgLoad is set, the channel info is redrawn on the UI thread
                // now that data exists.
                if (AppState.refreshAfterEpgLoad) {
                    activity.runOnUiThread(new ShowChannelInfoTask(activity));
                }
                AppUtils.logMessage(false, "EPG parsing finished!");
            }
        } catch (Exception e) {
            if (!this.cancelled) {
                AppUtils.logMessage(true, "Error parsing EPG with cache: " + e.toString());
                // A file that fails to decompress or parse is deleted so the next load does not
                // hit it again; parse errors rethrown by parseEpg also land here.
                this.context.deleteFile(this.todayCacheFileName);
                activity.runOnUiThread(new EpgNotLoadedToast(this, activity));
            }
        } finally {
            // When cancelled, parsedProgrammes is left for reset to replace.
            if (!this.cancelled) {
                this.parsedProgrammes.clear();
            }
            // These run on every path, so isLoaded is also true after a failure or cancellation,
            // with programmes possibly empty.
            this.isLoaded = true;
            this.isLoading = false;
        }
    }

    /**
     * Returns the first loaded entry whose channel id, kept in title, equals channelName ignoring
     * case and which isActive reports as running. Returns null if nothing is loaded, nothing
     * matches, or any exception occurs.
     */
    public TimedEntry getCurrentProgramme(String channelName) {
        try {
            if (this.isLoaded) {
                for (TimedEntry programme : this.programmes) {
                    if (programme.title.equalsIgnoreCase(channelName) && programme.isActive()) {
                        return programme;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error getting current programme: "), true);
            return null;
        }
    }

    /**
     * Collects every entry for the channel id and sorts them by start time. Before loading it
     * returns an empty list; on an error it returns whatever was collected so far.
     */
    public List<TimedEntry> getProgrammes(String channelName) {
        ArrayList<TimedEntry> channelProgrammes = new ArrayList<>();
        try {
            if (this.isLoaded) {
                for (TimedEntry programme : this.programmes) {
                    if (programme.title.equalsIgnoreCase(channelName)) {
                        channelProgrammes.add(programme);
                    }
                }
                Collections.sort(channelProgrammes, new Comparator<TimedEntry>() {
                    @Override
                    public int compare(TimedEntry timedEntry, TimedEntry other) {
                        return timedEntry.start.compareTo(other.start);
                    }
                });
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error getting programme list: "), true);
        }
        return channelProgrammes;
    }

    /**
     * Does nothing once autoStart is set, which the request sets after it saves a cache file.
     * Otherwise a GET is queued, with cancelCacheLoad handed to both callbacks.
     */
    public final void downloadEpg(String url, Runnable cancelCacheLoad) {
        if (AppState.autoStart) {
            return;
        }
        EpgDownloadRequest request = new EpgDownloadRequest(Request.Method.GET, url, new SuccessCallback(cancelCacheLoad), new EpgDownloadCallback(this, cancelCacheLoad), null);
        AppUtils.logMessage(false, "Starting EPG cache load from " + url);
        // Each attempt has a 20 s timeout, with up to five retries; the zero backoff multiplier
        // keeps the timeout from growing between attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 5, 0.0F));
        this.requestQueue.add(request);
    }

    /**
     * Streams the XML with a pull parser, tracking the open channel and programme in local
     * variables, and keeps programmes only for channels that ChannelList.setCustomName accepted.
     * Channel elements must therefore come before the programmes that use them. Results go to
     * parsedProgrammes, and channel display names go to channelIds unless cancelled; on any
     * failure parsedProgrammes is cleared and the exception rethrown.
     */
    public final void parseEpg(Reader inputStream) throws IOException, XmlPullParserException {
        // Start and stop attributes have the form yyyyMMddHHmmss followed by a space and a numeric
        // offset such as +0300.
        DateTimeFormatter zonedFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
        zonedFormatter = zonedFormatter.withZone(this.timeZone);
        HashSet<String> storedChannelIds = new HashSet<>();
        HashSet<String> targetChannelIds = new HashSet<>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream);
            // Taken once, so every entry is compared against the time the parse began.
            Timestamp currentTime = new Timestamp(new Date().getTime());
            this.parsedProgrammes.clear();
            int currentTag = parser.getEventType();
            String desc = "";
            Timestamp currStart = null;
            Timestamp currEnd = null;
            String text = "";
            String displayName = "";
            String currChannelId = "";
            String programmeChannelId = "";
            String title = "";
            boolean skipToNextTag;
            // cancelled is checked before each event, so a cancel stops the loop after the current
            // event.
            for (; currentTag != XmlPullParser.END_DOCUMENT && !this.cancelled;
                 currentTag = skipToNextTag ? parser.nextTag() : parser.next()) {
                skipToNextTag = false;
                String tagName = parser.getName();
                if (currentTag == XmlPullParser.START_TAG) {
                    if (tagName.equalsIgnoreCase("programme")) {
                        // Only programme elements with more than two attributes are read, since
                        // fewer cannot carry channel, start and stop together; other elements get
                        // their fields blanked.
                        if (parser.getAttributeCount() > 2) {
                            programmeChannelId = parser.getAttributeValue(null, "channel");
                            // targetChannelIds holds only channels whose end tag has already been
                            // seen, so a programme listed before its channel is skipped.
                            if (targetChannelIds.contains(programmeChannelId)) {
                                ZonedDateTime start = ZonedDateTime.parse(parser.getAttributeValue(null, "start"), zonedFormatter);
                                currStart = DateTimeUtils.toSqlTimestamp(start.toInstant());
                                ZonedDateTime stop = ZonedDateTime.parse(parser.getAttributeValue(null, "stop"), zonedFormatter);
                                currEnd = DateTimeUtils.toSqlTimestamp(stop.toInstant());
                                desc = "";
                                title = "";
                                // continue still runs the loop update, and because skipToNextTag
                                // is false here, parser.next() follows.
                                continue;
                            }
                            // Channel not in the list: move on with nextTag()
                            skipToNextTag = true;
                        } else {
                            programmeChannelId = "";
                        }
                        // Clearing start and end here stops the matching end tag from storing a
                        // programme for a skipped or incomplete element.
                        desc = "";
                        title = "";
                        currStart = null;
                        currEnd = null;
                    } else if (tagName.equalsIgnoreCase("channel")) {
                        currChannelId = parser.getAttributeValue(null, "id");
                    }
                } else if (currentTag == XmlPullParser.END_TAG) {
                    switch (tagName.toLowerCase()) {
                        case "channel":
                            // setCustomName decides whether this channel's programmes are wanted;
                            // the display name is stored either way.
                            if (ChannelList.setCustomName(displayName, currChannelId)) {
                                targetChannelIds.add(currChannelId);
                            }
                            storedChannelIds.add(displayName);
                            break;
                        case "display-name":
                            // text holds the last TEXT event seen, so each leaf element takes the
                            // text read just before its end tag.
                            displayName = text;
                            break;
                        case "title":
                            title = text;
                            break;
                        case "desc":
                            desc = text;
                            break;
                        case "category":
                            break;
                        // Example: an entry ending at 18:00 is kept until 20:00, so it stays in a
                        // parse at 19:30 and is dropped at 20:01. Start times are not checked, so
                        // future entries are kept.
                        case "programme":
                            // Keep programmes that ended less than two hours ago or later
                            if (!this.cancelled && currStart != null && currEnd != null
                                    && currentTime.before(new Timestamp(currEnd.getTime() + 7200000L))) {
                                // TimedEntry fields are reused: title holds the channel id that
                                // lookups match, url the programme title, and token the
                                // description.
                                TimedEntry currProgramme = new TimedEntry();
                                currProgramme.title = programmeChannelId;
                                currProgramme.url = title;
                                currProgramme.token = desc;
                                currProgramme.start = currStart;
                                currProgramme.end = currEnd;
                                this.parsedProgrammes.add(currProgramme);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (currentTag == XmlPullParser.TEXT) {
                    text = parser.getText();
                }
            }
        } catch (Exception e) {
            // Cleared so that a failed parse leaves no partial entries for loadFromCache to
            // publish.
            if (this.parsedProgrammes != null) {
                this.parsedProgrammes.clear();
            }
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error parsing EPG Xml stream: "), true);
            throw e;
        }
        // A cancelled parse leaves channelIds unchanged.
        if (!this.cancelled) {
            this.channelIds.addAll(storedChannelIds);
            storedChannelIds.clear();
            targetChannelIds.clear();
        }
    }

    /**
     * Polls every 100 ms until a cancelled load stops, then clears the cancel flag and programmes
     * and starts a fresh parsedProgrammes list.
     */
    public final void reset() {
        try {
            // Wait until a cancelled load has finished
            while (this.isLoading && this.cancelled) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            ErrorLogger.reportError(e, ErrorLogger.newMessage("Sleep tread error: "), true);
        }
        this.cancelled = false;
        this.programmes.clear();
        this.parsedProgrammes = new ArrayList<>();
    }

    public EpgManager(Context context, String epgUrl) {
        this.context = context;
        this.programmes = new ArrayList<>();
        this.channelIds = new ArrayList<>();
        this.timeZone = ZoneId.of("Europe/Moscow");
        this.url = epgUrl;
        String baseUrl = epgUrl.substring(epgUrl.indexOf("://") + 3).toLowerCase();
        this.cacheFileName = EpgLoader.hashKey(baseUrl) + ".xml.gz";
        // The day prefix uses the device's default time zone and is fixed at construction, so one
        // manager keeps writing under the same day's name.
        this.todayCacheFileName = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + this.cacheFileName;
        this.requestQueue = AppUtils.newVolleyQueue(context);
    }
}

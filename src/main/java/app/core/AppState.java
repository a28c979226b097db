/*
 * Holds the app's shared state as public static fields that other classes read and write directly,
 * with no instance or accessors. DismissOnCancelListener, EditPlaylistListener and OkClickListener
 * copy menuEnabledDefault back into menuEnabled when they handle their dialog.
 * SharePlaylistListener picks the playlist to share by comparing pl_data urls with playlistUrl.
 * Text fields start as empty strings, and most flags and counters have fixed starting values. The
 * JSON and set fields that have no initializer start as null and must be assigned before use.
 */
package app.core;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Global application state.
 */
public class AppState {

    // Core JSON structures
    public static JSONObject  settingsJson;
    /**
     * Like settingsJson and the other reference fields down to lockedTags, favoriteKeys has no
     * initializer. It is null until assigned, so reading it earlier throws NullPointerException.
     */
    public static Set<String> favoriteKeys;
    public static byte[]      localIpBytes;
    public static JSONArray   channels;
    public static JSONObject  playlist;
    public static JSONArray   aceResults;
    public static JSONArray   foundChannels;
    public static JSONArray   favorites;
    public static JSONArray   webPages;
    public static JSONArray   backups;
    public static JSONObject  prefs;
    public static JSONObject  frameRates;
    public static JSONObject  categoryRenames;
    public static JSONObject  channelRenames;
    public static JSONObject  categoryChanges;
    public static Set<String> lockedTags;
    /**
     * final fixes only the reference, so rootJson is never null, yet any class can still put or
     * remove keys in this one shared object.
     */
    public static final JSONObject rootJson = new JSONObject();
    /**
     * Float keys are compared with Float.equals, which works on bit patterns, so 0.0f and -0.0f
     * are two separate entries, while NaN is found again once added.
     */
    public static final Set<Float>       seenFloats    = new HashSet<>();

    // EPG / application config
    public static String  epgUrl             = "http://epg.it999.ru/epg2.xml.gz";
    public static boolean autoStart          = false;

    // UI Text strings
    public static String  deviceIp           = "";
    public static String  hostOverride       = "";
    /**
     * SharePlaylistListener matches this against each pl_data url with equalsIgnoreCase, so a
     * stored url that differs only in letter case still counts as the current playlist.
     */
    public static String  playlistUrl        = "";
    public static String  playlistKey        = "";
    public static String  currentEpgUrl      = "";
    public static String  currentEpgKey      = "";

    // Player / engine state
    public static boolean unlocked           = false;
    public static int     unlockAttempts     = 0;
    public static String  unlockPassword     = "";
    public static String  engineHost         = "127.0.0.1";
    /**
     * The port is held as text, so code that needs it as a number must parse it and handle a value
     * that is not numeric.
     */
    public static String  enginePort         = "6878";

    // UI state flags
    public static boolean showLogos          = true;
    public static boolean keepScreenOn       = true;
    /**
     * DismissOnCancelListener, EditPlaylistListener and OkClickListener overwrite this with
     * menuEnabledDefault when they handle their dialog, so a change made while such a dialog is
     * open lasts only until then.
     */
    public static boolean menuEnabled        = true;
    public static int     selectedIndex      = 0;
    public static int     lastIndex          = 0;
    public static int     scrollPos          = 0;
    public static boolean stallCheckWhenNotPlaying = false;
    public static boolean stallCheckSuspended = false;
    public static boolean loadPlaylistPending    = false;
    public static boolean tunnelSupported      = false;

    // Sort, timers, numeric settings
    public static String  cachePath          = "";
    public static long    timeOffsetSeconds  = 0L;
    public static float   lastFrameRate      = 0.0f;
    public static float   volume             = 0.0f;
    public static boolean flagU               = true;
    public static boolean flagV               = false;
    public static String  lastVideoUrl       = "";

    // Stream buffer / timing constants
    public static int connectTimeoutMs       = 5000;
    public static int readTimeoutMs          = 10000;
    public static int bufferSizeMax          = 40000;
    /**
     * bufferSize starts at the same 40000 as bufferSizeMax, so the two differ only after code
     * writes one of them.
     */
    public static int bufferSize             = 40000;
    public static int startDelayMs           = 5000;
    public static int bufferKb               = 256;

    // Stream / playback configuration flags
    public static boolean flagD0             = false;
    /**
     * The menu flag's restore value after a dialog closes; stored as pref/backup key "must_reborn".
     */
    public static boolean menuEnabledDefault   = false;
    public static boolean flagF0             = false;
    /**
     * Mode settings such as streamMode and transportMode are plain strings rather than enums, so
     * the compiler does not check a misspelled value.
     */
    public static String  streamMode         = "tunnel";
    public static boolean flagH0             = true;
    public static boolean flagI0             = false;
    public static boolean flagJ0             = false;
    public static boolean flagK0             = true;
    public static boolean flagL0             = false;
    public static boolean flagM0             = false;
    public static boolean flagN0             = false;
    public static boolean flagO0             = true;
    public static boolean flagP0             = true;
    public static boolean flagQ0             = true;
    public static float   fixedFrameRate     = 0.0f;
    public static boolean flagS0             = true;
    public static boolean flagT0             = false;
    public static boolean flagU0             = false;
    public static String  transportMode      = "infohash";
    public static boolean playServicesAvailable = false;

    // Channel fields
    public static String  playlistName        = "";
    public static String  channelName         = "";
    public static String  channelLogo         = "";
    public static String  channelGroup        = "";
    public static String  channelId           = "";
    public static String  channelEpg          = "";
    public static boolean authorized           = false;
    public static boolean resetRequested       = false; // a reset link was mailed and not used yet
    public static int     pendingCount        = 0;

    // Misc
    public static String  textF0   = "";
    public static String  textG0   = "";
    public static int     startWindow        = -1;
    /**
     * Starts at C.TIME_UNSET, ExoPlayer's marker for an unset time, next to a startWindow of -1;
     * these are the values before any start position is stored.
     */
    public static long    startPosition      = C.TIME_UNSET;
    public static float   lastPlayerFrameRate = 0.0f;

    // Player state
    public static DefaultTrackSelector.Parameters trackSelector;
    public static String     aceStatus   = "searching";

    // Settings and state that have no slot above
    public static String  authMessage        = "";
    public static String  authStatus         = "";
    public static String  displayName        = "";
    public static String  playServicesStatus = "";
    public static String  playlistLoadStatus = "";
    /**
     * firstRun starts true, unlike most flags in this group, which start false.
     */
    public static boolean firstRun           = true;
    public static boolean aceClientSearch    = false;
    public static boolean invertButtons      = false;
    public static boolean useSurface         = false;
    public static boolean surfaceTested      = false;
    public static boolean usePartialMatch    = false;
    public static boolean useHls             = false;
    public static boolean transcodeAudio     = false;
    public static boolean useFfmpeg          = false;
    public static boolean forceDensity       = false;
    public static boolean forceMaxBitrate    = false;
    public static boolean nextChannelOnError = false;
    public static boolean showWebview        = false;
    public static boolean useOptimizedAceLoad = false;
    public static boolean sortBeforeRename   = false;
    public static boolean useOkhttpCache     = false;
    public static boolean updateRowsInPlace  = false;
    /**
     * Set once a channel-list load has been requested (refreshPlayback); until then keys and the
     * web endpoints answer "channels loading".
     */
    public static boolean channelsLoaded     = false;
    public static boolean restoreRequested   = false;
    public static boolean signInDisabled     = false;
    public static boolean openEpgWhenMissing = false;
    public static boolean autoPlayDisabled   = false;
    public static boolean refreshAfterEpgLoad = false;
    public static boolean silentMode         = false;
    public static boolean backgroundMode     = false;
    public static boolean exitOnStop         = false;
    public static boolean exiting            = false;
    public static boolean running            = false;
    public static boolean screenOffExit      = false;
    public static boolean homePressed        = false;
    public static boolean playbackStarted    = false;
    public static boolean channelSwitching   = false;
    public static boolean errorRecoveryPaused = false;
    public static boolean progressSuppressed = false;
    public static boolean resumePlayback     = false;
    public static boolean onboardingStarted  = false;
    public static boolean legacyFlag         = false;
    /**
     * A negative savedChannel means there is nothing to restore.
     */
    public static int     savedChannel       = -1;
    /**
     * Starts at -1 like savedChannel, a value below every valid list index.
     */
    public static int     selectedChannel    = -1;
}

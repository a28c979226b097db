/*
 * Builds and wires an ExoPlayer for a stream URL, rewrites engine stream URLs, keeps a capped
 * in-memory log, drives one shared delayed task, and offers small UI helpers for toasts, dialogs
 * and auto-scrolling text. createPlayer reads global settings from AppState, such as stream mode,
 * buffer sizes and bitrate and decoder options. It calls createRenderersFactory and
 * createLiveSpeedControl while building the player. Every logMessage call appends to the one
 * static logBuffer. The ticker's executor and future are replaced by restartTicker and cancelled
 * through stopTicker. runOnUiThreadIfAlive and showMessageOnUi rely on isActivityAlive to skip
 * contexts that are not live Activities.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LivePlaybackSpeedControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import app.util.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Running log text shared by all callers; logMessage keeps only its last 16384 characters, so
     * this header line drops out once the log grows past that size.
     */
    public static String logBuffer = "---= Log start =---\n";
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Single holder of the executor and pending future; restartTicker replaces both and stopTicker
     * cancels the task.
     */
    public static final DelayedTaskScheduler ticker = new DelayedTaskScheduler();
    /**
     * One shared instance of the empty ChannelCallback implementation below.
     */
    public static final DefaultListener defaultListener = new DefaultListener();

    /**
     * Declares no members of its own, so it has only what ChannelCallback itself provides.
     */
    public static final class DefaultListener implements ChannelCallback {
    }

    /**
     * The old task is cancelled and the old executor discarded before a new single-thread executor
     * is made, so at most one ShutdownTimeoutTask run is ever pending from here.
     */
    public static void restartTicker() {
        ScheduledFuture scheduledTask = ticker.future;
        if (scheduledTask != null) scheduledTask.cancel(true);
        ScheduledThreadPoolExecutor oldExecutor = ticker.executor;
        if (oldExecutor != null) oldExecutor.shutdownNow();
        ticker.executor = new ScheduledThreadPoolExecutor(1);
        ticker.executor.setRemoveOnCancelPolicy(true);
        // With these two policies off, shutting this executor down later also drops its delayed
        // and periodic tasks instead of letting them run.
        ticker.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        ticker.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        ticker.executor.setKeepAliveTime(0L, TimeUnit.MILLISECONDS);
        // The single run is due 120000 ms (two minutes) from now; calling restartTicker again
        // before then cancels it and starts the full delay over.
        ticker.future = ticker.executor.schedule(ShutdownTimeoutTask.instance, 120000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates the renderers factory used by the player.
     *
     * @param applicationContext An Android Context.
     * @param isEnableExtensions Whether extension decoders may be used.
     * @return The configured renderers factory.
     */
    public static DefaultRenderersFactory createRenderersFactory(Context applicationContext, boolean isEnableExtensions) {
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(applicationContext);
        // Decoder fallback lets playback try another decoder when the first one fails to
        // initialise.
        renderersFactory.setEnableDecoderFallback(true);
        // With extensions disallowed or FfmpegLibrary.isAvailable() false, the extension renderer
        // mode is always OFF, whatever preferExtensionDecoders says.
        if (isEnableExtensions && FfmpegLibrary.isAvailable()) {
            // With AppState.useFfmpeg set, extension decoders are preferred over platform ones;
            // otherwise they are used only when no platform decoder fits.
            renderersFactory.setExtensionRendererMode(AppState.useFfmpeg ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        } else {
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        }
        return renderersFactory;
    }

    /**
     * Both fallback bounds are 1.0, so when the live stream itself gives no speed range, the
     * player stays at normal speed rather than speeding up or slowing down to track the live
     * offset.
     */
    public static LivePlaybackSpeedControl createLiveSpeedControl() {
        return new DefaultLivePlaybackSpeedControl.Builder()
                .setFallbackMinPlaybackSpeed(1.0f)
                .setFallbackMaxPlaybackSpeed(1.0f)
                .build();
    }

    /**
     * A null format gives "". The fps part comes from the first source that applies: the format's
     * frameRate when positive, then AppState.lastFrameRate, then the cached EPG entry of the channel at
     * scrollPos. An example result is "1280x720, 25fps".
     */
    public static String formatStreamInfo(Format format, boolean isIncludeCodecs) {
        String line1Data = "";
        if (format == null) return line1Data;
        // With codecs included the result looks like "video/avc, avc1.64001F, 1920x1080"; a
        // missing mime type or codec string prints as "null".
        line1Data = (isIncludeCodecs ? (format.sampleMimeType + ", " + format.codecs + ", ") : "") + format.width + "x" + format.height;

        if (format.frameRate > 0) {
            line1Data += ", " + format.frameRate + "fps";
        } else if (AppState.lastFrameRate > 0F) {
            line1Data += ", " + AppState.lastFrameRate + "fps";
        } else if (ChannelList.channels != null && (AppState.scrollPos >= 0 && AppState.scrollPos < ChannelList.channels.size())) {
            try {
                // favTag is the key looked up in AppState.frameRates; any exception here is logged
                // and the string is returned without an fps part.
                String epgId = ChannelList.channels.get(AppState.scrollPos).favTag;
                if (AppState.frameRates != null && AppState.frameRates.has(epgId)) {
                    line1Data += ", " + AppState.frameRates.getString(epgId) + "fps";
                }
            } catch (Exception e) {
                ErrorLogger.logError(e, ErrorLogger.newMessage("Error getting stats frame rate from the list: "), true);
            }
        }
        return line1Data;
    }

    public static SimpleExoPlayer createPlayer(Context context, SimpleExoPlayer player,
                                  String videoUrl, View renderView, Player.EventListener listener,
                                  boolean canRetry, boolean muted, boolean isLowLatency) {
        // The previous player is released first, so the caller must stop using it and keep only
        // the returned one.
        if (player != null) player.release();
        SimpleExoPlayer newPlayer;

        final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // The bandwidth meter observes transfers so adaptive track selection can estimate
        // throughput.
        dataSourceFactory.setTransferListener(new DefaultBandwidthMeter.Builder(context).build());
        dataSourceFactory.setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 13_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/80.0.3987.95 Mobile/15E148 Safari/604.1");
        // Connecting and reading each time out after 10000 ms, and redirects that switch between
        // http and https are followed.
        dataSourceFactory.setConnectTimeoutMs(10000);
        dataSourceFactory.setReadTimeoutMs(10000);
        dataSourceFactory.setAllowCrossProtocolRedirects(true);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());

        // Rebuild the current selection parameters with the tunneling and override flags applied.
        // Either the global setting or a low-latency request turns the flag on. Tunneling needs
        // both canRetry and a streamMode of "tunnel", compared case-insensitively, and streamMode
        // must be non-null.
        final boolean overrideFlag = AppState.forceMaxBitrate || isLowLatency;
        final boolean tunneling = canRetry && AppState.streamMode.equalsIgnoreCase("tunnel");
        // overrideFlag is forceHighestSupportedBitrate; every other parameter keeps its value.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setForceHighestSupportedBitrate(overrideFlag)
                .setTunnelingEnabled(tunneling));

        Uri uri;
        logMessage(false, "Parsing URI from Url string..." + videoUrl);
        uri = Uri.parse(videoUrl);

        logMessage(false, "Preparing media source...");
        int fileType = Util.inferContentType(uri);
        if (fileType == C.TYPE_OTHER && videoUrl.toLowerCase().contains("m3u8")) fileType = C.TYPE_HLS;

        // Both values are read once here, so later changes to AppState apply only to the next
        // player created.
        final int maxBufferSize = AppState.bufferSizeMax;
        final int minBufferSize = AppState.bufferSize;

        // These are fixed values of 5000 and 10000 ms. Only the two buffer sizes come from
        // AppState.
        final int rebufferMinDuration = 5000, playbackBufferDuration = 10000;
        // bufferSizeMax is the minimum and bufferSize the maximum buffer duration.
        final DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(maxBufferSize, minBufferSize, rebufferMinDuration, playbackBufferDuration)
                .build();

        final MediaSourceFactory mediaSourceFactory;
        // The content type picks the source factory: HLS, DASH and SmoothStreaming each get their
        // own, and anything else is read as a progressive file through the extractors configured
        // below.
        if (fileType == C.TYPE_HLS) {
            final DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory();
            final HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
            mediaSourceFactory = hlsFactory;
            // Chunkless preparation lets the player prepare from the playlist alone when it
            // declares enough format information, instead of first downloading media segments.
            hlsFactory.setAllowChunklessPreparation(true);
            hlsFactory.setUseSessionKeys(false);
            hlsFactory.setExtractorFactory(hlsExtractorFactory);
        } else if (fileType == C.TYPE_DASH) {
            mediaSourceFactory = new DashMediaSource.Factory(dataSourceFactory);
        } else if (fileType == C.TYPE_SS) {
            mediaSourceFactory = new SsMediaSource.Factory(dataSourceFactory);
        } else {
            final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            extractorsFactory.setTsExtractorFlags(0x59); // 89
            extractorsFactory.setMp4ExtractorFlags(1);
            extractorsFactory.setFragmentedMp4ExtractorFlags(0x17); // 23
            extractorsFactory.setTsExtractorMode(0); // TsExtractor.MODE_MULTI_PMT

            trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
            final ProgressiveMediaSource.Factory progressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
            // During loading the source stops to check whether to continue after every 524288
            // bytes (512 KiB).
            progressiveFactory.setContinueLoadingCheckIntervalBytes(524288);
            mediaSourceFactory = progressiveFactory;
        }

        // Extension decoders are requested only when the player is not muted, since
        // createRenderersFactory receives !muted.
        final SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context, createRenderersFactory(context, !muted), new DefaultExtractorsFactory());
        builder.setMediaSourceFactory(mediaSourceFactory);
        builder.setTrackSelector(trackSelector);
        // Every setter must run before builder.build().
        builder.setLoadControl(loadControl);
        // Lazy preparation defers preparing a media source until the player needs it.
        builder.setUseLazyPreparation(true);

        // Only refresh mode gets the fixed-speed live control above; other modes keep the
        // builder's default.
        if (AppState.streamMode.equalsIgnoreCase("refresh")) {
            final LivePlaybackSpeedControl speedControl = createLiveSpeedControl();
            builder.setLivePlaybackSpeedControl(speedControl);
        }

        newPlayer = builder.build();

        // Only SurfaceView, TextureView and PlayerView are wired, and any other View is ignored; a
        // PlayerView is given the player itself rather than a surface.
        if (renderView != null) {
            if (renderView instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) renderView;
                newPlayer.clearVideoSurfaceView(surfaceView);
                newPlayer.setVideoSurfaceView(surfaceView);
            }
            if (renderView instanceof TextureView) {
                TextureView textureView = (TextureView) renderView;
                newPlayer.clearVideoTextureView(textureView);
                newPlayer.setVideoTextureView(textureView);
            }
            if (renderView instanceof PlayerView) {
                final PlayerView playerView = (PlayerView) renderView;
                playerView.setPlayer(newPlayer);
            }
        }

        if (listener != null) newPlayer.addListener(listener);

        newPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        // Muting sets the volume to 0 on top of the extension renderers being disabled above.
        if (muted) newPlayer.setVolume(0.0F);
        final MediaItem.Builder itemBuilder = new MediaItem.Builder();
        itemBuilder.setUri(uri);
        // false keeps the current position instead of resetting it; nothing here calls prepare(),
        // so playback begins only after a caller prepares the returned player, and then at once
        // because playWhenReady is true.
        newPlayer.setMediaItem(itemBuilder.build(), false);
        newPlayer.setPlayWhenReady(true);

        return newPlayer;
    }

    public static void stopTicker() {
        ticker.cancelTask();
        // Besides cancelling the task, stopping sets keepScreenOn back to true.
        AppState.keepScreenOn = true;
    }

    public static String stripTitleSuffix(String title) {
        // Quotes are removed, then the text is cut before the first "(" and then the first "[",
        // also dropping the character just before each bracket: "Movie (HD) [EN]" becomes "Movie".
        // A bracket at position 0 is not cut.
        String newTitle = title.replaceAll("\"", "").trim();
        int index = newTitle.indexOf("(");
        if (index > 0) newTitle = newTitle.substring(0, index - 1);
        index = newTitle.indexOf("[");
        if (index > 0) newTitle = newTitle.substring(0, index - 1);
        return newTitle.trim();
    }

    public static Toast makeLargeToast(Context context, int resource, int duration) {
        // Any failure, such as a view that is not a LinearLayout with a TextView first, is caught
        // and gives null, so callers must check the result; a null view keeps the default text
        // size.
        try {
            final Toast toast = Toast.makeText(SdkCompatContext.wrap(context), resource, duration);
            final LinearLayout toastLayout = (LinearLayout) toast.getView();
            if (toastLayout != null) {
                TextView messageTextView = (TextView) toastLayout.getChildAt(0);
                messageTextView.setTextSize(26F);
            }
            return toast;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same enlarging steps as makeLargeToast, but for a message string instead of a resource id.
     */
    public static Toast makeLargeMessageToast(Context context, String message, int duration) {
        try {
            final Toast toast = Toast.makeText(SdkCompatContext.wrap(context), message, duration);
            final LinearLayout toastLayout = (LinearLayout) toast.getView();
            if (toastLayout != null) {
                TextView messageTextView = (TextView) toastLayout.getChildAt(0);
                messageTextView.setTextSize(26F);
            }
            return toast;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVolleyErrorMessage(VolleyError error) {
        // A response body, when present, is decoded as UTF-8 and returned instead of the exception
        // message; otherwise getMessage() can still be null.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            return new String(error.networkResponse.data, StandardCharsets.UTF_8);
        }
        return error.getMessage();
    }

    public static boolean isActivityAlive(Context context) {
        if (context == null) return false;
        // A Context that is not an Activity fails this cast and counts as not alive.
        try {
            final Activity wrapper = (Activity) context;
            return !wrapper.isFinishing() && !wrapper.isDestroyed();
        } catch (Exception ignore) {
            return false;
        }
    }

    public static byte[] readFileBytes(Context context, String fileName) {
        // Reads the app-private file in 4096-byte chunks; a missing file or any read error is
        // logged and gives null, while an empty file gives an empty array.
        try (InputStream fileStream = context.openFileInput(fileName)) {
            try (ByteArrayOutputStream reader = new ByteArrayOutputStream()) {
                final byte[] bytes = new byte[4096];
                int bytesCount;
                while ((bytesCount = fileStream.read(bytes)) != -1) {
                    reader.write(bytes, 0, bytesCount);
                }
                reader.flush();
                return reader.toByteArray();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error reading bytes from file: "), true);
            return null;
        }
    }

    public static void logMessage(boolean isVisible, final String logMessage) {
        // Each entry gets an HH:mm:ss prefix; isVisible only decides whether it also goes to
        // Logcat at error level, while the buffer always receives it.
        String message = timeFormat.format(new Date()) + " > " + logMessage;
        try {
            if (isVisible) Log.e("AcePlayer", message);
            logBuffer += "\n" + message;
            // Trimming keeps the tail: if the buffer reaches 16400 characters, its first 16 are
            // dropped so exactly the last 16384 remain.
            logBuffer = logBuffer.substring(Math.max(0, logBuffer.length() - 16384));
        } catch (Exception e) {
            // On any failure the whole buffer is replaced by this single entry.
            logBuffer = message;
        }
    }

    public static RequestQueue newVolleyQueue(Context context) {
        // Responses are cached on disk in a "volley" folder under the app cache directory; the
        // queue is started before it is returned, so added requests are dispatched at once.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }

    public static String toStreamUrl(String url, boolean isGetStream) {
        String streamUrl = url;
        if (streamUrl.toLowerCase().startsWith("acestream://") || streamUrl.toLowerCase().startsWith("infohash://")) {
            String hash = streamUrl.substring(streamUrl.indexOf("://") + 3);
            String scheme = streamUrl.toLowerCase().startsWith("acestream://") ? "id" : "infohash";
            streamUrl = "http://" + AppState.engineHost + ":" + AppState.enginePort +
                    "/ace/manifest.m3u8?" + scheme + "=" + hash +
                    "&transcode_audio=0&use_api_events=0&use_stop_notifications=0";
        } else if (streamUrl.toLowerCase().contains("127.0.0.1:6878")) {
            streamUrl = streamUrl.replace("127.0.0.1:6878", AppState.engineHost + ":" + AppState.enginePort);
            streamUrl += "&use_api_events=0&use_stop_notifications=0";
        }
        if (!isGetStream) {
            streamUrl = streamUrl.replace("manifest.m3u8", "getstream");
            streamUrl = streamUrl.replace("&transcode_audio=0&use_api_events=0&use_stop_notifications=0", "");
            streamUrl += "&.mp4";
        } else {
            streamUrl = streamUrl.replace("getstream", "manifest.m3u8");
            streamUrl = streamUrl.replace("&.mp4", "");
            streamUrl = streamUrl.replace("&.ts", "");
        }
        // Audio transcoding is switched on only for the manifest form, and changes nothing when
        // the URL has no transcode_audio=0 part.
        if (isGetStream && AppState.transcodeAudio) {
            streamUrl = streamUrl.replace("transcode_audio=0", "transcode_audio=1");
        }
        return streamUrl;
    }

    public static void runOnUiThreadIfAlive(Context context, final Runnable runnable) {
        // Returning here guarantees the Activity cast below succeeds.
        if (!isActivityAlive(context)) return;
        ((Activity) context).runOnUiThread(runnable);
    }

    public static ObjectAnimator startAutoScroll(TextView textView, int speed) {
        if (textView == null || !textView.isShown()) return null;

        textView.buildLayer();

        // scrolling takes "speed" ms per hidden line and starts after a 5000 ms delay
        final int animationDelay = 5000;
        final int animationSpeed = speed;
        final int lines = textView.getLineCount();
        final int maxLines = textView.getMaxLines();

        // Example: 10 lines with maxLines 4, line height 30 and speed 1000 scroll scrollY from 0
        // to 180 over 6000 ms, after the 5000 ms delay, repeating forever; text that fits gives
        // null.
        if (lines > maxLines) {
            final ObjectAnimator animator;
            animator = ObjectAnimator.ofInt(textView, "scrollY", 0,
                    (lines - maxLines) * textView.getLineHeight()).
                    setDuration((lines - maxLines) * animationSpeed);
            animator.setStartDelay(animationDelay);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Both callbacks stop the endless loop once the view is no longer on screen.
                    if (!textView.isShown()) animation.cancel();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    if (!textView.isShown()) animation.cancel();
                }
            });
            animator.addUpdateListener(new AnimationHideListener(textView));
            animator.start();
            return animator;
        }
        return null;
    }

    public static void showAlertDialog(Context context, final String message,
                                       final String extraText, final boolean isError, final Runnable action) {
        final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
        // The message is the dialog title; extraText, when non-empty, becomes the body.
        errorBuilder.setTitle(message);
        if (extraText != null && !extraText.isEmpty()) errorBuilder.setMessage(extraText);
        if (isError) errorBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        errorBuilder.setPositiveButton("OK", DismissClickListener.instance);
        // Pressing OK goes to DismissClickListener, while back or an outside touch goes to a
        // CancelRunnableListener built from action.
        errorBuilder.setOnCancelListener(new CancelRunnableListener(action));
        // AppState.menuEnabled is turned off here, and this method never turns it back on.
        AppState.menuEnabled = false;
        final AlertDialog errorDialog = errorBuilder.create();
        errorDialog.show();
        // Dialog buttons exist only after show(), so focus is requested afterwards; the null check
        // covers a dialog without that button.
        final Button okButton = errorDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null) okButton.requestFocus();
    }

    public static void showMessageOnUi(Context context, final String message) {
        // The wrapped context must pass isActivityAlive, so nothing is shown unless it is a live
        // Activity.
        runOnUiThreadIfAlive(SdkCompatContext.wrap(context), new ToastShowRunnable(context, message));
    }
}

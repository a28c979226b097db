/*
 * Plays one channel's stream in ExoPlayer from the local URL in the intent's "video_url" extra,
 * loading media over OkHttp. onStart parses the channel's .trf transport file into a sorted file
 * list and infohash, may discard old cache data, then builds the player through preparePlayer;
 * onResume builds it instead on SDK 23 or lower, or when no player exists. preparePlayer makes one
 * MediaItem per listed file, with the file's index and, unless in upload mode or without an
 * infohash, the infohash as query parameters. PlaybackListener tracks readiness, stores the resume
 * window and position in AppState and retries some errors. onPause persists track choices and
 * AppState playback values, and onStop releases the player and either restarts the ticker or ends
 * the process.
 */
package org.galletor.ace;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LivePlaybackSpeedControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import torrent.TorrentMetadata;

import okhttp3.OkHttpClient;

import app.core.AppState;
import app.core.AppUtils;
import app.core.AudioTrackDialogClickListener;
import app.core.CancelDialogClickListener;
import app.core.MediaCache;
import app.core.PlayerCancelClickListener;
import app.core.FrameRateListener;
import app.core.PlayerMediaSourceProvider;
import app.core.PlayerRequestInterceptor;
import app.core.PlayerStopClickListener;
import app.core.RunOnCancelListener;
import app.core.ShowQrCodeListener;
import app.core.SubtitleButtonListener;
import app.core.TrackSelectClickListener;

import app.server.WebServer;

import app.util.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import app.core.EpgLoader;

/**
 * Handles playback widget
 */
public class PlayerActivity extends AppCompatActivity
{
	// Installed as the default cookie handler in onCreate()
	public static final CookieManager cookieManager = new CookieManager();
		
	/**
	 * Set in onCreate. preparePlayer attaches each new player to it and finds the controller
	 * buttons inside it, and dispatchKeyEvent sends keys to it.
	 */
	public PlayerView playerView;
	/**
	 * Null whenever released. preparePlayer builds a new player only when this is null, so a retry
	 * with the player still alive reuses it.
	 */
	public SimpleExoPlayer player;
	
	/**
	 * Rebuilt for each new player: one item when fileList has at most one entry, otherwise one per
	 * entry in fileList order.
	 */
	public List<MediaItem> mediaItems;
	/**
	 * Created with each player and cleared with it in releasePlayer. onPause writes its parameters
	 * to disk and onTracksChanged copies them into AppState.
	 */
	public DefaultTrackSelector trackSelector;

	/**
	 * True only after the player reaches STATE_READY. savePlaybackPosition checks it so a window
	 * and position are never taken from a player that has not loaded yet.
	 */
	public boolean isPrepared = false;
	/**
	 * While true, preparePlayer returns without building anything. It is set by onStop and by a
	 * failed transport read, and cleared only in onStart.
	 */
	public boolean isStopped = false;

	/**
	 * Raw bytes of "<channelName>.trf". Here only its null check matters, as one of the two
	 * conditions for starting playback.
	 */
	public byte[] transportData = null;	
	/**
	 * Empty when the transport file cannot be parsed. An empty value makes the URLs omit the
	 * infohash and adds the request interceptor.
	 */
	public String infoHash = "";

	/**
	 * JSON objects holding "name" and original "index". Its length picks single or multiple media
	 * items and decides whether the track list button shows.
	 */
	public JSONArray fileList = new JSONArray();
	/**
	 * Names in the same order as fileList and mediaItems, read by the player's current window
	 * index.
	 */
	public List<String> fileNames = new ArrayList<>();
	
	/**
	 * Last track groups seen, compared by reference so unsupported-track messages appear only when
	 * the groups change.
	 */
	public TrackGroupArray trackGroups;
	
	/**
	 * Controller buttons stay null until preparePlayer finds the controller, and updateControls
	 * checks them before use.
	 */
	public ImageButton subtitleButton;
	public ImageButton audioButton;
	public ImageButton trackListButton;
	public ImageButton qrCodeButton;
	
	static 
	{
		// Accept cookies from the original server only
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Runs first, while isPrepared is still true and the player may still exist, because both
		// are cleared further down.
		savePlaybackPosition();
		
		if (trackSelector != null)
		{
			// Save selected tracks to a local file
			try (OutputStream fos = openFileOutput("last.tracks", Context.MODE_PRIVATE))
			{
				// The parameters are written as a Parcel value and marshalled to bytes, which
				// replace the contents of last.tracks. Any failure is logged and the pause goes
				// on.
				Parcel parcel = Parcel.obtain();
				parcel.writeValue(trackSelector.getParameters());
				parcel.setDataPosition(0);
				byte[] bytes = parcel.marshall();
				fos.write(bytes, 0, bytes.length);
				fos.flush();
				parcel.recycle();
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e, ErrorLogger.newMessage("Error saving last track parameters: "), true);
			}
		}
		
		// Save last video url locally
		SharedPreferences sprefs = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
		// These four keys copy the AppState resume values, so the last window, position and frame
		// rate outlive the process.
		SharedPreferences.Editor editor = sprefs.edit();
		
		// last_video_url receives AppState.lastVideoUrl, which preparePlayer sets to the intent's
		// video_url.
		editor.putString("last_video_url", AppState.lastVideoUrl);
		editor.putInt("start_window", AppState.startWindow);
		editor.putLong("start_position", AppState.startPosition);
		editor.putFloat("last_player_framerate", AppState.lastPlayerFrameRate);
		
		// commit() writes synchronously, so the values are on disk before onPause returns.
		editor.commit();
		
		isPrepared = false;
		
		// The threshold 23 on Util.SDK_INT decides where the player lives. At or below it, the
		// player is released here and rebuilt in onResume. Above it, it is released in onStop and built in
		// onStart. Both pairs must change together, or a player is leaked or built twice.
		if (Util.SDK_INT <= 23)
		{
			if (playerView != null)
			{
				// Pause the GL surface, if any
				playerView.onPause();
			}
			
			releasePlayer();
		}

		// Cleared on every pause, whatever the SDK level.
		AppState.keepScreenOn = false;
	}

	@Override
	public void onResume()
	{
		// The ticker is stopped while the player is in front. onStop restarts it unless the app is
		// exiting.
		AppUtils.stopTicker();
		super.onResume();
		
		// The display mode is applied only once a frame rate above zero has been recorded.
		if (AppState.lastPlayerFrameRate > 0)
		{
			EpgLoader.applyDisplayMode(this);
		}
		
		// Above SDK 23 this still rebuilds when onStart left no player. After a failed transport
		// read, isStopped makes preparePlayer return at once.
		if (Util.SDK_INT <= 23 || player == null)
		{
			preparePlayer(true);

			if (playerView != null)
			{
				// Resume the GL surface, if any
				playerView.onResume();
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Null when the file cannot be read. In that case the else branch below shows the
		// transport error dialog.
		transportData = AppUtils.readFileBytes(PlayerActivity.this, AppState.channelName+".trf");
		
		// Gather files list and check transport store on local storage
		boolean pass = false;
		// Reset before parsing so a failed parse leaves empty values rather than those of a
		// previous channel.
		infoHash = "";
		fileList = new JSONArray();

		try 
		{
			String path = getFilesDir().getAbsolutePath() + "/" + AppState.channelName + ".trf";

			// A file that is not a torrent throws here. The catch then leaves pass false.
			TorrentMetadata torrent = TorrentMetadata.parse(path);

			infoHash = torrent.getInfoHash();

			for (TorrentMetadata.FileEntry e : torrent.getFiles())
			{
				JSONObject file = new JSONObject();

				String sep = File.separator;
				StringBuilder name = new StringBuilder();

				// Path parts are joined with the platform separator, so ["Season 1", "ep1.mkv"]
				// becomes "Season 1/ep1.mkv".
				for (Iterator<String> it = e.getPath().iterator(); it.hasNext();)
				{
					name.append(it.next());

					if (it.hasNext())
					{
						name.append(sep);
					}
				}
		
				file.put("name", name.toString());
		
				// The original position in torrent.getFiles() is stored before any reordering, so each URL's _idx
				// still points at the file's place in the transport file.
				file.put("index", torrent.getFiles().indexOf(e));
		
				fileList.put(file);
			}

			// fileList is replaced by the sortFiles result and fileNames is rebuilt from it. For several
			// files, mediaItems is built in this same order, so a player window index also works
			// as an index into fileNames.
			fileList = EpgLoader.sortFiles(fileList);

			// Rebuilt from scratch so names from an earlier channel never remain.
			fileNames = new ArrayList<>();

			for (int i = 0; i < fileList.length(); i++)
			{
				fileNames.add(fileList.getJSONObject(i).getString("name"));
			}

			pass = true;
		}
		catch(Exception e)
		{
			ErrorLogger.logError(e, ErrorLogger.newMessage("Error reading transport file: "), true);
		}

		// Playback starts only when the bytes were read and the metadata parsed. A failure in
		// either shows the error dialog.
		if (transportData != null && pass)
		{
			// Old cache data is dropped when no track parameters were saved yet or buffering is
			// off. The OkHttp cache is released, or the ExoPlayer cache directory is deleted and
			// its SimpleCache released.
			if (AppState.trackSelector == null || AppState.bufferKb == 0)
			{
				if (AppState.useOkhttpCache)
				{
					try
					{
						MediaCache.releaseCache(PlayerActivity.this);
					}
					catch(Exception e)
					{
						ErrorLogger.logError(e, ErrorLogger.newMessage("OkHttp cache release error: "), true);
					}
				}
				else
				{
					if (MediaCache.databaseProvider == null)
					{
						// Created once and kept in MediaCache, so later deletes reuse the same
						// provider.
						MediaCache.databaseProvider = new ExoDatabaseProvider(PlayerActivity.this);
					}

					// Deletes the cache directory with its metadata. A metadata failure is only logged, so
					// startup continues.
					SimpleCache.delete(getNoBackupFilesDir(), MediaCache.databaseProvider);

					SimpleCache simpleCache = MediaCache.simpleCache;

					if (simpleCache != null)
					{
						// release() runs once per instance, even when storing the index fails.
						simpleCache.release();
					}

					// Cleared so the released instance is not used again.
					MediaCache.simpleCache = null; 
				}
			}
			
			// Initialize player
			isStopped = false;

			// isStopped was cleared just above, otherwise preparePlayer would return without
			// building.
			if (Util.SDK_INT > 23)
			{
				preparePlayer(true);

				if (playerView != null)
				{
					playerView.onResume();
				}
			}
		}
		else
		{
			// Keeps onResume from building a player. The callback passed to showDialog finishes
			// the activity when the dialog is cancelled.
			isStopped = true;

			showDialog(getString(R.string.dialog_title_transport_error),
				getString(R.string.dialog_message_transport_error), true,
				() -> finish());
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Set before release so a preparePlayer call arriving after stop does nothing.
		isStopped = true;
		
		if (Util.SDK_INT > 23)
		{
			if (playerView != null)
			{
				// Pause the GL surface, if any
				playerView.onPause();
			}
			
			releasePlayer();
		}
		
		// Release ticker, hard reset
		if (AppState.exitOnStop)
		{
			// Exit mode cancels the ticker, stops the web server, removes the task and ends the
			// process. The return skips restartTicker.
			AppUtils.ticker.cancelTask();
			WebServer.stopServer();
			finishAndRemoveTask();
			System.exit(0);
			return;
		}
		
		AppUtils.restartTicker();
	}

	/**
	 * With contentChanged true the current player is released and fully rebuilt. With false, as on
	 * an error retry, an existing player is kept and only gets its items, start position and
	 * prepare again.
	 */
	public final void preparePlayer(boolean contentChanged)
	{
		isPrepared = false;
		
		if (isStopped)
		{
			return;
		}
		else
		{
			// Shown here and hidden when the listener sees STATE_READY.
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			
			if (contentChanged)
			{
				releasePlayer();
			}
		}
		
		if (player == null)
		{
			String videoUrl = getIntent().getStringExtra("video_url");
			
			if (videoUrl == null || videoUrl.isEmpty())
			{
				// Without a URL there is nothing to play, so the activity closes.
				finish();
				return;
			}

			// Stored so onPause can save it as last_video_url.
			AppState.lastVideoUrl = videoUrl;

			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// Both values derive from startDelayMs. With 5000, the call timeout is 10000 ms and the
			// connect timeout 5000 ms.
			builder.callTimeout(AppState.startDelayMs * 2, TimeUnit.MILLISECONDS);
			builder.connectTimeout(AppState.startDelayMs, TimeUnit.MILLISECONDS);
			builder.followRedirects(true);
			builder.followSslRedirects(true);
			builder.retryOnConnectionFailure(true);
			
			// The same condition picks the URL form below, so requests carrying no infohash go
			// through the interceptor.
			if (AppState.transportMode.equalsIgnoreCase("upload") || infoHash.isEmpty())
			{
				PlayerRequestInterceptor interceptor = new PlayerRequestInterceptor(this, videoUrl);
				builder.addInterceptor(interceptor);
			}		

			if (AppState.bufferKb > 0 && AppState.useOkhttpCache)
			{
				if (MediaCache.httpCache == null)
				{	
					// Created once and held in MediaCache. The size is bufferKb * 1024 * 1024
					// bytes, so 64 gives 67,108,864. An init failure is only logged.
					okhttp3.Cache cache = MediaCache.httpCache = new okhttp3.Cache(getNoBackupFilesDir(), AppState.bufferKb * 1024 * 1024);
					
					try
					{
						cache.initialize();
					}
					catch(Exception e)
					{
						ErrorLogger.logError(e, ErrorLogger.newMessage("OkHttp Cache init error: "), true);
					}
				}

				builder.cache(MediaCache.httpCache);
			}

			OkHttpClient okHttpClient = builder.build();

			// Every request made through this factory carries this fixed User-Agent.
			OkHttpDataSourceFactory okHttpFactory = new OkHttpDataSourceFactory(okHttpClient, "Mozilla/5.0 (iPhone; CPU iPhone OS 13_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/80.0.3987.95 Mobile/15E148 Safari/604.1");
			DataSource.Factory dataSourceFactory = okHttpFactory;

			// With buffering on and the OkHttp cache off, one OkHttp data source is wrapped in a
			// DefaultDataSource with a bandwidth meter and handed to PlayerMediaSourceProvider.
			// Otherwise the OkHttp factory is used directly.
			if (AppState.bufferKb > 0 && !AppState.useOkhttpCache)
			{
				DefaultBandwidthMeter meter = new DefaultBandwidthMeter.Builder(this).build();

				Context appContext = getApplicationContext();
				DefaultDataSource defaultFactory = new DefaultDataSource(appContext, okHttpFactory.createDataSource());
				defaultFactory.addTransferListener(meter);

				dataSourceFactory = new PlayerMediaSourceProvider(PlayerActivity.this, defaultFactory);
			}

			// Produces DataSource instances through which media data is loaded
			DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
			// TS streams accept non-IDR keyframes, detect access units, skip splice info and read
			// HDMV DTS audio.
			extractors.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
				| DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM | DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS);
			extractors.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
			extractors.setFragmentedMp4ExtractorFlags(FragmentedMp4Extractor.FLAG_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME | FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_TFDT_BOX
				| FragmentedMp4Extractor.FLAG_ENABLE_EMSG_TRACK | FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
			// MODE_MULTI_PMT reads every program in a TS stream, not only the first.
			extractors.setTsExtractorMode(TsExtractor.MODE_MULTI_PMT);

			// Because this factory is set on the player builder, each item is loaded as one
			// progressive stream with the extractor flags above.
			ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractors);

			mediaItems = new ArrayList<>();
			
			try
			{
				// We usually download single channel per magnet link, for raw links index unset
				if (fileList.length() <= 1)
				{
					// For example, with infohash "abc" this gives videoUrl +
					// "?infohash=abc&_idx=0". In upload mode it gives videoUrl + "?_idx=0".
					String url = AppState.transportMode.equalsIgnoreCase("upload") || infoHash.isEmpty() ?
						videoUrl + "?_idx=" + 0 : videoUrl + "?infohash=" + infoHash + "&_idx=" + 0;

					MediaItem.Builder itemBuilder = new MediaItem.Builder();
					itemBuilder.setUri(url);

					MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
					// The title is the first file's name, or empty when no files are listed.
					metaBuilder.setTitle(fileList.length() > 0 ? fileList.getJSONObject(0).getString("name") : "");

					itemBuilder.setMediaMetadata(metaBuilder.build());
					
					MediaItem mediaItem = itemBuilder.build();
			
					mediaItems.add(mediaItem);
				}
				else
				{
					// Iterate through entries and load
					for (int i = 0; i < fileList.length(); i++)
					{
						JSONObject item = fileList.getJSONObject(i);

						String name = item.getString("name");
						// The original transport index, not the sorted position, goes into _idx.
						// An entry sorted first but stored third yields "_idx=2".
						String index = item.getString("index");

						String url = AppState.transportMode.equalsIgnoreCase("upload") || infoHash.isEmpty() ?
							videoUrl + "?_idx=" + index : videoUrl + "?infohash=" + infoHash + "&_idx=" + index;

						MediaItem.Builder itemBuilder = new MediaItem.Builder();
						itemBuilder.setUri(url);

						MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
						metaBuilder.setTitle(name);
						
						itemBuilder.setMediaMetadata(metaBuilder.build());
						
						MediaItem mediaItem = itemBuilder.build();
	
						mediaItems.add(mediaItem);
					}
				}
			}
			catch(Exception e)
			{
				// A JSON error leaves mediaItems holding only the items built before it.
				ErrorLogger.logError(e, ErrorLogger.newMessage("PlayerActivity: Error preparing Media Items: "), true);
			}

			DefaultLoadControl loadControl = new DefaultLoadControl.Builder().build();

			trackSelector = new DefaultTrackSelector(PlayerActivity.this, new AdaptiveTrackSelection.Factory());

			// Cleared so the new player's first onTracksChanged counts as a change.
			trackGroups = null;			

			// Restore last tracks
            DefaultTrackSelector.Parameters tracks = AppState.trackSelector;
			
			// With no saved parameters, the selector's current parameters are kept, with only
			// forceHighestSupportedBitrate and tunnelingEnabled taken from AppState.
			if (tracks == null)
			{
				boolean forceHighestSupportedBitrate = AppState.forceMaxBitrate;
				boolean tunnelingEnabled = AppState.tunnelSupported && AppState.streamMode.equalsIgnoreCase("tunnel");

				trackSelector.setParameters(trackSelector.buildUponParameters()
					.setForceHighestSupportedBitrate(forceHighestSupportedBitrate)
					.setTunnelingEnabled(tunnelingEnabled));
			}
			else
			{
				// Saved parameters are applied whole, so their own bitrate and tunneling settings
				// win over AppState.
				trackSelector.setParameters(tracks);
			}
			
			SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(
				PlayerActivity.this, AppUtils.createRenderersFactory(PlayerActivity.this, true), new DefaultExtractorsFactory());
			playerBuilder.setMediaSourceFactory(mediaSourceFactory);
			playerBuilder.setTrackSelector(trackSelector);
			playerBuilder.setLoadControl(loadControl);
			// Lazy preparation loads a source only when its item is needed.
			playerBuilder.setUseLazyPreparation(true);

			// Refresh mode adds a live speed control here and a FrameRateListener once the items
			// are set.
			if (AppState.streamMode.equalsIgnoreCase("refresh"))
			{
				LivePlaybackSpeedControl speedControl = AppUtils.createLiveSpeedControl();
				playerBuilder.setLivePlaybackSpeedControl(speedControl);
			}

			player = playerBuilder.build();
            
			playerView.setPlayer(player);
			player.addListener(new PlaybackListener());

			// Register the track selector's analytics listener
			player.addAnalyticsListener(new EventLogger(trackSelector));
			
			// Buttons
			FrameLayout controlsLayout = (PlayerControlView) playerView.findViewById(R.id.exo_controller);

			if (controlsLayout != null)
			{
				subtitleButton = controlsLayout.findViewById(R.id.btn_subtitle);
				subtitleButton.setOnClickListener(new SubtitleButtonListener(this));
	            
				audioButton = controlsLayout.findViewById(R.id.btn_audio);
				audioButton.setOnClickListener(new AudioTrackDialogClickListener(this));
		
				trackListButton = controlsLayout.findViewById(R.id.exo_tracklist);
				trackListButton.setOnClickListener(new TrackSelectClickListener(this));

				qrCodeButton = controlsLayout.findViewById(R.id.btn_qrcode);
				qrCodeButton.setOnClickListener(new ShowQrCodeListener(this, videoUrl));
				
				// The player is already built here, which updateControls needs when the buttons
				// are set.
				updateControls();
				
				DefaultTimeBar timeBar = (DefaultTimeBar) controlsLayout.findViewById(R.id.exo_progress);
				
				if (timeBar != null)
				{
					// Seek by 60sec
					timeBar.setKeyTimeIncrement(60000L);
					// Played and buffered parts of the bar take app colours.
					timeBar.setPlayedColor(getColor(R.color.lb_playback_progress_color_no_theme));
					timeBar.setBufferedColor(getColor(R.color.ace_search_green));
				}
			}

			// Seeks go to the closest sync point
			player.setSeekParameters(SeekParameters.CLOSEST_SYNC);

			// Subtitles are drawn as white text with a black outline on a transparent background,
			// centred at the bottom.
			if (playerView.getSubtitleView() != null)
			{
				SubtitleView view = playerView.getSubtitleView();
				view.setForegroundGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				CaptionStyleCompat style = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null);
				view.setStyle(style);
			}
			
			player.setPlayWhenReady(true);
		}
			
		// Check if unsupported encoding or media; a transport file without files has no name
		String name = (fileNames.isEmpty() ? "" : fileNames.get(player.getCurrentWindowIndex())).toUpperCase();
			
		// Names are upper-cased, so ".avi" matches too. "MOVIE.AVI" stops playback and shows the
		// dialog with ".AVI" as the extension.
		if (name.endsWith(".AVI") || name.endsWith(".WMV"))
		{
			// Force broken session reset
			AppState.lastVideoUrl = "";
			// A window of -1 means no resume, so the next start begins at the first item.
			AppState.startWindow = -1;
			AppState.startPosition = C.TIME_UNSET;

			releasePlayer();
						
			showDialog(getString(R.string.dialog_title_unsupported_media),
				getString(R.string.dialog_message_unsupported_media, name, name.substring(name.lastIndexOf("."))), true,
				() -> finish());
		}
		else
		{
			AppUtils.showMessageOnUi(PlayerActivity.this, getString(R.string.toast_reading_transport_stream));
			
			// Start play of just loaded item
			boolean hasStartPosition = AppState.startWindow != -1;
			// The position is reset only when no window is saved. Otherwise startWindow 2 with
			// startPosition 90000 starts the third item at 1:30.
			player.setMediaItems(mediaItems, !hasStartPosition);
			
			if (hasStartPosition)
			{
				player.seekTo(AppState.startWindow, AppState.startPosition);
			}

			// For live Mediaflow analytics listeners
			if (AppState.streamMode.equalsIgnoreCase("refresh"))
			{
				// The frame listener is added only in refresh mode, after the items are set.
				player.setVideoFrameMetadataListener(new FrameRateListener(PlayerActivity.this, player));
			}

			player.prepare();
			player.setPlayWhenReady(true);
		}
	}
	
	public final void savePlaybackPosition()
	{
		if (player != null && isPrepared)
		{
			AppState.startWindow = player.getCurrentWindowIndex();
			// The position is clamped at zero so a negative value is never stored.
			AppState.startPosition = Math.max(0L, player.getContentPosition());
		}
	}
	
	public final void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
			// Cleared with the player so onPause skips saving track parameters once nothing is
			// playing.
			trackSelector = null;
		}
	}
	
	/**
	 * Registered on each new player. It drives the progress bar, the resume values, button states
	 * and error retries.
	 */
	public class PlaybackListener implements Player.Listener
	{
		@Override
		public void onPlaybackStateChanged(int state)
		{
			if (state == Player.STATE_READY)
			{
				// Position is saved as soon as the player is ready, so an early pause still has a
				// place to resume.
				isPrepared = true;
				savePlaybackPosition();				
				findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			else if (state == Player.STATE_ENDED)
			{
				isPrepared = false;
				// An ended stream clears the resume values so the next start begins at the start.
				AppState.startWindow = -1;
				AppState.startPosition = C.TIME_UNSET;
			}
			else if (state == Player.STATE_BUFFERING)
			{
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			
			// Runs on every state change so button enablement follows playback.
			updateControls();
		}

		@Override
		public void onPlayerError(ExoPlaybackException e)
		{
			if (isPrepared)
			{
				savePlaybackPosition();
			}
			
			// Source errors are retried only for a BehindLiveWindowException anywhere in the cause
			// chain, an unrecognised format or a socket timeout. Non-source errors are always
			// retried.
			boolean hasSourceCause = false;
			
			if (e.type == ExoPlaybackException.TYPE_SOURCE)	
			{
				Throwable throwable = e.getSourceException();

				while (throwable != null)
				{
					if (throwable instanceof BehindLiveWindowException)
					{
						hasSourceCause = true;
						break;
					}
					
					throwable = throwable.getCause();
				}
			}

			if (!hasSourceCause && e.type == ExoPlaybackException.TYPE_SOURCE)
			{
				IOException sourceException = e.getSourceException();

				if (!(sourceException instanceof UnrecognizedInputFormatException))
				{
					boolean timedOut = sourceException instanceof SocketTimeoutException;

					// Any other source error, e.g. a dead stream, would only fail again
					if (!timedOut)
					{
						// For example, a source error caused by a refused connection reaches this
						// point: it is logged and playback is left as it is.
						AppUtils.logMessage(true, "Transport playback error: " + e.getMessage());
						return;
					}
				}
			}

			// Try again
			preparePlayer(false);
			
			AppUtils.logMessage(true, "Transport playback error: " + e.getMessage());
		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
		{
			if (trackGroups != PlayerActivity.this.trackGroups)
			{
				MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
				
				if (mappedTrackInfo != null)
				{
					if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS)
					{
						AppUtils.showMessageOnUi(PlayerActivity.this, "Unsupported video");
					}

					if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS)
					{
						AppUtils.showMessageOnUi(PlayerActivity.this, "Unsupported audio");
					}
				}
				
				PlayerActivity.this.trackGroups = trackGroups;
			}

			// Copied into AppState so a later onStart skips the cache reset and the next player
			// reuses these choices.
			AppState.trackSelector = trackSelector.getParameters();

			// Show the transport metadata text, if any
			BasePlayer currentPlayer = player;

			if (currentPlayer != null && currentPlayer.getCurrentMediaItem() != null)
			{
				try
				{
					// The title is the file name set in preparePlayer. Any failure reading it is
					// logged rather than thrown.
					String comment = (String) player.getCurrentMediaItem().mediaMetadata.title;
					
					if (comment != null && !comment.isEmpty())
					{
						AppUtils.showMessageOnUi(PlayerActivity.this, comment);
					}
				}
				catch(Exception e)
				{
					ErrorLogger.logError(e, ErrorLogger.newMessage("Error reading transport video metadata: "), true);
				}
			}
		}
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{			
		// While the QR code layout is showing, any key only hides it and is consumed.
		if (findViewById(R.id.qrCodeLayout).isShown())
		{
			findViewById(R.id.qrCodeLayout).setVisibility(View.GONE);
			return true;
		}
		
		// Keys go to the player view first and reach the activity only when it does not handle
		// them.
		return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		// Back never closes directly. Only the positive button, through PlayerStopClickListener,
		// stops the player.
		AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this)
			.setTitle(getString(R.string.dialog_title_close_player))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNegativeButton(R.string.btn_no, CancelDialogClickListener.instance)
			.setPositiveButton(R.string.btn_yes, new PlayerStopClickListener(PlayerActivity.this))
			.setOnCancelListener(dialog -> dialog.dismiss());
		
		AlertDialog alertDialog  = builder.create();			
		alertDialog.show();
		
		// Focusing the positive button lets a key press confirm closing.
		android.widget.Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		
		if (btn != null)
		{
			btn.requestFocus();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		CookieHandler currentHandler = CookieHandler.getDefault();
		
		// One static manager is installed for the whole process, so cookies carry over between
		// instances of this activity.
		if (currentHandler != cookieManager)
		{
			CookieHandler.setDefault(cookieManager);
		}
		
		setContentView(R.layout.player_activity);

		// Give the player view the key focus
		playerView = findViewById(R.id.player_view);
		// Focus is requested so remote keys reach the player controls.
		playerView.requestFocus();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * A shared helper for error dialogs. The OK button goes to PlayerCancelClickListener, and
	 * cancelling runs the given callback.
	 */
	public void showDialog(String title, String message, boolean error, Runnable callback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
			
		builder.setTitle(title);
		builder.setMessage(message);

		if (error)
		{
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}

		builder.setPositiveButton("OK", PlayerCancelClickListener.instance);
		builder.setOnCancelListener(new RunOnCancelListener(callback));
		
		// The menu is turned off while the dialog is up.
		AppState.menuEnabled = false;
		
		AlertDialog alertDialog = builder.create();			
		alertDialog.show();
		
		android.widget.Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		
		if (btn != null)
		{
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
		}
	}
	
	/**
	 * Buttons are enabled at full opacity only while playing or in STATE_READY, and dimmed to 0.3
	 * otherwise. The track list appears only when more than one file is listed.
	 */
	public final void updateControls()
	{
		if (audioButton != null && subtitleButton != null && qrCodeButton != null)
		{
			boolean enableButtons = player.isPlaying() || player.getPlaybackState() == Player.STATE_READY;

			subtitleButton.setEnabled(enableButtons);
			audioButton.setEnabled(enableButtons);
			qrCodeButton.setEnabled(enableButtons);

			subtitleButton.setAlpha(enableButtons ? 1.0f : 0.3f);
			audioButton.setAlpha(enableButtons ? 1.0f : 0.3f);
			qrCodeButton.setAlpha(enableButtons ? 1.0f : 0.3f);
		}
		
		if (trackListButton != null)
		{
			trackListButton.setVisibility(fileList.length() > 1 ? View.VISIBLE : View.GONE);
		}
	}
}

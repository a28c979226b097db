package org.galletor.ace;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import b.b.c.g_2;

import c.d.a.l;
import c.e.a.a.a2;
import c.e.a.a.b2;
import c.e.a.a.c1;
import c.e.a.a.e1;
import c.e.a.a.f1;
import c.e.a.a.h0;
import c.e.a.a.o0;
import c.e.a.a.p1;
import c.e.a.a.r0;
import c.e.a.a.u0;
import c.e.a.a.r2.v0;
import c.e.a.a.r2.w0;
import c.e.a.a.t2.d_2;
import c.e.a.a.t2.f_2;
import c.e.a.a.t2.j;
import c.e.a.a.u2.k;
import c.e.a.a.u2.n;
import c.e.a.a.u2.o;
import c.e.a.a.v2.j0.h_2;
import c.e.a.a.v2.j0.s;
import c.e.a.a.v2.m;
import c.e.a.a.v2.q;
import c.e.a.a.v2.r;
import c.e.a.a.w2.j0;
import c.e.a.a.w2.m0;
import c.e.a.a.w2.p;
import c.e.a.a.w2.v;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;

import f.u;

import app.core.AppState;
import app.core.AppUtils;
import app.core.AudioTrackDialogClickListener;
import app.core.CancelDialogClickListener;
import app.core.MediaCache;
import app.core.PlayerCancelClickListener;
import app.core.PlayerController;
import app.core.PlayerMediaSourceProvider;
import app.core.PlayerRequestInterceptor;
import app.core.PlayerStopClickListener;
import app.core.RunOnCancelListener;
import app.core.ShowQrCodeListener;
import app.core.SubtitleButtonListener;
import app.core.TrackSelectClickListener;

import app.server.WebServer;

import app.support.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles playback widget
 */
public class PlayerActivity extends g_2
{
	// Installed as the default cookie handler in onCreate()
	public static final CookieManager cookieManager = new CookieManager();
		
	public PlayerView playerView;
	public b2 player;
	
	public List<e1> mediaItems;
	public f_2 trackSelector;

	public boolean isPrepared = false;
	public boolean isStopped = false;

	public byte[] transportData = null;	
	public String infoHash = "";

	public JSONArray fileList = new JSONArray();
	public List<String> fileNames = new ArrayList<>();
	
	public v0 trackGroups;
	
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
		
		// Runs before the preferences are written, so they hold the current window and position.
		savePlaybackPosition();
		
		if (trackSelector != null)
		{
			// Save selected tracks to a local file
			try (OutputStream fos = openFileOutput("last.tracks", Context.MODE_PRIVATE))
			{
				Parcel parcel = Parcel.obtain();
				// Marshals the current parameters into last.tracks, replacing the previous file.
				parcel.writeValue(trackSelector.d());
				parcel.setDataPosition(0);
				byte[] bytes = parcel.marshall();
				fos.write(bytes, 0, bytes.length);
				fos.flush();
				parcel.recycle();
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e, ErrorLogger.buildMessage("Error saving last track parameters: "), true);
			}
		}
		
		// Save last video url locally
		SharedPreferences sprefs = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = sprefs.edit();
		
		// last_video_url receives AppState.deviceName, which preparePlayer sets to the intent's
		// video_url.
		editor.putString("last_video_url", AppState.deviceName);
		editor.putInt("start_window", AppState.selectedChannelId);
		editor.putLong("start_position", AppState.timestampUnset);
		editor.putFloat("last_player_framerate", AppState.speedFactor);
		
		// commit writes synchronously, so the values are on disk before the activity can be
		// killed.
		editor.commit();
		
		isPrepared = false;
		
		// The threshold 23 on m0.a decides where the player lives. At or below it, the player is
		// released here and rebuilt in onResume. Above it, it is released in onStop and built in
		// onStart. Both pairs must change together, or a player is leaked or built twice.
		if (m0.a <= 23)
		{
			if (playerView != null)
			{
				View surfaceView = playerView.g;

				// Pause the GL surface, if any
				if (surfaceView instanceof GLSurfaceView)
				{
					((GLSurfaceView) surfaceView).onPause();
				}
			}
			
			releasePlayer();
		}

		AppState.keepScreenOn = false;
	}

	@Override
	public void onResume()
	{
		AppUtils.stopTicker();
		super.onResume();
		
		if (AppState.speedFactor > 0)
		{
			c.e.a.c.a_2.J0(this);
		}
		
		// Also rebuilds when no player exists, so an instance released earlier is replaced even
		// above the threshold.
		if (m0.a <= 23 || player == null)
		{
			preparePlayer(true);

			if (playerView != null)
			{
	            View surfaceView = playerView.g;

				// Resume the GL surface, if any
				if (surfaceView instanceof GLSurfaceView) 
				{
					((GLSurfaceView) surfaceView).onResume();
				}
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Null here means the transport file is missing, which leads to the error dialog below.
		transportData = AppUtils.readFileBytes(PlayerActivity.this, AppState.channelName+".trf");
		
		// Gather files list and check transport store on local storage
		boolean pass = false;
		infoHash = "";
		fileList = new JSONArray();

		try 
		{
			String path = getFilesDir().getAbsolutePath() + "/" + AppState.channelName + ".trf";

			c.g.a.c.b_2 parsed = new c.g.a.b.a_2(path).a();
			// A parse result of another type throws here. The catch then leaves pass false.
			c.g.a.c.c_2 i = (c.g.a.c.c_2) parsed;

			infoHash = i.c_4;

			for (c.g.a.c.a_2 e : i.b)
			{
				JSONObject file = new JSONObject();

				String sep = File.separator;
				StringBuilder name = new StringBuilder();

				// Joins path segments without a trailing separator, so ["dir", "a.mp4"] gives
				// "dir/a.mp4".
				for (Iterator<String> it = e.a.iterator(); it.hasNext();)
				{
					name.append(it.next());

					if (it.hasNext())
					{
						name.append(sep);
					}
				}
		
				file.put("name", name.toString());
		
				// The original position in i.b is stored before any reordering, so each URL's _idx
				// still points at the file's place in the transport file.
				file.put("index", i.b.indexOf(e));
		
				fileList.put(file);
			}

			// fileList is replaced by the P0 result and fileNames is rebuilt from it. For several
			// files, mediaItems is built in this same order, so a player window index also works
			// as an index into fileNames.
			fileList = c.e.a.c.a_2.P0(fileList);

			fileNames = new ArrayList<>();

			for (int i1 = 0; i1 < fileList.length(); i1++)
			{
				fileNames.add(fileList.getJSONObject(i1).getString("name"));
			}

			pass = true;
		}
		catch(Exception e)
		{
			ErrorLogger.logError(e, ErrorLogger.buildMessage("Error reading transport file: "), true);
		}

		if (transportData != null && pass)
		{
			// Cache teardown runs only when no track parameters are saved or bufferKb is 0. Only
			// the cache type selected by useOkHttpCache is torn down.
			if (AppState.trackSelector == null || AppState.bufferKb == 0)
			{
				if (AppState.useOkHttpCache)
				{
					try
					{
						MediaCache.releaseCache(PlayerActivity.this);
					}
					catch(Exception e)
					{
						ErrorLogger.logWarning(e, ErrorLogger.buildMessage("OkHttp cache release error: "), true);
					}
				}
				else
				{
					if (MediaCache.databaseProvider == null)
					{
						MediaCache.databaseProvider = new c.e.a.a.i2.c_2(PlayerActivity.this);
					}

					File cacheDir = getNoBackupFilesDir();
					c.e.a.a.i2.c_2 databaseProvider = MediaCache.databaseProvider;
					HashSet<File> lockedFiles = s.a;

					if (cacheDir.exists())
					{
						File[] files = cacheDir.listFiles();

						// listFiles returns null when the path is not a readable directory, so the
						// path itself is deleted instead.
						if (files == null)
						{
							cacheDir.delete();
						}
						else
						{
							if (databaseProvider != null)
							{
								// A result of -1 skips the database cleanup; the directory step
								// below still runs.
								long cacheContentId = s.q(files);

								if (cacheContentId != -1)
								{
									try
									{
										String hexUid = Long.toHexString(cacheContentId);

										try
										{
											String checksum = h_2.c(hexUid);
											SQLiteDatabase db = databaseProvider.getWritableDatabase();
											// Both metadata deletions commit together or not at
											// all. A failure is wrapped below and only logged, so
											// startup continues.
											db.beginTransactionNonExclusive();

											try
											{
												l.v(db, 2, hexUid);
												h_2.a(db, checksum);
												db.setTransactionSuccessful();
											}
											finally
											{
												db.endTransaction();
											}
										}
										catch(SQLException e)
										{
        									// Wrapping lets the outer catch treat SQL failures
        									// like the library's own, and log a warning instead of
        									// aborting onStart.
        									throw new c.e.a.a.i2.a_2(e);
										}
									}
									catch(c.e.a.a.i2.a_2 e)
									{
										Log.w("SimpleCache", new StringBuilder(52)
											.append("Failed to delete file metadata: ")
											.append(cacheContentId)
											.toString());
									}

									try
									{
										String cacheUidString = Long.toHexString(cacheContentId);
										c.e.a.a.v2.j0.l.a_2.j(databaseProvider, cacheUidString);
									}
									catch(c.e.a.a.i2.a_2 e)
									{	
										Log.w("SimpleCache", new StringBuilder(52)
											.append("Failed to delete file metadata: ")
											.append(cacheContentId)
											.toString());
									}
								}
							}

							m0.O(cacheDir);
						}
					}

					s simpleCache = MediaCache.simpleCache;

					if (simpleCache != null)
					{
						// This holds the cache's monitor so release cannot interleave with other
						// users. The k flag limits release to once per instance.
						synchronized (simpleCache)
						{
							if (!simpleCache.k)
							{
								simpleCache.f.clear();
								simpleCache.s();

								try
								{
									simpleCache.d.g();
								}
								catch(IOException e)
								{
									v.b("SimpleCache", "Storing index file failed", e);
								}
								finally
								{
									// This runs in finally so the instance is marked released even
									// when storing the index fails.
									s.u(simpleCache.b);
									simpleCache.k = true;
								}
							}
						}
					}

					// The reference is dropped so nothing later reaches the released instance.
					MediaCache.simpleCache = null; 
				}
			}
			
			// Initialize player
			isStopped = false;

			// This is the other half of the threshold split. isStopped must already be false here,
			// because preparePlayer returns at once while it is true.
			if (m0.a > 23)
			{
				preparePlayer(true);

				if (playerView != null)
				{
					View surfaceView = playerView.g;

					if (surfaceView instanceof GLSurfaceView) 
					{
						((GLSurfaceView) surfaceView).onResume();
					}
				}
			}
		}
		else
		{
			// Set so any later preparePlayer call does nothing. The activity finishes when the
			// dialog is cancelled.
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
		
		isStopped = true;
		
		if (m0.a > 23)
		{
			if (playerView != null)
			{
	            View surfaceView = playerView.g;

				// Pause the GL surface, if any
				if (surfaceView instanceof GLSurfaceView) 
				{
					((GLSurfaceView) surfaceView).onPause();
				}
			}
			
			releasePlayer();
		}
		
		// Release ticker, hard reset
		if (AppState.exitOnStop)
		{
			// The process exits here, so the ticker restart below is skipped.
			AppUtils.ticker.stop();
			WebServer.stop();
			finishAndRemoveTask();
			System.exit(0);
			return;
		}
		
		AppUtils.restartTicker();
	}

	public final void preparePlayer(boolean contentChanged)
	{
		// isPrepared stays false until the ready state arrives, so savePlaybackPosition ignores
		// positions from a player that is still loading.
		isPrepared = false;
		
		if (isStopped)
		{
			return;
		}
		else
		{
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			
			if (contentChanged)
			{
				// Only a content change discards the player. The retry after an error passes
				// false, keeps any existing player, and only reloads the items.
				releasePlayer();
			}
		}
		
		if (player == null)
		{
			String videoUrl = getIntent().getStringExtra("video_url");
			
			// Without a video_url there is nothing to play, so the activity closes.
			if (videoUrl == null || videoUrl.isEmpty())
			{
				finish();
				return;
			}

			AppState.deviceName = videoUrl;

			u.b_2 builder = new u.b_2();
			// Both values derive from startDelayMs. With 5000, t is 10000 ms and u_2 is 5000 ms.
			builder.t = f.f0.c_2.c("timeout", AppState.startDelayMs * 2, TimeUnit.MILLISECONDS);
			builder.u_2 = f.f0.c_2.c("timeout", AppState.startDelayMs, TimeUnit.MILLISECONDS);
			builder.r = true;
			builder.q = true;
			builder.s = true;
			
			// This is the same condition that picks URLs without infohash below, so the
			// interceptor is added exactly for those requests.
			if (AppState.idType.equalsIgnoreCase("upload") || infoHash.isEmpty())
			{
				PlayerRequestInterceptor interceptor = new PlayerRequestInterceptor(this, videoUrl);
				builder.d.add(interceptor);
			}		

			if (AppState.bufferKb > 0 && AppState.useOkHttpCache)
			{
				if (MediaCache.httpCache == null)
				{	
					// Size is bufferKb * 1024 * 1024, so 100 gives 104857600.
					f.c_2 cache = MediaCache.httpCache = new f.c_2(getNoBackupFilesDir(), AppState.bufferKb * 1024 * 1024);
					
					try
					{
						cache.d.n();
					}
					catch(Exception e)
					{
						ErrorLogger.logWarning(e, ErrorLogger.buildMessage("OkHttp Cache init error: "), true);
					}
				}

				builder.i = MediaCache.httpCache;
			}

			u okHttpClient = new u(builder); 

			c.e.a.a.m2.b.b_2 okHttpFactory = new c.e.a.a.m2.b.b_2(okHttpClient, "Mozilla/5.0 (iPhone; CPU iPhone OS 13_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/80.0.3987.95 Mobile/15E148 Safari/604.1");
			m.a_2 dataSourceFactory = okHttpFactory;

			// The two cache paths exclude each other: the OkHttp disk cache when useOkHttpCache is
			// set, and the wrapped provider otherwise. A bufferKb of 0 uses neither.
			if (AppState.bufferKb > 0 && !AppState.useOkHttpCache)
			{
				r meter = new r.b_2(this).a();

				Context appContext = getApplicationContext();
				c.e.a.a.v2.s defaultFactory = new c.e.a.a.v2.s(appContext, okHttpFactory.a());
				defaultFactory.n(meter);

				dataSourceFactory = new PlayerMediaSourceProvider(PlayerActivity.this, defaultFactory);
			}

			// Produces DataSource instances through which media data is loaded
            c.e.a.a.n2.f_2 extractors = new c.e.a.a.n2.f_2();
			synchronized (extractors)
			{
				extractors.f = 89;
			}
			synchronized (extractors)
			{
				extractors.c_4 = 1;
			}
			synchronized (extractors)
			{
				extractors.d = 23;
			}
			synchronized (extractors)
			{
				extractors.e = 0;
			}

			c.e.a.a.r2.m0.b_2 mediaSourceFactory = new c.e.a.a.r2.m0.b_2(dataSourceFactory, extractors);

			mediaItems = new ArrayList<>();
			
			try
			{
				// We usually download single channel per magnet link, for raw links index unset
				if (fileList.length() <= 1)
				{
					String url = AppState.idType.equalsIgnoreCase("upload") || infoHash.isEmpty() ?
						videoUrl + "?_idx=" + 0 : videoUrl + "?infohash=" + infoHash + "&_idx=" + 0;

					e1.c_2 builder1 = new e1.c_2();
					builder1.c(url);

					f1.b_2 metaBuilder = new f1.b_2();
					metaBuilder.a = fileList.length() > 0 ? fileList.getJSONObject(0).getString("name") : "";

					builder1.v = metaBuilder.a();
					
					e1 mediaItem = builder1.a();
			
					mediaItems.add(mediaItem);
				}
				else
				{
					// Iterate through entries and load
					for (int i = 0; i < fileList.length(); i++)
					{
						JSONObject item = fileList.getJSONObject(i);

						String name = item.getString("name");
						// The index was stored as an int. getString returns its text form, so 3
						// becomes "3".
						String index = item.getString("index");

						// With infohash H and index 3 this gives "?infohash=H&_idx=3", otherwise
						// "?_idx=3", appended to videoUrl.
						String url = AppState.idType.equalsIgnoreCase("upload") || infoHash.isEmpty() ?
							videoUrl + "?_idx=" + index : videoUrl + "?infohash=" + infoHash + "&_idx=" + index;

						e1.c_2 builder1 = new e1.c_2();
						builder1.c(url);

						f1.b_2 metaBuilder = new f1.b_2();
						metaBuilder.a = name;
						
						builder1.v = metaBuilder.a();
						
						e1 mediaItem = builder1.a();
	
						mediaItems.add(mediaItem);
					}
				}
			}
			catch(Exception e)
			{
				ErrorLogger.logError(e, ErrorLogger.buildMessage("PlayerActivity: Error preparing Media Items: "), true);
			}

			o.g(true);
            q allocator = new q(true, 65536);
            o0 loadControl = new o0(allocator, 50000, 50000, 2500, 5000, -1, false, 0, false);

			trackSelector = new f_2(PlayerActivity.this, new d_2.b_2());

			trackGroups = null;			

			// Restore last tracks
            f_2.c_2 tracks = AppState.trackSelector;
			
			// With no saved parameters, every field of the selector's current parameters is
			// copied. They are rebuilt with only forceTrackDeselect and the tunnel-mode flag taken
			// from AppState.
			if (tracks == null)
			{			
				f_2.c_2 oldParameters = trackSelector.d();
				
				c.e.b.b.r<String> preferredAudioLanguages = oldParameters.d;
				int maxVideoWidth = oldParameters.e;
				c.e.b.b.r<String> preferredTextLanguages = oldParameters.f;
				int maxVideoHeight = oldParameters.g;
				boolean forceLowestBitrate = oldParameters.h;
				int maxVideoFrameRate = oldParameters.i;
				int maxVideoBitrate = oldParameters.j;
				int minVideoWidth = oldParameters.k;
				int minVideoHeight = oldParameters.l;
				int minVideoFrameRate = oldParameters.m;
				int minVideoBitrate = oldParameters.n;
				int viewportWidth = oldParameters.o;
				int viewportHeight = oldParameters.p;

				int maxAudioChannelCount = oldParameters.q;
				boolean forceHighestSupportedBitrate = oldParameters.r_2;
				boolean exceedRendererCapabilities = oldParameters.s;
				boolean allowVideoMixedMimeTypes = oldParameters.t;
				int maxAudioBitrate = oldParameters.u;
				int preferredAudioRoleFlags = oldParameters.v;
				boolean selectUndeterminedTextLanguage = oldParameters.w;
				c.e.b.b.r<String> preferredTextRoles = oldParameters.x;
				int preferredTextRoleFlags = oldParameters.y;
				int disabledTextTrackSelectionFlags = oldParameters.z;
				boolean allowAudioMixedMimeTypes = oldParameters.A;
				boolean allowAudioMixedChannelCounts = oldParameters.B;
				boolean allowAudioMixedSampleRates = oldParameters.C;
				boolean allowMultipleAdaptiveAudio = oldParameters.D;
				c.e.b.b.r<String> preferredVideoMimeTypes = oldParameters.E;
				boolean allowVideoNonSeamlessAdaptiveness = oldParameters.F;
				boolean allowAudioNonSeamless = oldParameters.H;
				boolean tunnelingEnabledFlag = oldParameters.J;
				SparseArray selectionOverrides = oldParameters.K;

				SparseArray selectionOverridesCopy = new SparseArray<>();

				for (int oi = 0; oi < selectionOverrides.size(); oi++)
				{
					// Each override map is copied, so the new parameters share no mutable map with
					// the old ones.
					selectionOverridesCopy.put(selectionOverrides.keyAt(oi), new HashMap<>((Map) selectionOverrides.valueAt(oi)));
				}

				SparseBooleanArray rendererDisabledFlagsCopy = oldParameters.L.clone();

				boolean forceTrackDeselect = AppState.forceTrackDeselect;
				// This is true only when tunneling is allowed and streamMode is "tunnel", in any
				// case.
				boolean disableTrackSelection = AppState.tunnelingAllowed && AppState.streamMode.equalsIgnoreCase("tunnel");

				// The argument order differs from the read order above and must follow the
				// constructor's own order. Swapping two same-typed arguments compiles but changes
				// selection.
				trackSelector.i(new f_2.c_2(
					maxVideoBitrate, minVideoWidth, minVideoHeight, minVideoFrameRate, minVideoBitrate, viewportWidth, viewportHeight, maxAudioChannelCount, 
					forceHighestSupportedBitrate, exceedRendererCapabilities, allowVideoMixedMimeTypes, maxAudioBitrate, preferredAudioRoleFlags, 
					selectUndeterminedTextLanguage, preferredTextRoles, preferredAudioLanguages, maxVideoWidth, preferredTextRoleFlags, 
					disabledTextTrackSelectionFlags, allowAudioMixedMimeTypes, allowAudioMixedChannelCounts, allowAudioMixedSampleRates, 
					allowMultipleAdaptiveAudio, preferredVideoMimeTypes, preferredTextLanguages, maxVideoHeight, forceLowestBitrate, 
					maxVideoFrameRate, allowVideoNonSeamlessAdaptiveness, forceTrackDeselect, allowAudioNonSeamless, 
					disableTrackSelection, tunnelingEnabledFlag, selectionOverridesCopy, rendererDisabledFlagsCopy
				));
			}
			else
			{
				// Reuses parameters saved by the track-change listener, including any overrides
				// the user picked.
				trackSelector.i(tracks);
			}
			
			b2.b_2 playerBuilder = new b2.b_2(
				PlayerActivity.this, AppUtils.createTrackSelector(PlayerActivity.this, true), new c.e.a.a.n2.f_2());
			o.g(!playerBuilder.q);
			playerBuilder.e = mediaSourceFactory;
			o.g(!playerBuilder.q);
			playerBuilder.d = trackSelector;
			o.g(!playerBuilder.q);
			playerBuilder.f = loadControl;
			o.g(!playerBuilder.q);
			playerBuilder.l = true;

			// Refresh mode adds a live speed control here and a PlayerController once the items
			// are set.
			if (AppState.streamMode.equalsIgnoreCase("refresh"))
			{
				c1 speedControl = AppUtils.createLiveSpeedControl();
				o.g(!playerBuilder.q);
				playerBuilder.n = speedControl;
			}

			player = playerBuilder.a();
            
			playerView.setPlayer(player);
			player.i(new PlaybackListener());

			// Register the track selector's analytics listener
			p analyticsListener = new p(trackSelector);
			c.e.a.a.g2.f1 analyticsCollector = player.m;
			c.e.a.a.w2.u listeners = analyticsCollector.h;

			if (!listeners.g)
			{
				listeners.d.add(new c.e.a.a.w2.u.c_2<>(analyticsListener));
			}
			
			// Buttons
			FrameLayout controlsLayout = (n) playerView.findViewById(R.id.exo_controller);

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
				
				updateControls();
				
				c.e.a.a.u2.l timeBar = (c.e.a.a.u2.l) controlsLayout.findViewById(R.id.exo_progress);
				
				if (timeBar != null)
				{
					// Seek by 60sec
					timeBar.setKeyTimeIncrement(60000L);
					timeBar.setPlayedColor(getColor(R.color.lb_playback_progress_color_no_theme));
					timeBar.setBufferedColor(getColor(R.color.ace_search_green));
				}
			}

			// Switch the player to the a2.b parameters
			b2 current = player;
			a2 parameters = a2.b;
			current.j0();
			u0 core = current.e;

			if (parameters == null)
			{
				parameters = a2.c_4;
			}

			// Parameters are sent to the player thread only when they differ from the current
			// ones, which avoids a redundant message.
			if (!core.y.equals(parameters))
			{
				core.y = parameters;
				((j0.b_2) ((j0) core.h.i).c(5, parameters)).b();
			}

			if (playerView.getSubtitleView() != null)
			{
				SubtitleView view = playerView.getSubtitleView();
				view.setForegroundGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				k style = new k(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, 1, Color.BLACK, null);
				view.setStyle(style);
			}
			
			player.f(true);
		}
			
		// Check if unsupported encoding or media
		String name = fileNames.get(player.P()).toUpperCase();
			
		// The match is case-insensitive because the name was upper-cased. The extension shown
		// keeps its dot: "MOVIE.AVI" gives ".AVI".
		if (name.endsWith(".AVI") || name.endsWith(".WMV"))
		{
			// Force broken session reset
			AppState.deviceName = "";
			AppState.selectedChannelId = -1;
			AppState.timestampUnset = -9223372036854775807L;

			releasePlayer();
						
			showDialog(getString(R.string.dialog_title_unsupported_media),
				getString(R.string.dialog_message_unsupported_media, name, name.substring(name.lastIndexOf("."))), true,
				() -> finish());
		}
		else
		{
			AppUtils.showMessageOnUi(PlayerActivity.this, getString(R.string.toast_reading_transport_stream));
			
			// Start play of just loaded item
			boolean hasStartPosition = AppState.selectedChannelId != -1;
			player.j0();
			player.e.y(mediaItems, !hasStartPosition);
			
			if (hasStartPosition)
			{
				player.k(AppState.selectedChannelId, AppState.timestampUnset);
			}

			// For live Mediaflow analytics listeners
			if (AppState.streamMode.equalsIgnoreCase("refresh"))
			{
				player.e0(new PlayerController(PlayerActivity.this, player));
			}

			player.d();
			player.f(true);
		}
	}
	
	public final void savePlaybackPosition()
	{
		if (player != null && isPrepared)
		{
			AppState.selectedChannelId = player.P();
			// Negative positions are clamped to 0.
			AppState.timestampUnset = Math.max(0L, player.h());
		}
	}
	
	public final void releasePlayer()
	{
		if (player != null)
		{
			player.a0();
			player = null;
			trackSelector = null;
		}
	}
	
	public class PlaybackListener implements p1.e_2
	{
		@Override
		public void L(int state)
		{
			// Ready
			if (state == 3)
			{
				isPrepared = true;
				savePlaybackPosition();				
				findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			// Ended
			else if (state == 4)
			{
				isPrepared = false;
				// Clears the saved start so the next preparation begins at the first item.
				AppState.selectedChannelId = -1;
				AppState.timestampUnset = -9223372036854775807L;
			}
			// Buffering
			else if (state == 2)
			{
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			
			updateControls();
		}

		@Override
		public void q(r0 e)
		{
			if (isPrepared)
			{
				savePlaybackPosition();
			}
			
			boolean hasSourceCause = false;
			
			if (e.c_4 == 0)	
			{
				Throwable throwable = e.d();

				while (throwable != null)
				{
					if (throwable instanceof c.e.a.a.r2.n)
					{
						hasSourceCause = true;
						break;
					}
					
					throwable = throwable.getCause();
				}
			}

			if (!hasSourceCause && e.c_4 == 0)
			{
				IOException sourceException = e.d();

				if (!(sourceException instanceof w0))
				{
					boolean timedOut = sourceException instanceof SocketTimeoutException;
				}
			}

			// Try again
			preparePlayer(false);
			
			AppUtils.logMessage(true, "Transport playback error: " + e.getMessage());
		}

		@Override
		public void O(v0 trackGroups, c.e.a.a.t2.l trackSelections)
		{
			// A reference comparison, so the unsupported-track warnings show once per new group
			// set, not on every selection change.
			if (trackGroups != PlayerActivity.this.trackGroups)
			{
				j.a_2 mappedTrackInfo = trackSelector.c_4;
				
				if (mappedTrackInfo != null)
				{
					if (mappedTrackInfo.c(2) == 1)
					{
						AppUtils.showMessageOnUi(PlayerActivity.this, "Unsupported video");
					}

					if (mappedTrackInfo.c(1) == 1)
					{
						AppUtils.showMessageOnUi(PlayerActivity.this, "Unsupported audio");
					}
				}
				
				PlayerActivity.this.trackGroups = trackGroups;
			}

			// Saved after every track change. The next preparePlayer reuses it, and a non-null
			// value also keeps onStart from tearing down the cache.
			AppState.trackSelector = trackSelector.d();

			// Show the transport metadata text, if any
			h0 currentPlayer = player;

			if (currentPlayer != null && currentPlayer.a() != null)
			{
				try
				{
					String comment = (String) player.a().d.c_4;
					
					if (comment != null && !comment.isEmpty())
					{
						AppUtils.showMessageOnUi(PlayerActivity.this, comment);
					}
				}
				catch(Exception e)
				{
					ErrorLogger.logWarning(e, ErrorLogger.buildMessage("Error reading transport video metadata: "), true);
				}
			}
		}
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{			
		// While the QR code is shown, any key only hides it and is consumed.
		if (findViewById(R.id.qrCodeLayout).isShown())
		{
			findViewById(R.id.qrCodeLayout).setVisibility(View.GONE);
			return true;
		}
		
		return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this)
			.setTitle(getString(R.string.dialog_title_close_player))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNegativeButton(R.string.btn_no, CancelDialogClickListener.instance)
			.setPositiveButton(R.string.btn_yes, new PlayerStopClickListener(PlayerActivity.this))
			.setOnCancelListener(dialog -> dialog.dismiss());
		
		AlertDialog alertDialog  = builder.create();			
		alertDialog.show();
		
		// -1 is the positive button. Focusing it lets a key press confirm closing.
		android.widget.Button btn = alertDialog.getButton(-1);
		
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
		
		// The manager is static, so every instance shares one cookie store. It is installed only
		// if not already the default.
		if (currentHandler != cookieManager)
		{
			CookieHandler.setDefault(cookieManager);
		}
		
		setContentView(R.layout.player_activity);

		// Give the player view the key focus
		playerView = findViewById(R.id.player_view);
		playerView.requestFocus();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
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
		
		// The menu stays disabled while this dialog is up.
		AppState.menuEnabled = false;
		
		AlertDialog alertDialog = builder.create();			
		alertDialog.show();
		
		android.widget.Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		
		if (btn != null)
		{
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
		}
	}
	
	public final void updateControls()
	{
		// The buttons exist only after preparePlayer finds the controller, so earlier calls change
		// nothing.
		if (audioButton != null && subtitleButton != null && qrCodeButton != null)
		{
			// State 3 is the ready state handled in PlaybackListener.
			boolean enableButtons = player.r() || player.p() == 3;

			subtitleButton.setEnabled(enableButtons);
			audioButton.setEnabled(enableButtons);
			qrCodeButton.setEnabled(enableButtons);

			subtitleButton.setAlpha(enableButtons ? 1.0f : 0.3f);
			audioButton.setAlpha(enableButtons ? 1.0f : 0.3f);
			qrCodeButton.setAlpha(enableButtons ? 1.0f : 0.3f);
		}
		
		if (trackListButton != null)
		{
			// The track list button appears only when there are several files.
			trackListButton.setVisibility(fileList.length() > 1 ? View.VISIBLE : View.GONE);
		}
	}
}

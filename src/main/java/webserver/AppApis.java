/*
 * Serves the pages and form handlers of the app's built-in web server. Page methods fill asset
 * templates such as #BASEURL# and #DEVICEIP#. Submit methods parse a URL-encoded POST body, save
 * or decode uploads, and post Runnable tasks to the MainActivity UI thread. Every handler first
 * sets the shared static WebServer.contentType, then passes the same chain of AppState gates:
 * channels loaded and no playlist load pending, then authorized, and for engine-backed pages an
 * aceStatus of "ok". Submit handlers cast mContext to MainActivity, so the constructor must
 * receive that activity. The helpers readAsset, assetDataUrl, parseParams, responsePage and
 * errorPage are shared by all handlers.
 */
package webserver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import app.core.AppState;
import app.core.AppUtils;
import app.core.Channel;
import app.core.ChannelList;

import app.server.WebServer;
import app.server.AddTvPlaylistTask;
import app.server.OpenWebVideoTask;
import app.server.HideQrCodeTask;
import app.server.ShowDialogTask;
import app.server.OpenAceIdTask;
import app.server.SetUnlockPasswordTask;
import app.server.OpenInfohashTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.galletor.ace.MainActivity;
import org.galletor.ace.PlayerActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppApis {

	/**
	 * Used for assets, string resources and private file storage. readAsset returns an empty
	 * string when it is null, but the getString calls in the handlers have no such guard.
	 */
	public final Context mContext;

	public AppApis(Context context) {
		mContext = context;
	}

	@Keep
	public String transport(HashMap params) {
		WebServer.contentType = "text/html";
		// The loading gate is checked before authorization, so an unauthorized client still sees
		// the loading page until channels are ready and no playlist load is pending.
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending) {
			if (AppState.authorized) {
				if (AppState.aceStatus.equalsIgnoreCase("ok")) {
					String locale = Locale.getDefault().toString();
					return readAsset(locale.equalsIgnoreCase("ru_ru") ? "transport_ru.html" : "transport_en.html")
							.replaceAll("#BASEURL#", "https://service.example/api/")
							.replaceAll("#DEVICEIP#", AppState.deviceIp)
							.replaceAll("#READERJS#", readAsset("filereader.js").replaceAll("#LOCALE#", locale));
				} else {
					// The engine address is shown as engineHost:enginePort, so the user can see
					// which host and port were tried.
					return errorPage("AceStream Engine Error", mContext.getString(R.string.alert_ace_engine_not_reachable, AppState.engineHost + ":" + AppState.enginePort));
				}
			} else {
				// Unauthorized clients get an empty page whose onload sends the top window to the
				// remote check page, passing playlistName as the token query value.
				return "<html><body onload=\"top.location.href='https://service.example/api/check?token=" + AppState.playlistName + "'\"></body></html>";
			}
		} else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	@Keep
	public String add_tv_playlist(HashMap params) {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending) {
			return buildAddPlaylistPage("tv");
		} else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	@Keep
	public String add_radio_playlist(HashMap params) {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending) {
			return buildAddPlaylistPage("radio");
		} else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	@Keep
	public String webvideo(HashMap params) {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending) {
			if (AppState.authorized) {
				return readAsset("webvideo.html")
						.replaceAll("#BASEURL#", "https://service.example/api/")
						.replaceAll("#DEVICEIP#", AppState.deviceIp)
						.replaceAll("#INPUTLABEL#", mContext.getString(R.string.dialog_title_open_webstream))
						.replaceAll("#BUTTON#", mContext.getString(R.string.menu_playlist_open));
			} else {
				return "<html><body onload=\"top.location.href='https://service.example/api/check?token=" + AppState.playlistName + "'\"></body></html>";
			}
		} else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	@Keep
	public String acelink(HashMap params) {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending) {
			if (AppState.authorized) {
				if (AppState.aceStatus.equalsIgnoreCase("ok")) {
					return readAsset("acelink.html")
							.replaceAll("#BASEURL#", "https://service.example/api/")
							.replaceAll("#DEVICEIP#", AppState.deviceIp)
							.replaceAll("#INPUTLABEL#", mContext.getString(R.string.dialog_title_open_ace_link))
							.replaceAll("#IDBUTTON#", mContext.getString(R.string.btn_open_id))
							.replaceAll("#INFOHASHBUTTON#", mContext.getString(R.string.btn_open_infohash));
				} else {
					return errorPage("AceStream Engine Error", mContext.getString(R.string.alert_ace_engine_not_reachable, AppState.engineHost + ":" + AppState.enginePort));
				}
			} else {
				return "<html><body onload=\"top.location.href='https://service.example/api/check?token=" + AppState.playlistName + "'\"></body></html>";
			}
		} else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	/*
	 * Get channel list as HTML page
	 */
	@Keep
	public String getbrowser(HashMap params) throws JSONException {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending) {
			if (AppState.authorized) {
				// false selects remote logo URLs from buildLogoUrl instead of inline PNG data URLs
				// of placeholder bitmaps.
				return buildChannelsHtml(false);
			} else {
				return "<html><body onload=\"top.location.href='https://service.example/api/check?token=" + AppState.playlistName + "'\"></body></html>";
			}
		} else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	/*
	 * Get channel list page embedded in an iframe as a base64 data-url
	 */
	@Keep
	public String getdataurl(HashMap params) throws JSONException {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending) {
			if (AppState.authorized) {
				// The whole channel page is UTF-8 encoded and base64 encoded. The line breaks that
				// Base64.DEFAULT inserts are stripped, so the data URL stays one unbroken src
				// attribute value.
				return "<html><body><iframe border=\"0\" width=\"100%\" height=\"100%\" src='data:text/html;charset=utf-8;base64,"
						+ Base64.encodeToString(buildChannelsHtml(false).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("[\r\n]", "")
						+ "'></iframe></body></html>";
			} else {
				return "<html><body onload=\"top.location.href='https://service.example/api/check?token=" + AppState.playlistName + "'\"></body></html>";
			}
		} else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	@Keep
	public String play(HashMap params) {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending)
			if (AppState.authorized) {
				if (AppState.aceStatus.equalsIgnoreCase("ok")) {
					String errorMessage = mContext.getString(R.string.html_message_empty_post);
					String errorTitle = mContext.getString(R.string.html_title_transport_upload_error);
					try {
						// Null params, a missing _POST key or an activity that is not alive skips
						// all work and falls through to the logged generic error below.
						if (params != null && params.containsKey("_POST") && AppUtils.isActivityAlive(mContext)) {
							final Object post = params.get("_POST");
							if (post != null) {
								final String data = post.toString();
								if (!data.isEmpty()) {
									// Values stay URL-encoded after parseParams, so each field
									// used is decoded separately below.
									Map<String, String> urlParams = parseParams(data);
									String fileName = urlParams.get("fileUpload");
									if (fileName != null) {
										fileName = URLDecoder.decode(fileName, "UTF-8").trim();
										// The extension is everything after the last dot:
										// "Match.Torrent" gives "Torrent", which is accepted
										// case-insensitively. A name without a dot makes
										// lastIndexOf return -1, so the whole name becomes the
										// extension.
										String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
										if (ext.equalsIgnoreCase("torrent")) {
											String content = urlParams.get("data");
											if (content != null && !content.isEmpty()) {
												content = URLDecoder.decode(content, "UTF-8");
												// Skips past the "base64," marker, so for
												// "data:...;base64,AAAA" decoding starts at "AAAA".
												// If the marker is absent, indexOf gives -1 and
												// decoding starts at index 6.
												int offset = content.indexOf("base64,") + 7;
												byte[] decodedBytes = Base64.decode(content.substring(offset), Base64.DEFAULT);
												// A missing or unparsable dsize leaves size at 0, so
												// in that case only an empty decoded payload passes
												// the length check below.
												int size = 0;
												try {
													String s = urlParams.get("dsize");
													if (s != null) {
														size = Integer.parseInt(s);
													}
												} catch (Exception ex) {
													ex.printStackTrace();
												}
												// The client-reported size must equal the decoded
												// length. A payload cut short in transfer is
												// rejected before anything is written or the player
												// is started.
												if (size == decodedBytes.length) {
													//start player after initializing of a transport file
													MainActivity activity = (MainActivity) mContext;
													activity.runOnUiThread(new HideQrCodeTask(activity));
													// MODE_PRIVATE opens the file for overwrite, so each
													// upload replaces any earlier transport file with
													// the same channel name.
													String transportFileName = AppState.channelName + ".trf";
													FileOutputStream fos = mContext.openFileOutput(transportFileName, Context.MODE_PRIVATE);
													fos.write(decodedBytes, 0, decodedBytes.length);
													fos.flush();
													fos.close();
													String videoUrl = "http://" + AppState.engineHost + ":" + AppState.enginePort + "/ace/getstream";
													// Resets the shared playback fields (start position,
													// start window, frame rate and track selector)
													// before the new stream is launched.
													AppState.startPosition = Long.MIN_VALUE + 1;
													AppState.startWindow = -1;
													AppState.lastPlayerFrameRate = 0f;
													AppState.trackSelector = null;

													Intent intent = new Intent(mContext, PlayerActivity.class);
													// CLEAR_TOP together with SINGLE_TOP brings an
													// existing PlayerActivity to the front and removes
													// the activities above it, instead of stacking a
													// second player.
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
													intent.putExtra("video_url", videoUrl);
													AppState.menuEnabled = false;
													activity.startActivityForResult(intent, 10006);

													// The file name is HTML-encoded before it is wrapped
													// in <b>; the message also reports the decoded byte
													// count.
													return responsePage(mContext.getString(R.string.html_title_transport_upload_success),
														mContext.getString(R.string.html_message_transport_upload_success, "<b>" + TextUtils.htmlEncode(fileName) + "</b>", decodedBytes.length));
												} else {
													return errorPage(mContext.getString(R.string.html_title_transport_upload_error), mContext.getString(R.string.html_message_size_mismatch, size, decodedBytes.length));
												}
											} else {
												return errorPage(errorTitle, errorMessage);
											}
										} else {
											return errorPage(errorTitle, mContext.getString(R.string.toast_wrong_extension, "<b>" + TextUtils.htmlEncode(ext) + "</b>"));
										}
									} else {
										return errorPage(errorTitle, "Transport file is not selected");
									}
								} else {
									AppUtils.logMessage(true, "Error uploading transport file:\n" + post);
									return errorPage(errorTitle, errorMessage);
								}
							}
						}
						AppUtils.logMessage(true, "Error uploading transport file:\n" + params);
						return errorPage(errorTitle, errorMessage);
					} catch (Exception ex) {
						ex.printStackTrace();
						return errorPage(errorTitle, mContext.getString(R.string.html_message_error, ex.toString()));
					}
				} else {
					return errorPage("AceStream Engine Error", mContext.getString(R.string.alert_ace_engine_not_reachable, AppState.engineHost + ":" + AppState.enginePort));
				}
			} else {
				return "<html><body onload=\"top.location.href='https://service.example/api/check?token=" + AppState.playlistName + "'\"></body></html>";
			}
		else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	@Keep
	public String submit_acelink(HashMap params) {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending)
			if (AppState.authorized) {
				if (AppState.aceStatus.equalsIgnoreCase("ok")) {
					String errorMessage = mContext.getString(R.string.html_message_empty_post);
					String errorTitle = mContext.getString(R.string.html_title_acelink_open_error);
					MainActivity activity = ((MainActivity) mContext);
					try {
						if (params != null && params.containsKey("_POST") && AppUtils.isActivityAlive(mContext)) {
							final Object post = params.get("_POST");
							if (post != null) {
								final String data = post.toString();
								if (!data.isEmpty()) {
									Map<String, String> postParams = parseParams(data);
									String type = postParams.get("type");
									if (type != null && !type.isEmpty()) {
										String acelinkValue = postParams.get("acelink");
										if (acelinkValue != null && !acelinkValue.isEmpty()) {
											// Only the acelink value is URL-decoded. type is
											// compared as received, so "id" must arrive unencoded
											// to open an ID.
											acelinkValue = URLDecoder.decode(acelinkValue, "UTF-8");
											Runnable uiTask = type.equalsIgnoreCase("id") ? new OpenAceIdTask(activity, acelinkValue) : new OpenInfohashTask(activity, acelinkValue);
											activity.runOnUiThread(uiTask);

											// The response page is built before the QR-hiding task
											// is posted. Both type and value are HTML-encoded
											// because they come straight from the client.
											String response = responsePage(mContext.getString(R.string.html_title_acelink_opening), TextUtils.htmlEncode(type) + ": " + TextUtils.htmlEncode(acelinkValue));
											activity.runOnUiThread(new HideQrCodeTask(activity));
											return response;

										} else {
											// Missing fields only set errorMessage. Control then
											// leaves the nested checks and reaches the single
											// errorPage return below.
											errorMessage = mContext.getString(R.string.html_message_acelink_id_empty);
										}
									} else { //empty acelink type
										errorMessage = mContext.getString(R.string.html_message_acelink_type_empty);
									}
								}
							}
						}
						return errorPage(errorTitle, errorMessage);
					} catch (Exception ex) {
						ex.printStackTrace();
						return errorPage(errorTitle, mContext.getString(R.string.html_message_error, ex.toString()));
					}
				} else {
					return errorPage("AceStream Engine Error", mContext.getString(R.string.alert_ace_engine_not_reachable, AppState.engineHost + ":" + AppState.enginePort));
				}
			} else {
				return "<html><body onload=\"top.location.href='https://service.example/api/check?token=" + AppState.playlistName + "'\"></body></html>";
			}
		else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}

	}

	@Keep
	public String submit_webvideo(HashMap params) {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending)
			if (AppState.authorized) {
				String errorMessage = mContext.getString(R.string.html_message_empty_post);
				String errorTitle = mContext.getString(R.string.html_title_webpage_open_error);
				MainActivity activity = (MainActivity) mContext;
				try {
					if (params != null && params.containsKey("_POST") && AppUtils.isActivityAlive(mContext)) {
						final Object post = params.get("_POST");
						if (post != null) {
							final String data = post.toString();
							if (!data.isEmpty()) {
								Map<String, String> urlParams = parseParams(data);
								String url = urlParams.get("url");
								if (url != null && !url.isEmpty()) {
									url = URLDecoder.decode(url, "UTF-8");
									activity.runOnUiThread(new OpenWebVideoTask(activity, url));
									String response = responsePage(mContext.getString(R.string.html_title_webpage_opening), "URL: " + TextUtils.htmlEncode(url));
									activity.runOnUiThread(new HideQrCodeTask(activity));
									return response;
								} else {
									errorMessage = mContext.getString(R.string.html_message_webpage_url_empty);
								}
							}
						}
					}

					return errorPage(errorTitle, errorMessage);
				} catch (Exception ex) {
					ex.printStackTrace();
					return errorPage(errorTitle, mContext.getString(R.string.html_message_error, ex.toString()));
				}
			} else {
				return "<html><body onload=\"top.location.href='https://service.example/api/check?token=" + AppState.playlistName + "'\"></body></html>";
			}
		else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}

	}

	@Keep
	public String submit_playlist(HashMap params) {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending) {
			String errorMessage = mContext.getString(R.string.html_message_empty_post);
			String errorTitle = mContext.getString(R.string.html_title_error_adding_playlist);
			MainActivity activity = (MainActivity) mContext;
			try {
				if (params != null && params.containsKey("_POST") && AppUtils.isActivityAlive(mContext)) {
					final Object post = params.get("_POST");
					if (post != null) {
						final String data = post.toString();
						if (!data.isEmpty()) {
							Map<String, String> postParams = parseParams(data);
							String type = postParams.get("type");
							if (type != null && !type.isEmpty()) {
								String fileName = postParams.get("fileUpload");
								if (fileName != null) {
									fileName = URLDecoder.decode(fileName, "UTF-8").trim();
									String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
									// The ternary binds looser than ||, so tv accepts any
									// extension starting with m3u (m3u or m3u8), while other types
									// accept exactly m3u or pls. For example, "radio.PLS" passes
									// with type radio but fails with type tv.
									if (type.equalsIgnoreCase("tv") ? ext.toLowerCase().startsWith("m3u") : ext.equalsIgnoreCase("m3u") || ext.equalsIgnoreCase("pls")) {
										String content = postParams.get("data");
										// data is not checked for null before decoding; a missing
										// data field makes decode throw, and the outer catch
										// answers.
										content = URLDecoder.decode(content, "UTF-8");
										int offset = content.indexOf("base64,") + 7;
										byte[] decodedBytes = Base64.decode(content.substring(offset), Base64.DEFAULT);
										int size = 0;
										try {
											String s = postParams.get("dsize");
											if (s != null) {
												size = Integer.parseInt(s);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										if (size == decodedBytes.length) {
											FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
											fos.write(decodedBytes, 0, decodedBytes.length);
											fos.flush();
											fos.close();
											String url = "file://" + mContext.getFilesDir() + "/" + fileName;
											final String uploadedName = fileName;
											try {
												// Both choices run on the UI thread. The lambda
												// captures the effectively final copies uploadedName
												// and url, because fileName is reassigned earlier in
												// the method.
												Runnable uiTask = type.equalsIgnoreCase("tv") ? new AddTvPlaylistTask(activity, uploadedName, url) : () -> activity.addRadio(uploadedName, url);
												activity.runOnUiThread(uiTask);
												String response = responsePage(mContext.getString(R.string.html_title_success_playlist), mContext.getString(R.string.html_message_success_upload_playlist, "<b>" + TextUtils.htmlEncode(fileName) + "</b>", decodedBytes.length));
												activity.runOnUiThread(new HideQrCodeTask(activity));
												return response;
											} catch (Exception ex) {
												ex.printStackTrace();
												AppUtils.logMessage(true, "Error adding playlist from file: " + ex.toString());
												errorMessage = mContext.getString(R.string.html_message_error_uploading_playlist, ex.toString());
												errorTitle = mContext.getString(R.string.html_title_error_uploading_playlist);
												// The dialog is restored only when no playlist URL
												// is set yet and the activity has a dialog. The QR
												// code is hidden first, then the dialog is shown,
												// both posted in that order to the UI thread.
												if (AppState.playlistUrl.isEmpty() && activity.dialog != null) {
													activity.runOnUiThread(new HideQrCodeTask(activity));
													activity.runOnUiThread(new ShowDialogTask(activity));
												}
												return errorPage(errorTitle, errorMessage);
											}
										} else { //Size mismatch
											errorMessage = mContext.getString(R.string.html_message_size_mismatch, size, decodedBytes.length);
											errorTitle = mContext.getString(R.string.html_title_error_uploading_playlist);
											if (AppState.playlistUrl.isEmpty() && activity.dialog != null) {
												activity.runOnUiThread(new HideQrCodeTask(activity));
												activity.runOnUiThread(new ShowDialogTask(activity));
											}
											return errorPage(errorTitle, errorMessage);
										}
									} else { //unsupported file type
										errorMessage = activity.getString(R.string.toast_wrong_extension, "<b>" + TextUtils.htmlEncode(ext) + "</b>");
										errorTitle = mContext.getString(R.string.html_title_error_uploading_playlist);
										if (AppState.playlistUrl.isEmpty() && activity.dialog != null) {
											activity.runOnUiThread(new HideQrCodeTask(activity));
											activity.runOnUiThread(new ShowDialogTask(activity));
										}
										return errorPage(errorTitle, errorMessage);
									}
								} else { //playlist given by name and URL
									String name = postParams.get("pl_name");
									String url = postParams.get("pl_url");
									if (name != null && url != null && !name.isEmpty() && !url.isEmpty()) {
										final String decodedName = URLDecoder.decode(name, "UTF-8");
										final String decodedUrl = URLDecoder.decode(url, "UTF-8");
										activity.runOnUiThread(type.equalsIgnoreCase("tv") ? new AddTvPlaylistTask(activity, decodedName, decodedUrl) : () -> activity.addRadio(decodedName, decodedUrl));
										String response = responsePage(mContext.getString(R.string.html_title_success_playlist), mContext.getString(R.string.html_message_success_playlist, "<b>" + TextUtils.htmlEncode(decodedName) + "</b>"));
										activity.runOnUiThread(new HideQrCodeTask(activity));
										return response;
									} else {
										errorMessage = mContext.getString(R.string.html_message_playlist_empty_name);
										errorTitle = mContext.getString(R.string.html_title_error_adding_playlist);
										if (AppState.playlistUrl.isEmpty() && activity.dialog != null) {
											activity.runOnUiThread(new HideQrCodeTask(activity));
											activity.runOnUiThread(new ShowDialogTask(activity));
										}
										return errorPage(errorTitle, errorMessage);
									}
								}
							} else { //empty playlist type
								// Logs the raw body for diagnosis, then restores the dialog like
								// the other failure branches.
								AppUtils.logMessage(true, "Error submitting playlist:\n" + data);
								if (AppState.playlistUrl.isEmpty() && activity.dialog != null) {
									activity.runOnUiThread(new HideQrCodeTask(activity));
									activity.runOnUiThread(new ShowDialogTask(activity));
								}
								return errorPage(errorTitle, errorMessage);
							}
						} else { //empty post data
							AppUtils.logMessage(true, "Error submitting playlist:\n" + data);
							if (AppState.playlistUrl.isEmpty() && activity.dialog != null) {
								activity.runOnUiThread(new HideQrCodeTask(activity));
								activity.runOnUiThread(new ShowDialogTask(activity));
							}
							return errorPage(errorTitle, errorMessage);
						}
					} else { //no post data
						AppUtils.logMessage(true, "Error submitting playlist:\n" + params);
						if (AppState.playlistUrl.isEmpty() && activity.dialog != null) {
							activity.runOnUiThread(new HideQrCodeTask(activity));
							activity.runOnUiThread(new ShowDialogTask(activity));
						}
						return errorPage(errorTitle, errorMessage);
					}
				}
				// Reached when params is null, _POST is absent or the activity is not alive.
				// Unlike the branches above, this path does not restore the dialog.
				AppUtils.logMessage(true, "Error submitting playlist:\n" + params);

				return errorPage(errorTitle, errorMessage);
			} catch (Exception ex) {
				// The MainActivity cast happens before this try, so activity is usable here.
				// Failures from decoding, parsing or file writing restore the UI the same way and
				// report the exception text.
				ex.printStackTrace();
				if (AppState.playlistUrl.isEmpty() && activity.dialog != null) {
					activity.runOnUiThread(new HideQrCodeTask(activity));
					activity.runOnUiThread(new ShowDialogTask(activity));
				}
				return errorPage(mContext.getString(R.string.html_title_error_adding_playlist), mContext.getString(R.string.html_message_error, ex.toString()));
			}
		} else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	@Keep
	public String parent_reset(HashMap params) {
		WebServer.contentType = "text/html";
		if (AppState.channelsLoaded && !AppState.loadPlaylistPending)
			if (AppState.resetRequested && params != null && params.containsKey("token") && params.get("token") != null && params.get("token").toString().equals(AppState.playlistName)) {
				AppState.resetRequested = false;
				MainActivity activity = (MainActivity) mContext;
				activity.runOnUiThread(new SetUnlockPasswordTask(activity));
				return responsePage(mContext.getString(R.string.html_title_password_reset), mContext.getString(R.string.html_message_password_reset));
			} else {
				return errorPage(mContext.getString(R.string.html_title_password_reset_token_expired), mContext.getString(R.string.html_message_password_reset_token_expired));
			}
		else {
			return errorPage(mContext.getString(R.string.html_title_channels_loading), mContext.getString(R.string.html_message_channels_loading));
		}
	}

	//Create json data from channel list and return formatted html
	public final String buildChannelsHtml(boolean embedLogoImage) throws JSONException {
		String channelsHtml = "";
		//Create json data from channel list
		JSONObject channelsJsonObject = new JSONObject();
		try {
			for (Channel channel : ChannelList.channels) {
				if (!channel.name.equalsIgnoreCase("Ace Link")) {
					// A fresh array is created on each pass but stored only when the category is
					// new. Each channel is then appended to the stored array, fetched by category
					// name.
					JSONArray channelsArray = new JSONArray();
					if (!channelsJsonObject.has(channel.category)) {
						channelsJsonObject.put(channel.category, channelsArray);
					}
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("name", channel.name);
					jsonObject.put("url", AppUtils.toStreamUrl(channel.videoUrl, true).replace("127.0.0.1", AppState.deviceIp));
					jsonObject.put("logo", embedLogoImage ? bitmapToDataUrl(channel.createPlaceholderBitmap()) : channel.buildLogoUrl());
					channelsJsonObject.getJSONArray(channel.category).put(jsonObject);
				}
			}
		} catch (Exception ex) {
			AppUtils.logMessage(true, "Error converting movielist to json: " + ex.toString());
		}

		JSONArray jsonArray = channelsJsonObject.names();
		if (jsonArray != null) {
			StringBuilder html = new StringBuilder("<div class=\"tab\">");
			StringBuilder content = new StringBuilder();
			for (int i = 0; i < jsonArray.length(); i++) {
				String cat = jsonArray.getString(i);
				// Category names, URLs, logos and channel names are all HTML-encoded as they are
				// written into markup.
				html.append("<button class=\"tablinks\" onclick=\"openTab(event, 'cat_").append(i).append("')\">").append(TextUtils.htmlEncode(cat)).append("</button>");
				JSONArray catData = channelsJsonObject.getJSONArray(cat);
				content.append("<div id=\"cat_").append(i).append("\" class=\"tabcontent\">");
				for (int j = 0; j < catData.length(); j++) {
					content.append("<a href=\"").append(TextUtils.htmlEncode(catData.getJSONObject(j).getString("url")))
							.append("\" target=\"_self\"><div class=\"channel\">")
							.append("<img class = \"badge\" src=\"").append(TextUtils.htmlEncode(catData.getJSONObject(j).getString("logo"))).append("\">")
							.append("<div class=\"name\">").append(TextUtils.htmlEncode(catData.getJSONObject(j).getString("name"))).append("</div></div></a>");
				}
				content.append("</div>");
			}
			html.append("</div>");
			channelsHtml = html.toString() + content.toString();

			// The cache manifest, web app manifest and service worker are inlined from assets as
			// base64 data URLs instead of being served as separate files.
			return "<html manifest=\"" + assetDataUrl("cache.manifest", "text/cache-manifest") + "\">" +
					"<head>" +
					"<title>ASTV</title>" +
					"<meta charset=\"UTF-8\">" +
					"<link rel=\"apple-touch-icon\" href=\"http://service.example/api/pages/images/at_icon.png\">" +
					"<link rel=\"manifest\" href=\"" + assetDataUrl("manifest.json", "application/manifest+json") + "\"/>" +
					readAsset("browser.css") +
					"</head>" +
					"<body>" +
					channelsHtml +
					readAsset("browser.js") +
					"<script>" +
					"if ('serviceWorker' in navigator) {" +
					"navigator.serviceWorker.register('url(\"" + assetDataUrl("serviceworker.js", "text/javascript") + "\")')" +
					".then(function() { console.log(\"Service Worker Registered\"); })" +
					".catch(function() { console.log(\"Service Worker Not Registered\"); });" +
					"}else {" +
					"console.log(\"Service worker not available\");" +
					"}" +
					"</script>" +
					"</body></html>";
		}
		return "";
	}

	/**
	 * Compresses the bitmap as PNG, for which the quality argument is ignored, and returns a
	 * single-line data URL. A null bitmap yields an empty string.
	 */
	public final String bitmapToDataUrl(Bitmap bitmap) {
		String dataUrl = "";
		if (bitmap != null) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			byte[] bytes = outputStream.toByteArray();
			dataUrl = "data:image/png;base64,".concat(Base64.encodeToString(bytes, Base64.DEFAULT));
		}
		return dataUrl.replaceAll("[\r\n]", "");
	}

	/**
	 * Reads an asset as text line by line and ends every line with \n, so a file without a final
	 * newline gains one. On failure the logged error message itself is returned and ends up inside
	 * the page. A null context returns an empty string.
	 */
	public final String readAsset(String path) {
		if (mContext != null) {
			try (InputStream is = mContext.getResources().getAssets().open(path)) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line).append('\n');
				}
				bufferedReader.close();
				return stringBuilder.toString();
			} catch (Exception e) {
				String message = "Error getting asset from " + path + ":" + e.toString();
				AppUtils.logMessage(true, message);
				return message;
			}
		} else
			return "";
	}

	/**
	 * Replaces #DONOTCACHE# with the base URL before encoding. It then removes the line breaks
	 * Base64.DEFAULT inserts every 76 characters, so the URL fits in one attribute.
	 */
	public final String assetDataUrl(String asset, String mimetype) {
		String string = readAsset(asset).replaceAll("#DONOTCACHE#", "https://service.example/api/");
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		String dataUrl = "data:" + mimetype + ";base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
		return dataUrl.replaceAll("[\r\n]", "");
	}

	/**
	 * Splits a form body on & and each pair on =, keeping only pairs that have exactly two parts.
	 * Values stay URL-encoded. For example, "type=tv&pl_name=My%20List&x=&a=b=c" yields type→tv
	 * and pl_name→My%20List, and drops "x=" (split discards the empty tail, leaving one token) and
	 * "a=b=c" (three tokens). A repeated key keeps its last value.
	 */
	public final Map<String, String> parseParams(String input) {
		Map<String, String> params = new HashMap<String, String>();
		String[] pairs = input.split("&");
		for (String pair : pairs) {
			String[] tokens = pair.split("=");
			if (tokens.length == 2) {
				params.put(tokens[0].trim(), tokens[1].trim());
			}
		}
		return params;
	}

	/**
	 * The title and the file filter depend on type: tv allows .m3u and .m3u8, and other types
	 * allow .m3u and .pls. These match the extensions submit_playlist accepts. The Russian
	 * template and titles are used when the default locale string is ru_RU.
	 */
	public final String buildAddPlaylistPage(String type) {
		String locale = Locale.getDefault().toString();
		boolean isRussian = locale.equalsIgnoreCase("ru_ru");
		String page = readAsset(isRussian ? "add_playlist_ru.html" : "add_playlist_en.html")
			.replaceAll("#BASEURL#", "https://service.example/api/")
			.replaceAll("#DEVICEIP#", AppState.deviceIp)
			.replaceAll("#TYPE#", type)
			.replaceAll("#TYPETITLE#", type.equalsIgnoreCase("tv") ? (isRussian ? "ТВ" : "TV") : (isRussian ? "интернет радио" : "internet radio"))
			.replaceAll("#FILTER#", type.equalsIgnoreCase("tv") ? ".m3u,.m3u8" : ".m3u,.pls");

		// #LOCALE# is filled before the script is placed into #READERJS#, so the inserted script
		// already carries the locale string.
		String readerJs = readAsset("filereader.js").replaceAll("#LOCALE#", locale);
		return page.replaceAll("#READERJS#", readerJs);
	}

	/**
	 * Title and message are inserted with literal replace, so a $ or backslash in them passes
	 * through unchanged, which replaceAll would not do. The message is inserted as HTML, which is
	 * why callers HTML-encode user values before wrapping them in <b>. #ACTIONLINK# is cleared.
	 */
	public final String responsePage(String title, String message) {
		return readAsset("response.html")
			.replaceAll("#BASEURL#", "https://service.example/api/")
			.replace("#RESPONSETITLE#", title)
			.replace("#RESPONSEMESSAGE#", message)
			.replaceAll("#ACTIONLINK#", "");
	}

	/**
	 * Follows the same scheme as responsePage but on error.html. Callers pass exception text and
	 * resource strings directly, so any markup in them is rendered as HTML.
	 */
	public final String errorPage(String title, String message) {
		return readAsset("error.html")
			.replaceAll("#BASEURL#", "https://service.example/api/")
			.replace("#ERRORTITLE#", title)
			.replace("#ERRORMESSAGE#", message)
			.replaceAll("#ACTIONLINK#", "");
	}
}

package org.galletor.ace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import app.core.AppState;
import app.core.AppUtils;
import app.core.ChannelList;
import app.core.EpgLoader;
import app.server.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import webserver.AppApis;

/**
 * Resources resolve for a landscape television screen of 960 by 540 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class WebServerJobsTest {
  /**
   * The text every page carries while AppState.loadPlaylistPending is set.
   */
  private static final String LOADING = "Please wait";
  /**
   * The redirect that gated pages give while AppState.authorized is false; its token is the
   * playlistName "id-token" set in startTv.
   */
  private static final String REDIRECT = "top.location.href='https://service.example/api/check?token=id-token'";

  private MainActivity activity;
  private AppApis api;

  /**
   * Each round advances the main looper's clock by 20 ms and also sleeps 20 ms of real time, so
   * delayed main-thread tasks and work on other threads both move on; the do-while runs at least
   * one round even when ms is 0.
   */
  private static void idle(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
  }

  /** Runs the app until the condition holds (at most 30 s). */
  private static void await(BooleanSupplier done) throws InterruptedException {
    // The condition is checked before each round; once 30 s of real time pass, the loop stops and
    // the assertion below fails with "timed out".
    for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
      idle(20);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /** The TV with the demo playlist (a file) and its three channels selected, the channel list loaded, the engine found. */
  @Before
  public void startTv() throws Exception {
    // Must come before the activity is built, since the app reads the host's network and binding
    // while it starts.
    TestHost.setUp();
    // The default locale is process-wide, and formPagesCarryTheTvAddressAndTheirFields switches it
    // to ru_RU, so every test sets it back; pages then carry "en_US".
    Locale.setDefault(Locale.US);
    // AppState fields are statics that outlive a test in the same JVM, so each one a test changes
    // is put back to a known value here.
    AppState.authorized = false;
    AppState.channelsLoaded = false;
    AppState.loadPlaylistPending = false;
    AppState.playlist = null;
    AppState.playlistName = "id-token";
    Context app = RuntimeEnvironment.getApplication();
    File demo = new File(app.getFilesDir(), "demo.m3u");
    Files.copy(new File("stubs/data/demo.m3u").toPath(), demo.toPath());
    String url = "file://" + demo.getPath();
    // The favorites entries start with this hash of the lowercased file URL, so they match the
    // channels of this playlist and select all three.
    String key = EpgLoader.hashKey(url.toLowerCase());
    // commit() writes synchronously, so the activity sees these values when it is built; first_run
    // false keeps the app from taking its first-run path.
    app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("first_run", false)
        .putString("pl_data", "[{\"name\":\"Demo\",\"url\":\"" + url + "\"}]").putString("pl_default", url)
        .putStringSet("favorites", new HashSet<>(Arrays.asList(key + "_News_Demo_News", key + "_Sport_Demo_Sport",
            key + "_Movies_Demo_Movies"))).commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    api = new AppApis(activity);
    // Starts the playlist load only if building the activity did not already finish it.
    if (!AppState.channelsLoaded) activity.refreshPlayback(false);
    long end = System.currentTimeMillis() + 30000;
    // Waits until the load is no longer pending, at least three channels exist, the engine status
    // is "ok" and the rows fragment exists, giving up after 30 s.
    while (System.currentTimeMillis() < end && (AppState.loadPlaylistPending || ChannelList.channels == null
        || ChannelList.channels.size() < 3 || !AppState.aceStatus.equals("ok")
        || activity.mainFragment.getRowsSupportFragment() == null)) {
      idle(200);
    }
    // The app's log buffer is the failure message, so a load that went wrong shows what the app
    // logged.
    assertEquals(AppUtils.logBuffer, 3, ChannelList.channels.size());
  }

  @After
  public void stopServer() {
    // Stopping the server frees port 8000 for the next test's server.
    WebServer.stopServer();
    AppUtils.stopTicker();
  }

  /** Sends the request in one piece to the TV's server on 127.0.0.1:8000 and reads the answer until the server closes. */
  private static byte[] call(String request) throws Exception {
    // If another process holds the port, the app's server cannot be running, so this fails with a
    // hint instead of talking to the wrong server.
    assertTrue("127.0.0.1:8000 is held by another JVM: rerun", WebServer.running);
    try (Socket socket = new Socket("127.0.0.1", 8000)) {
      // A 20 s read timeout makes a server that never closes fail the test rather than block it.
      socket.setSoTimeout(20000);
      socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Reads until end of stream, so every answer here must end with the server closing the
      // connection.
      for (int n; (n = in.read(buffer)) != -1; ) answer.write(buffer, 0, n);
      return answer.toByteArray();
    }
  }

  private static String get(String path) throws Exception {
    return new String(call("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8000\r\n\r\n"), StandardCharsets.UTF_8);
  }

  private static String post(String path, String body) throws Exception {
    // Content-Length uses the character count, which equals the byte count only because form()
    // gives ASCII text.
    return new String(call("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8000\r\n"
        + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body),
        StandardCharsets.UTF_8);
  }

  /** A form as the browser posts it: name=value pairs, each value URL-encoded. */
  private static String form(String... pairs) throws Exception {
    StringBuilder body = new StringBuilder();
    // The pairs must come as name, value, ...; an odd count runs past the array. Example:
    // form("a", "x y", "b", "1") gives "a=x+y&b=1".
    for (int i = 0; i < pairs.length; i += 2) {
      if (body.length() > 0) body.append('&');
      body.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
    }
    return body.toString();
  }

  /** The fields filereader.js puts into a file form: the name, the file as a data URL and its size. */
  private static String[] file(String name, byte[] bytes) {
    // Layout: 0 "fileUpload", 1 the name, 2 "data", 3 the data URL, 4 "dsize", 5 the byte count;
    // tests overwrite index 5 to cause a size mismatch.
    return new String[] {"fileUpload", name, "data", "data:application/octet-stream;base64,"
        + Base64.encodeToString(bytes, Base64.NO_WRAP), "dsize", String.valueOf(bytes.length)};
  }

  private static String[] concat(String[] a, String... b) {
    String[] all = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  private static HashMap<String, String> posted(String body) {
    HashMap<String, String> params = new HashMap<>();
    // Direct AppApis calls in these tests take the raw form body under the key "_POST".
    params.put("_POST", body);
    return params;
  }

  private static String body(String response) {
    // The body is everything after the first blank line; with no blank line, indexOf gives -1 and
    // the substring starts at 3.
    return response.substring(response.indexOf("\r\n\r\n") + 4);
  }

  private static String title(AlertDialog dialog) {
    // String.valueOf turns a dialog with no title into "null", so comparisons fail rather than
    // throw.
    return String.valueOf(shadowOf(dialog).getTitle());
  }

  // 54: the server binds the device address on port 8000, answers with its headers, is announced over mDNS and stops.
  @Test
  public void serverAnswersOnPort8000IsAnnouncedOverMdnsAndStops() throws Exception {
    String response = get("/add_tv_playlist");
    // The status line is "HTTP/1.1 200 " with a trailing space and no reason phrase.
    assertTrue(response.startsWith("HTTP/1.1 200 \r\nContent-Type: text/html\r\nDate: "));
    assertTrue(response.matches("(?s).*\r\nDate: \\w{3}, \\d{1,2} \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d GMT\r\n.*"));
    // The header's length must be the body's UTF-8 byte count, not its character count.
    assertTrue(response.contains("\r\nConnection: keep-alive\r\nContent-Length: "
        + body(response).getBytes(StandardCharsets.UTF_8).length + "\r\nServer: ASTV Web Server v2\r\n\r\n"));
    assertEquals("_astvweb._tcp.local.", WebServer.serviceInfo.getType());
    assertEquals("astvweb", WebServer.serviceInfo.getName());
    assertEquals(8000, WebServer.serviceInfo.getPort());
    assertEquals("8000", WebServer.serviceInfo.getPropertyString("port"));
    assertEquals(InetAddress.getByName("127.0.0.1"), WebServer.serviceInfo.getInet4Addresses()[0]);

    // After stopServer, the flag and socket state are checked at once; the refused-connection loop
    // below then allows up to 10 s, and each connection that still succeeds waits 50 ms before the
    // next try.
    WebServer.stopServer();
    assertFalse(WebServer.running);
    assertTrue(WebServer.serverSocket.isClosed());
    // the port is let go once the accepting thread has woken up
    boolean refused = false;
    for (long end = System.currentTimeMillis() + 10000; !refused && System.currentTimeMillis() < end; ) {
      try (Socket socket = new Socket("127.0.0.1", 8000)) {
        Thread.sleep(50);
      } catch (SocketException closed) { // refused, or reset by the closing listener
        refused = true;
      }
    }
    assertTrue("still listening", refused);
  }

  // 54: a path with a known extension is a file under the root (the cache folder), by type; "/" is its index.
  @Test
  public void filesWithAnExtensionComeFromTheCacheFolder() throws Exception {
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, (byte) 0xff};
    // Ten bytes, so the answer must end with exactly these bytes and report Content-Length 10.
    Files.write(new File(activity.getCacheDir(), "demo-news.png").toPath(), png);
    Files.write(new File(activity.getCacheDir(), "page.css").toPath(), "body { color: red; }".getBytes());
    Files.write(new File(activity.getCacheDir(), "empty.png").toPath(), new byte[0]);
    // The same bytes under .mp4 get video/mp4, so the type follows the extension, not the content.
    Files.write(new File(activity.getCacheDir(), "clip.mp4").toPath(), png);
    // Written one level above the cache folder; the ".." request below must not serve it.
    Files.write(new File(activity.getCacheDir().getParentFile(), "outside.css").toPath(), "secret".getBytes());

    byte[] image = call("GET /demo-news.png HTTP/1.1\r\n\r\n");
    // ISO-8859-1 maps every byte to one char, so binary bytes in the body cannot break the header
    // match.
    String head = new String(image, StandardCharsets.ISO_8859_1);
    assertTrue(head.startsWith("HTTP/1.1 200 \r\nContent-Type: image/png\r\n"));
    assertTrue(head.contains("\r\nContent-Length: 10\r\n"));
    assertArrayEquals(png, Arrays.copyOfRange(image, image.length - 10, image.length));
    assertTrue(get("/empty.png").matches("(?s)HTTP/1.1 200 \r\nContent-Type: image/png\r\n.*Content-Length: 0\r\n.*"));
    byte[] clip = call("GET /clip.mp4 HTTP/1.1\r\n\r\n");
    assertTrue(new String(clip, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 200 \r\nContent-Type: video/mp4\r\n"));
    assertArrayEquals(png, Arrays.copyOfRange(clip, clip.length - 10, clip.length));
    // The regex allows an optional trailing newline after the CSS text.
    assertTrue(get("/page.css").matches("(?s)HTTP/1.1 200 \r\nContent-Type: text/css\r\n.*\r\n\r\nbody \\{ color: red; }\n?"));
    // no index file in the cache folder
    assertTrue(get("/").startsWith("HTTP/1.1 404 \r\nContent-Type: text/html\r\n"));
    String missing = get("/missing.png");
    assertTrue(missing.startsWith("HTTP/1.1 404 "));
    assertTrue(missing.contains("Requested page not found"));
    assertFalse(get("/../outside.css").contains("secret"));
    // a miss does not stick to the next answer
    assertTrue(get("/page.css").startsWith("HTTP/1.1 200 "));
  }

  // 54: any other path calls the AppApis method named like its last segment (the query and body: 59, 61).
  @Test
  public void otherPathsCallTheAppApisMethodOfTheirLastSegment() throws Exception {
    String unknown = get("/nothing");
    assertTrue(unknown.contains("\r\nContent-Type: text/plain\r\n"));
    // An unknown last segment gives a plain-text answer carrying the reflection error's text.
    assertTrue(unknown.endsWith("\r\n\r\njava.lang.NoSuchMethodException: webserver.AppApis.nothing(java.util.HashMap)"));
    // Only the last segment counts, so /phone/add_radio_playlist reaches add_radio_playlist.
    assertTrue(get("/phone/add_radio_playlist").contains("<input type=\"hidden\" name=\"type\" value=\"radio\">"));
  }

  // 55-61: every page waits for the channel list; the licence and the engine gate the pages that need them.
  @Test
  public void pagesAreGatedByLoadingLicenceAndEngine() throws Exception {
    HashMap<String, String> none = new HashMap<>();
    String[] gated = {"transport", "webvideo", "acelink", "getbrowser", "getdataurl", "play", "submit_acelink", "submit_webvideo"};
    String[] open = {"add_tv_playlist", "add_radio_playlist", "submit_playlist", "parent_reset"};
    // With the load pending, every page, gated or open, answers with the waiting text.
    AppState.loadPlaylistPending = true;
    for (String page : concat(gated, open)) {
      assertTrue(page, ((String) AppApis.class.getMethod(page, HashMap.class).invoke(api, none)).contains(LOADING));
    }
    // Load done but not authorized: gated pages redirect, and the open ones do not.
    AppState.loadPlaylistPending = false;
    for (String page : gated) {
      assertTrue(page, ((String) AppApis.class.getMethod(page, HashMap.class).invoke(api, none)).contains(REDIRECT));
    }
    for (String page : open) {
      assertFalse(page, ((String) AppApis.class.getMethod(page, HashMap.class).invoke(api, none)).contains(REDIRECT));
    }
    // Authorized but the engine not "ok": the four engine pages show the engine error, while
    // webvideo, which does not use the engine, still gives its form.
    AppState.authorized = true;
    AppState.aceStatus = "searching";
    for (String page : new String[] {"transport", "acelink", "play", "submit_acelink"}) {
      String answer = (String) AppApis.class.getMethod(page, HashMap.class).invoke(api, none);
      assertTrue(page, answer.contains("<title>AceStream Engine Error</title>")
          && answer.contains("AceStream engine is not reachable at 127.0.0.1:6878"));
    }
    assertTrue(api.webvideo(none).contains("action=\"submit_webvideo\""));
  }

  // 55: the form pages, filled in for this TV and the phone's language.
  @Test
  public void formPagesCarryTheTvAddressAndTheirFields() throws Exception {
    AppState.authorized = true;
    String transport = get("/transport");
    assertTrue(transport.contains("<form method=\"post\" action=\"play\">"));
    assertTrue(transport.contains("<p>TV: 127.0.0.1</p>"));
    assertTrue(transport.contains("var readerLocale = \"en_US\";"));
    String acelink = get("/acelink");
    assertTrue(acelink.contains("action=\"submit_acelink\"") && acelink.contains("Ace Stream ID or infohash <input type=\"text\" name=\"acelink\">"));
    assertTrue(acelink.contains("value=\"id\">Open ID</button>") && acelink.contains("value=\"infohash\">Open infohash</button>"));
    String webvideo = get("/webvideo");
    assertTrue(webvideo.contains("Web page URL <input type=\"url\" name=\"url\">") && webvideo.contains("value=\"Open\""));
    String radio = get("/add_radio_playlist");
    assertTrue(radio.contains("<title>Add internet radio playlist</title>") && radio.contains("accept=\".m3u,.pls\""));
    for (String page : new String[] {transport, acelink, webvideo, radio}) {
      // No placeholder of the form #NAME# may be left in a filled-in page.
      assertFalse(page.matches("(?s).*#[A-Z]+#.*"));
    }

    // Set back to en_US by the next test's startTv; direct calls here pass a null map, which these
    // pages accept.
    Locale.setDefault(new Locale("ru", "RU"));
    assertTrue(api.transport(null).contains("<title>Отправить торрент-файл</title>"));
    String tv = api.add_tv_playlist(null);
    assertTrue(tv.contains("Добавить плейлист (ТВ)") && tv.contains("accept=\".m3u,.m3u8\"") && tv.contains("\"ru_RU\""));
  }

  // 56: the channel list page for the phone, straight and as a data URL in a frame.
  @Test
  public void channelPageListsTheSelectedChannelsForThePhone() throws Exception {
    AppState.authorized = true;
    AppState.deviceIp = "192.168.1.20";
    try {
      String page = body(get("/getbrowser"));
      assertTrue(page.contains("<title>ASTV</title>"));
      assertTrue(page.contains("<button class=\"tablinks\" onclick=\"openTab(event, 'cat_0')\">Movies</button>"));
      assertTrue(page.contains("<a href=\"http://192.168.1.20:6878/ace/manifest.m3u8?id=0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c"
          + "&amp;transcode_audio=0&amp;use_api_events=0&amp;use_stop_notifications=0\" target=\"_self\"><div class=\"channel\">"
          + "<img class = \"badge\" src=\"https://api.example/logo/demo-news.png\"><div class=\"name\">Demo News</div>"));
      // Splitting on the marker gives one piece more than there are markers: three channels give
      // four pieces.
      assertEquals(3, page.split("class=\"channel\"").length - 1);
      String framed = body(get("/getdataurl"));
      // The base64 text lies between "base64," (7 characters, skipped) and the frame's closing
      // markup, and must decode to the page served directly.
      String data = framed.substring(framed.indexOf("base64,") + 7, framed.indexOf("'></iframe>"));
      assertEquals(page, new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
    } finally {
      AppState.deviceIp = "127.0.0.1";
    }
    // markup in a playlist's names is shown as text
    ChannelList.channels.get(1).name = "<b>Sport</b>";
    assertTrue(api.getbrowser(null).contains("<div class=\"name\">&lt;b&gt;Sport&lt;/b&gt;</div>"));
    // the "Ace Link" channel is left out; no channel at all gives an empty page
    ChannelList.channels.get(0).name = "Ace Link";
    assertEquals(2, api.getbrowser(null).split("class=\"channel\"").length - 1);
    ChannelList.channels.clear();
    assertEquals("", api.getbrowser(null));
  }

  // 57: a .torrent sent from the phone is stored and played by the transport player.
  @Test
  public void torrentFromThePhonePlaysOnTheTv() throws Exception {
    AppState.authorized = true;
    AppState.channelName = "account-1";
    activity.findViewById(R.id.qrCodeLayout).setVisibility(View.VISIBLE);
    // The 25 ASCII bytes match the "(25 bytes)" that the answer reports.
    byte[] torrent = "d4:infod4:name8:clip.tsee".getBytes(StandardCharsets.US_ASCII);
    String response = post("/play", form(file("clip.torrent", torrent)));
    assertTrue(response.contains("<h2>Upload complete</h2>\n<p>File <b>clip.torrent</b> (25 bytes) was uploaded.</p>"));
    // The file is stored under AppState.channelName with ".trf", here account-1.trf in the files
    // folder.
    assertArrayEquals(torrent, Files.readAllBytes(new File(activity.getFilesDir(), "account-1.trf").toPath()));
    Intent player = shadowOf(activity).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
    assertEquals("http://127.0.0.1:6878/ace/getstream", player.getStringExtra("video_url"));
    // The player starts at this fixed position value.
    assertEquals(Long.MIN_VALUE + 1, AppState.startPosition);
    // Made visible at the start, the QR layout must be hidden once the play request has taken
    // effect.
    await(() -> activity.findViewById(R.id.qrCodeLayout).getVisibility() == View.GONE);
  }

  // 57: what the upload checks: a file name, its extension, its data and its size.
  @Test
  public void torrentUploadChecksNameExtensionDataAndSize() throws Exception {
    AppState.authorized = true;
    byte[] bytes = "d4:infodee".getBytes(StandardCharsets.US_ASCII);
    // The form has data but no fileUpload name, so no file counts as selected.
    assertTrue(api.play(posted(form("data", "x"))).contains("Transport file is not selected"));
    assertTrue(api.play(posted(form(file("clip.txt", bytes)))).contains("Wrong file type: <b>txt</b>"));
    assertTrue(api.play(posted(form("fileUpload", "clip.torrent", "dsize", "10"))).contains("Nothing was sent."));
    String[] wrongSize = file("clip.torrent", bytes);
    // Index 5 is the dsize value; the 10 bytes sent no longer match the 11 claimed.
    wrongSize[5] = "11";
    assertTrue(api.play(posted(form(wrongSize))).contains("Size mismatch: expected 11 bytes, received 10."));
    // With no "_POST" key at all, the answer is "Nothing was sent."
    assertTrue(api.play(new HashMap<>()).contains("Nothing was sent."));
    // None of the failed uploads may start the player.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  // 58: an Ace Stream ID sent from the phone opens as the Ace link channel.
  @Test
  public void aceLinkFromThePhoneOpensOnTheTv() throws Exception {
    AppState.authorized = true;
    // 40 hexadecimal characters, sent as type "id".
    String id = "0123456789abcdef0123456789abcdef01234567";
    String response = post("/submit_acelink", form("acelink", id, "type", "id"));
    assertTrue(response.contains("<h2>Opening Ace link</h2>\n<p>id: " + id + "</p>"));
    await(() -> ChannelList.findAceLinkIndex() >= 0);
    int index = ChannelList.findAceLinkIndex();
    assertEquals("acestream://" + id, ChannelList.channels.get(index).videoUrl);
    // Besides being added, the Ace link channel becomes the scroll position.
    assertEquals(index, AppState.scrollPos);
  }

  // 59: a web page sent from the phone opens as the web page channel (the body is cut to Content-Length).
  @Test
  public void webPageFromThePhoneOpensOnTheTv() throws Exception {
    AppState.authorized = true;
    String body = form("url", "http://video.example/watch?v=1&t=2");
    // The Content-Length covers only the first form; the trailing "&url=x" must be cut off, or its
    // url could replace the real one.
    String response = new String(call("POST /submit_webvideo HTTP/1.1\r\nContent-Length: " + body.length()
        + "\r\n\r\n" + body + "&url=x"), StandardCharsets.UTF_8);
    // The '&' inside the URL was sent as %26 by form(), so it stays one value, and the page shows
    // it HTML-escaped.
    assertTrue(response.contains("<h2>Opening web page</h2>\n<p>URL: http://video.example/watch?v=1&amp;t=2</p>"));
    await(() -> ChannelList.findWebpageVideoIndex() >= 0);
    int index = ChannelList.findWebpageVideoIndex();
    assertEquals("http://video.example/watch?v=1&t=2", ChannelList.channels.get(index).videoUrl);
    // a request a little longer than the server's read buffer (2048 bytes)
    String longUrl = "http://video.example/watch?v=" + "1".repeat(1900);
    assertTrue(post("/submit_webvideo", form("url", longUrl)).contains("<h2>Opening web page</h2>"));
    // The web page channel already exists from the first request, so the wait is for its URL to
    // become the long one.
    await(() -> longUrl.equals(ChannelList.channels.get(ChannelList.findWebpageVideoIndex()).videoUrl));
  }

  // 58, 59: the link forms' checks; an infohash is opened as one.
  @Test
  public void linkFormsCheckTheirFieldsAndLinkType() throws Exception {
    AppState.authorized = true;
    assertTrue(api.submit_acelink(posted(form("acelink", "abc"))).contains("The link type is empty."));
    assertTrue(api.submit_acelink(posted(form("type", "id"))).contains("The ID is empty."));
    assertTrue(api.submit_acelink(new HashMap<>()).contains("Nothing was sent."));
    assertTrue(api.submit_webvideo(posted(form("type", "x"))).contains("The URL is empty."));
    assertTrue(api.submit_acelink(posted(form("acelink", "a1b2", "type", "infohash"))).contains("infohash: a1b2"));
    await(() -> ChannelList.findAceLinkIndex() >= 0);
    assertEquals("infohash://a1b2", ChannelList.channels.get(ChannelList.findAceLinkIndex()).videoUrl);
  }

  // 60: a TV playlist sent by name and URL is added as the menu adds it.
  @Test
  public void playlistFromThePhoneIsAddedOnTheTv() throws Exception {
    String url = "https://demo.example/api/playlist/phone.m3u";
    String response = post("/submit_playlist", form("type", "tv", "pl_name", "Phone list", "pl_url", url));
    assertTrue(response.contains("<h2>Playlist added</h2>\n<p>Playlist <b>Phone list</b> was added.</p>"));
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && title((AlertDialog) ShadowDialog.getLatestDialog()).equals("Playlist added"));
    // AppState.channels holds the playlist list as JSON; its toString writes each '/' as "\/",
    // hence the replace in the expected text.
    JSONArray playlists = AppState.channels;
    assertTrue(playlists.toString(), playlists.toString().contains("{\"name\":\"Phone list\",\"url\":\"" + url.replace("/", "\\/") + "\"}"));
  }

  // 60: a radio playlist file is stored and opened; wrong type, size or empty fields give an error and the playlist dialog again.
  @Test
  public void playlistFilesAndFieldsAreChecked() throws Exception {
    byte[] pls = "[playlist]\nFile1=http://radio.example/stream\nTitle1=Demo FM\nNumberOfEntries=1\n".getBytes(StandardCharsets.UTF_8);
    String uploaded = api.submit_playlist(posted(form(concat(new String[] {"type", "radio"}, file("stations.pls", pls)))));
    assertTrue(uploaded.contains("File <b>stations.pls</b> (" + pls.length + " bytes) was uploaded."));
    // A radio playlist file is stored in the files folder under its own name.
    assertArrayEquals(pls, Files.readAllBytes(new File(activity.getFilesDir(), "stations.pls").toPath()));

    AppState.playlistUrl = "";
    // An empty playlistUrl and an open playlist dialog are what a failed submission returns to.
    activity.showPlaylistDialog("", false);
    await(() -> activity.dialog != null && activity.dialog.isShowing());
    String[] wrongSize = file("list.m3u", pls);
    wrongSize[5] = "3";
    // In order: a .pls sent as a TV playlist, a size claim of 3 bytes, a name without a URL, and a
    // form with no type.
    String[][] mistakes = {concat(new String[] {"type", "tv"}, file("stations.pls", pls)), concat(new String[] {"type", "tv"}, wrongSize),
        {"type", "tv", "pl_name", "Phone list"}, {"pl_name", "Phone list"}};
    String[] messages = {"Wrong file type: <b>pls</b>", "Size mismatch: expected 3 bytes, received " + pls.length + ".",
        "The playlist name or URL is empty.", "Nothing was sent."};
    for (int i = 0; i < mistakes.length; i++) {
      // Dismissed first, so each failure must show the dialog again for the await to pass.
      activity.dialog.dismiss();
      assertTrue(messages[i], api.submit_playlist(posted(form(mistakes[i]))).contains(messages[i]));
      await(() -> activity.dialog.isShowing());
    }
  }

  // 61: the reset link from the parental-lock mail (its token URL-decoded) opens the new-password dialog on the TV.
  @Test
  public void parentResetLinkOpensTheNewPasswordDialog() throws Exception {
    // The '+' and '=' in the token must arrive as %2B and %3D; a plain '+' in a query would decode
    // to a space.
    AppState.playlistName = "a+b=c";
    AppState.unlockPassword = "UUDDLR";
    assertTrue(get("/parent_reset?token=other").contains("<h2 style=\"color:#C62828\">Link expired</h2>"));
    assertTrue(get("/parent_reset").contains("Link expired"));
    // the account's token, which the unauthorised pages carry, resets only once after a reset was mailed
    assertTrue(get("/parent_reset?token=a%2Bb%3Dc").contains("Link expired"));
    assertEquals("UUDDLR", AppState.unlockPassword);
    AppState.resetRequested = true;
    String response = get("/parent_reset?token=a%2Bb%3Dc");
    assertTrue(response.contains("<h2>Password reset</h2>\n<p>The password was reset.</p>"));
    await(() -> ShadowDialog.getLatestDialog() != null
        && title((AlertDialog) ShadowDialog.getLatestDialog()).equals("Set unlock password"));
    // A reset clears the password, and the same link then counts as expired.
    assertEquals("", AppState.unlockPassword);
    assertTrue(get("/parent_reset?token=a%2Bb%3Dc").contains("Link expired"));
  }
}

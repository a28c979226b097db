// Stands in for the outside servers the app talks to, all on 127.0.0.1 only: the AceStream engine's HTTP
// API (port 6878), the backend hosts *.example and search.acestream.net (https, 443), the EPG host
// epg.it999.ru and any other http host (80), the radio host radio.example (http, 8080, as an Icecast
// server) and time.google.com's NTP service (udp 123). Written from the app's calls. Host names reach
// them through -Djdk.net.hosts.file=stubs/hosts; the https key is the one the build makes (build/aapt.sh:
// target/stubs.p12), named by -Djavax.net.ssl.trustStore and -Djavax.net.ssl.trustStorePassword, which
// the JVM also trusts.
//
// Data folder (given to start; stubs/data in the project):
//   demo.m3u       the first-run playlist of demo.example (/api/playlist/demo.m3u)
//   channels.tsv   the channel list searched by the engine and search.acestream.net, one stream a line:
//                  name, infohash, category, status (2 = live), availability (0..1), tab-separated
//   epg/           XMLTV files: http://<host>/<name>.xml plain, /<name>.xml.gz gzip, from <name>.xml or
//                  <name>.xml.gz, programme dates moved by whole days so that now falls in the file's first day
//   radio/         station lists (.m3u, .pls) served by http://radio.example:8080/<name>; its stations
//                  are http://radio.example:8080/stream/<id>
//   media/         optional MPEG-TS clips (*.ts) for the engine, beside the two made at start
//   logos/         optional logos (<name>.png) served by api.example/logo/ until one is uploaded
// Work folder (a new temp folder, its path in the System property stubserver.work):
//   media/         the clips made at start (sample25.ts, sample30.ts: grey H.264 video, silent AAC)
//   torrents/      the .torrent files posted to /ace/getstream, as <infohash>.torrent
//   backups/<user>/, shares/, logos/   what the backend was sent; outbox.txt: the password reset links
//   the backend would have mailed
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
  private StubServers() {
  }

  /** Starts every stand-in once per JVM (later calls, also from other Robolectric sandboxes, do nothing). */
  public static synchronized void start(File dataDir) throws Exception {
    if (System.getProperty("stubserver.work") != null) return;
    File work = Files.createTempDirectory("stubserver").toFile();
    System.setProperty("stubserver.work", work.getPath());
    Engine engine = new Engine(dataDir, work);
    Backend backend = new Backend(dataDir, work);
    EpgFiles epg = new EpgFiles(new File(dataDir, "epg"));
    bind(HttpServer.create(), 6878, engine);
    bind(HttpServer.create(), 80, epg);
    try {
      Thread radio = new Thread(new Radio(new File(dataDir, "radio"),
          new ServerSocket(8080, 50, InetAddress.getLoopbackAddress())), "stubserver-8080");
      radio.setDaemon(true);
      radio.start();
    } catch (BindException e) {
      System.err.println("stubserver: port 8080 in use, left to the server there");
    }
    String store = System.getProperty("javax.net.ssl.trustStore", "target/stubs.p12");
    if (new File(store).isFile()) {
      char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(store)) {
        keys.load(in, password);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, password);
      // The first provider's TLS: under Robolectric that is Conscrypt, beside which SunJSSE fails to start.
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(kmf.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create();
      https.setHttpsConfigurator(new HttpsConfigurator(tls));
      bind(https, 443, ex -> {
        if (host(ex).equals("search.acestream.net")) engine.handle(ex);
        else backend.handle(host(ex), ex);
      });
    } else {
      System.err.println("stubserver: no key store " + store + ", https hosts not served");
    }
    try {
      DatagramSocket ntp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
      Thread thread = new Thread(new NtpResponder(ntp), "stubserver-ntp");
      thread.setDaemon(true);
      thread.start();
    } catch (BindException e) {
      System.err.println("stubserver: udp port 123 in use, left to the server there");
    }
  }

  private static void bind(HttpServer server, int port, HttpHandler handler) throws IOException {
    try {
      server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    } catch (BindException e) {
      System.err.println("stubserver: port " + port + " in use, left to the server there");
      return;
    }
    server.createContext("/", ex -> {
      try {
        handler.handle(ex);
      } catch (Exception e) {
        e.printStackTrace();
        send(ex, 500, "text/plain", e.toString());
      } finally {
        ex.close();
      }
    });
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "stubserver-" + port);
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
  }

  static String host(HttpExchange ex) {
    String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
    return host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
  }

  static byte[] body(HttpExchange ex) throws IOException {
    return ex.getRequestBody().readAllBytes();
  }

  /** Parameters of a query string or form body ("a=1&b=x+y"), decoded. */
  static Map<String, String> params(String text) {
    Map<String, String> map = new HashMap<>();
    if (text == null) return map;
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (pair.isEmpty()) continue;
      map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
          eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return map;
  }

  static Map<String, String> query(HttpExchange ex) {
    return params(ex.getRequestURI().getRawQuery());
  }

  static void send(HttpExchange ex, int code, String type, String text) throws IOException {
    send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(data);
    }
  }

  /** A JSON string literal. */
  static String json(String text) {
    StringBuilder out = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    return out.append('"').toString();
  }
}

// Stands in for the AceStream engine's HTTP API (127.0.0.1:6878) and for the public search API of
// search.acestream.net, written from the app's calls: the version check, HLS manifests and progressive
// streams of the MPEG-TS clips in the media folders, .torrent uploads played file by file, API tokens and
// the search of the channel list. A content id or infohash picks a clip by its hash; a torrent's file picks
// the clip of the same name, else the clip at its index.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import torrent.TorrentMetadata;

final class Engine implements HttpHandler {
  /** Segments listed in a live manifest. */
  private static final int WINDOW = 5;

  private final File dataDir;
  private final File[] mediaDirs;
  private final File torrentDir;
  private final String token = UUID.randomUUID().toString().replace("-", "");
  private final long started = System.currentTimeMillis();
  private final Map<File, MediaClip> clips = new ConcurrentHashMap<>();
  /** infohash -> file names of the torrents posted so far. */
  private final Map<String, List<String>> torrents = new ConcurrentHashMap<>();

  Engine(File dataDir, File work) throws IOException {
    this.dataDir = dataDir;
    File made = new File(work, "media");
    mediaDirs = new File[] {made, new File(dataDir, "media")};
    torrentDir = new File(work, "torrents");
    made.mkdirs();
    torrentDir.mkdirs();
    Files.write(new File(made, "sample25.ts").toPath(), MediaClip.generate(25, 60, 8, 4));
    Files.write(new File(made, "sample30.ts").toPath(), MediaClip.generate(30, 60, 6, 4));
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> q = StubServers.query(ex);
    if (StubServers.host(ex).equals("search.acestream.net")) {
      // The public search: a fixed key instead of a token, results at the top level.
      if (!"search".equals(q.get("method")) || q.getOrDefault("api_key", "").isEmpty()) {
        StubServers.send(ex, 200, "application/json", "{\"error\":\"api_key and method=search required\"}");
      } else {
        StubServers.send(ex, 200, "application/json", search(q) + ",\"error\":null}");
      }
    } else if (path.equals("/webui/api/service")) {
      // The version answer is fixed (code 3017400, version 3.1.74, linux) whatever the host, where
      // a real engine reports its own build and platform.
      StubServers.send(ex, 200, "application/json", "get_version".equals(q.get("method"))
          ? "{\"result\":{\"code\":3017400,\"platform\":\"linux\",\"version\":\"3.1.74\"},\"error\":null}"
          : "{\"result\":null,\"error\":\"unknown method\"}");
    } else if (path.equals("/server/api")) {
      String method = q.getOrDefault("method", "");
      String answer;
      if (method.equals("get_api_access_token")) {
        answer = "{\"result\":{\"token\":\"" + token + "\"},\"error\":null}";
      } else if (!method.equals("search")) {
        answer = "{\"result\":null,\"error\":\"unknown method\"}";
      } else if (!token.equals(q.get("token"))) {
        answer = "{\"result\":null,\"error\":\"invalid token\"}";
      } else {
        answer = "{\"result\":" + search(q) + "},\"error\":null}";
      }
      StubServers.send(ex, 200, "application/json", answer);
    } else if (path.equals("/ace/manifest.m3u8")) {
      String id = q.containsKey("id") ? q.get("id") : q.get("infohash");
      if (id == null || id.isEmpty()) {
        StubServers.send(ex, 400, "application/json", "{\"response\":null,\"error\":\"missing content id\"}");
        return;
      }
      File clip = clipFor(id);
      StubServers.send(ex, 200, "application/vnd.apple.mpegurl", manifest(read(clip), clip.getName()));
    } else if (path.startsWith("/ace/c/") && path.endsWith(".ts")) {
      // /ace/c/<clip>/<segment>.ts
      String[] parts = path.split("/");
      File clip = clipNamed(parts[3]);
      if (clip == null) {
        StubServers.send(ex, 404, "text/plain", "no such stream");
        return;
      }
      MediaClip media = read(clip);
      int k = Integer.parseInt(parts[4].replace(".ts", ""));
      if (k >= media.durations.length) {
        StubServers.send(ex, 404, "text/plain", "no such segment");
        return;
      }
      byte[] data = new byte[(int) (media.offsets[k + 1] - media.offsets[k])];
      try (RandomAccessFile in = new RandomAccessFile(clip, "r")) {
        in.seek(media.offsets[k]);
        in.readFully(data);
      }
      StubServers.send(ex, 200, "video/mp2t", data);
    } else if (path.equals("/ace/getstream")) {
      getstream(ex, q);
    } else {
      StubServers.send(ex, 404, "application/json", "{\"response\":null,\"error\":\"unknown command\"}");
    }
  }

  /** The {"results":[channel groups],"total":n so far (no closing brace) of a search by name. */
  private String search(Map<String, String> q) throws IOException {
    String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
    int pageSize = Integer.parseInt(q.getOrDefault("page_size", "10"));
    Map<String, StringBuilder> groups = new LinkedHashMap<>();
    for (String line : Files.readAllLines(new File(dataDir, "channels.tsv").toPath(), StandardCharsets.UTF_8)) {
      String[] f = line.split("\t");
      if (f.length < 5 || line.startsWith("#") || !f[0].toLowerCase(Locale.ROOT).contains(query)) continue;
      StringBuilder items = groups.computeIfAbsent(f[0], k -> new StringBuilder());
      if (groups.size() > pageSize) {
        groups.remove(f[0]);
        break;
      }
      items.append(items.length() > 0 ? "," : "").append("{\"name\":").append(StubServers.json(f[0]))
          .append(",\"infohash\":").append(StubServers.json(f[1]))
          .append(",\"categories\":[").append(StubServers.json(f[2])).append("],\"status\":")
          .append(Integer.parseInt(f[3])).append(",\"availability\":").append(Double.parseDouble(f[4])).append('}');
    }
    StringBuilder out = new StringBuilder("{\"results\":[");
    for (Map.Entry<String, StringBuilder> group : groups.entrySet()) {
      out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append("{\"name\":")
          .append(StubServers.json(group.getKey())).append(",\"items\":[").append(group.getValue()).append("]}");
    }
    return out.append("],\"total\":").append(groups.size()).toString();
  }

  /**
   * A live playlist: the clip's segments loop for ever, one loop after another with a discontinuity,
   * timed by the clock since start; the window holds the last WINDOW segments up to the one playing now.
   */
  private String manifest(MediaClip clip, String name) {
    int n = clip.durations.length;
    double total = 0, longest = 0;
    for (double d : clip.durations) {
      total += d;
      longest = Math.max(longest, d);
    }
    double elapsed = (System.currentTimeMillis() - started) / 1000.0;
    long loops = (long) (elapsed / total);
    double rest = elapsed - loops * total;
    int k = 0;
    while (k < n - 1 && rest >= clip.durations[k]) rest -= clip.durations[k++];
    long now = loops * n + k;
    long first = Math.max(0, now - WINDOW + 1);
    StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
        .append((int) Math.ceil(longest)).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first)
        .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / n).append('\n');
    for (long i = first; i <= now; i++) {
      if (i > first && i % n == 0) m.append("#EXT-X-DISCONTINUITY\n");
      m.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", clip.durations[(int) (i % n)]))
          .append("/ace/c/").append(name.replace(".ts", "")).append('/').append(i % n).append(".ts\n");
    }
    return m.toString();
  }

  /**
   * One file as a progressive stream: the file _idx of the posted .torrent (the body), or of a torrent
   * posted before (infohash), else the clip of the content id or infohash. Byte ranges are served.
   */
  private void getstream(HttpExchange ex, Map<String, String> q) throws IOException {
    byte[] body = StubServers.body(ex);
    int index = Integer.parseInt(q.getOrDefault("_idx", "0"));
    List<String> files = null;
    if (body.length > 0) {
      File saved = new File(torrentDir, Thread.currentThread().getId() + ".part");
      Files.write(saved.toPath(), body);
      TorrentMetadata torrent;
      try {
        torrent = TorrentMetadata.parse(saved.getPath());
      } catch (Exception e) {
        saved.delete();
        StubServers.send(ex, 400, "application/json", "{\"response\":null,\"error\":\"bad torrent\"}");
        return;
      }
      Files.move(saved.toPath(), new File(torrentDir, torrent.getInfoHash() + ".torrent").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      files = new ArrayList<>();
      for (TorrentMetadata.FileEntry file : torrent.getFiles()) {
        files.add(file.getPath().get(file.getPath().size() - 1));
      }
      torrents.put(torrent.getInfoHash(), files);
    } else if (q.containsKey("infohash")) {
      files = torrents.get(q.get("infohash").toLowerCase(Locale.ROOT));
    }
    File clip;
    if (files != null) {
      if (index < 0 || index >= files.size()) {
        StubServers.send(ex, 404, "application/json", "{\"response\":null,\"error\":\"no file " + index + "\"}");
        return;
      }
      List<File> all = clips();
      clip = clipNamed(files.get(index).replaceAll("\\.[^.]*$", ""));
      if (clip == null) clip = all.get(index % all.size());
    } else {
      String id = q.containsKey("id") ? q.get("id") : q.get("infohash");
      if (id == null || id.isEmpty()) {
        StubServers.send(ex, 400, "application/json", "{\"response\":null,\"error\":\"missing content id\"}");
        return;
      }
      clip = clipFor(id);
    }
    byte[] data = Files.readAllBytes(clip.toPath());
    int from = 0;
    int to = data.length - 1;
    int code = 200;
    String range = ex.getRequestHeaders().getFirst("Range");
    if (range != null && range.startsWith("bytes=")) {
      String[] r = range.substring(6).split("-", 2);
      from = Integer.parseInt(r[0]);
      if (r.length > 1 && !r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
      if (from > to) {
        ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
        StubServers.send(ex, 416, "text/plain", "");
        return;
      }
      code = 206;
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
    }
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    StubServers.send(ex, code, "video/mp2t", Arrays.copyOfRange(data, from, to + 1));
  }

  private List<File> clips() {
    List<File> all = new ArrayList<>();
    for (File dir : mediaDirs) {
      File[] found = dir.listFiles((d, name) -> name.endsWith(".ts"));
      if (found != null) all.addAll(Arrays.asList(found));
    }
    all.sort((a, b) -> a.getName().compareTo(b.getName()));
    return all;
  }

  private File clipFor(String id) {
    List<File> all = clips();
    return all.get(Math.floorMod(id.toLowerCase(Locale.ROOT).hashCode(), all.size()));
  }

  /** The clip <name>.ts, or null. */
  private File clipNamed(String name) {
    for (File clip : clips()) {
      if (clip.getName().equals(name + ".ts")) return clip;
    }
    return null;
  }

  private MediaClip read(File clip) throws IOException {
    MediaClip media = clips.get(clip);
    if (media == null) clips.put(clip, media = MediaClip.read(clip));
    return media;
  }
}

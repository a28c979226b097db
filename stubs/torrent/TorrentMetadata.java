// Stand-in for the torrent metadata parser the app used (an unidentified library, not served here).
// Written from its caller (PlayerActivity.onStart): reads a .torrent file and gives the info hash
// (hex SHA-1 of the bencoded info dictionary, taken from the file's own bytes) and each file's path
// segments (a single-file torrent gives one file named after the torrent).
package torrent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TorrentMetadata {
  public static final class FileEntry {
    private final List<String> path;

    FileEntry(List<String> path) {
      this.path = path;
    }

    public List<String> getPath() {
      return path;
    }
  }

  private final String infoHash;
  private final List<FileEntry> files;

  private TorrentMetadata(String infoHash, List<FileEntry> files) {
    this.infoHash = infoHash;
    this.files = files;
  }

  public String getInfoHash() {
    return infoHash;
  }

  public List<FileEntry> getFiles() {
    return files;
  }

  public static TorrentMetadata parse(String path) throws IOException {
    Reader reader = new Reader(Files.readAllBytes(Paths.get(path)));
    Map<?, ?> root = (Map<?, ?>) reader.read(true);
    Map<?, ?> info = (Map<?, ?>) root.get("info");
    if (info == null) {
      throw new IOException("No info dictionary in " + path);
    }
    List<FileEntry> files = new ArrayList<>();
    List<?> entries = (List<?>) info.get("files");
    if (entries == null) {
      files.add(new FileEntry(Collections.singletonList(text(info.get("name")))));
    } else {
      for (Object entry : entries) {
        List<String> segments = new ArrayList<>();
        for (Object segment : (List<?>) ((Map<?, ?>) entry).get("path")) {
          segments.add(text(segment));
        }
        files.add(new FileEntry(segments));
      }
    }
    try {
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(
          Arrays.copyOfRange(reader.data, reader.infoStart, reader.infoEnd));
      StringBuilder hex = new StringBuilder();
      for (byte b : hash) {
        hex.append(String.format("%02x", b));
      }
      return new TorrentMetadata(hex.toString(), files);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  private static String text(Object bytes) {
    return new String((byte[]) bytes, StandardCharsets.UTF_8);
  }

  /** Bencode reader: dictionaries become Maps, lists Lists, integers Longs, strings byte arrays. */
  private static final class Reader {
    final byte[] data;
    int pos;
    /** Bytes of the top-level "info" value. */
    int infoStart;
    int infoEnd;

    Reader(byte[] data) {
      this.data = data;
    }

    Object read(boolean topLevel) throws IOException {
      byte c = data[pos];
      if (c == 'i') {
        int end = indexOf('e');
        long value = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
        pos = end + 1;
        return value;
      }
      if (c == 'l') {
        pos++;
        List<Object> list = new ArrayList<>();
        while (data[pos] != 'e') {
          list.add(read(false));
        }
        pos++;
        return list;
      }
      if (c == 'd') {
        pos++;
        Map<String, Object> map = new HashMap<>();
        while (data[pos] != 'e') {
          String key = text(read(false));
          int start = pos;
          map.put(key, read(false));
          if (topLevel && key.equals("info")) {
            infoStart = start;
            infoEnd = pos;
          }
        }
        pos++;
        return map;
      }
      if (c >= '0' && c <= '9') {
        int colon = indexOf(':');
        int length = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
        pos = colon + 1 + length;
        return Arrays.copyOfRange(data, colon + 1, pos);
      }
      throw new IOException("Not bencode at byte " + pos);
    }

    private int indexOf(char c) throws IOException {
      for (int i = pos; i < data.length; i++) {
        if (data[i] == c) {
          return i;
        }
      }
      throw new IOException("Unterminated value at byte " + pos);
    }
  }
}

// Stands in for the internet-radio hosts (http, port 8080 as on an Icecast server, host radio.example),
// written from the app's calls: the station lists of the folder data/radio (/<name>.m3u, /<name>.pls) and
// the stations /stream/<id>: silent mono AAC-LC in ADTS (48 kHz), without end, about 10 s at once and then
// in real time, with ICY metadata when asked for (Icy-MetaData: 1), whose title is "Track <n> on <id>".
// Its own small HTTP/1.0 server, as Icecast servers send their header names in lower case
// (icy-metaint), which com.sun.net.httpserver would capitalise.
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Radio implements Runnable {
  /** Audio bytes between two metadata blocks. */
  private static final int METAINT = 2048;
  /** One silent frame: ADTS header (AAC-LC, 48 kHz, mono, 11 bytes), an empty channel element, the end. */
  private static final byte[] FRAME = {(byte) 0xFF, (byte) 0xF1, 0x4C, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x00, (byte) 0xC8,
      0x00, 0x07};
  /** Frames a second: 48000 / 1024. */
  private static final int FPS = 47;

  private final File dir;
  private final ServerSocket server;

  Radio(File dir, ServerSocket server) {
    this.dir = dir;
    this.server = server;
  }

  @Override
  public void run() {
    while (true) {
      try {
        Socket socket = server.accept();
        Thread thread = new Thread(() -> serve(socket), "stubserver-radio");
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void serve(Socket socket) {
    try (Socket s = socket; OutputStream out = s.getOutputStream()) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
      String[] request = String.valueOf(in.readLine()).split(" ");
      boolean icy = false;
      for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
        icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
      }
      String path = request.length > 1 ? request[1].replaceAll("\\?.*", "") : "/";
      String name = path.substring(path.lastIndexOf('/') + 1);
      if (path.startsWith("/stream/") && !name.isEmpty()) {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/aac\r\nicy-name: " + name + "\r\n"
            + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        stream(out, icy, name);
      } else if (!name.startsWith(".") && new File(dir, name).isFile()) {
        byte[] body = Files.readAllBytes(new File(dir, name).toPath());
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (name.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl")
            + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
      } else {
        out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      }
    } catch (IOException | InterruptedException e) {
      // The listener went away.
    }
  }

  private static void stream(OutputStream out, boolean icy, String id) throws IOException, InterruptedException {
    int sent = 0;
    int track = 1;
    for (int second = 0; ; second++) {
      ByteArrayOutputStream chunk = new ByteArrayOutputStream();
      for (int f = 0; f < FPS; f++) {
        for (byte b : FRAME) {
          chunk.write(b);
          // A metadata block with a new title follows every METAINT audio bytes, so the track
          // number rises with each block; Icecast servers send a zero-length block while the title
          // stays the same.
          if (icy && ++sent % METAINT == 0) chunk.writeBytes(metadata("Track " + track++ + " on " + id));
        }
      }
      out.write(chunk.toByteArray());
      out.flush();
      // Seconds 0 to 10 go out without a pause, then one second of frames each second; since 47
      // frames outrun 48000 / 1024 = 46.875, the stream gains about 0.27% on playback.
      if (second >= 10) Thread.sleep(1000);
    }
  }

  /** An ICY metadata block: its length in 16-byte units, then StreamTitle='...'; padded with zeros. */
  private static byte[] metadata(String title) {
    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
    int units = (text.length + 15) / 16;
    byte[] block = new byte[1 + units * 16];
    block[0] = (byte) units;
    System.arraycopy(text, 0, block, 1, text.length);
    return block;
  }
}

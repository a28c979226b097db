// Stands in for the EPG hosts (http, port 80: the default epg.it999.ru and any other mapped http host):
// serves the XMLTV files of a folder, /<name>.xml plain and /<name>.xml.gz gzip, each made from
// <name>.xml or <name>.xml.gz, with every programme time moved by the same whole number of days so that
// now falls within the file's first 24 hours.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class EpgFiles implements HttpHandler {
  private static final Pattern TIME = Pattern.compile("(start|stop)=\"(\\d{14} [+-]\\d{4})\"");
  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");

  private final File dir;

  EpgFiles(File dir) {
    this.dir = dir;
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String name = path.substring(path.lastIndexOf('/') + 1);
    boolean gzip = name.endsWith(".gz");
    String base = gzip ? name.substring(0, name.length() - 3) : name;
    File plain = new File(dir, base);
    File packed = new File(dir, base + ".gz");
    if (base.isEmpty() || base.startsWith(".") || !plain.isFile() && !packed.isFile()) {
      StubServers.send(ex, 404, "text/plain", "no guide " + name);
      return;
    }
    byte[] xml = plain.isFile() ? Files.readAllBytes(plain.toPath())
        : new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(packed.toPath()))).readAllBytes();
    byte[] out = shift(new String(xml, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    if (gzip) {
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
        zip.write(out);
      }
      out = zipped.toByteArray();
    }
    StubServers.send(ex, 200, gzip ? "application/gzip" : "application/xml", out);
  }

  private static String shift(String xml) {
    Matcher m = TIME.matcher(xml);
    OffsetDateTime first = null;
    while (m.find()) {
      OffsetDateTime time = OffsetDateTime.parse(m.group(2), FORMAT);
      if (first == null || time.isBefore(first)) first = time;
    }
    if (first == null) return xml;
    long days = Math.floorDiv(Duration.between(first, OffsetDateTime.now()).toMinutes(), 24 * 60);
    StringBuffer out = new StringBuffer();
    m.reset();
    while (m.find()) {
      String time = OffsetDateTime.parse(m.group(2), FORMAT).plusDays(days).format(FORMAT);
      m.appendReplacement(out, m.group(1) + "=\"" + time + "\"");
    }
    return m.appendTail(out).toString();
  }
}

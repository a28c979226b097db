// Media for the engine stand-in: makes small MPEG-TS clips (H.264 baseline video of grey frames, an IDR
// frame every 2 s and skipped P frames between; silent mono AAC-LC audio at 48 kHz in ADTS), which
// ExoPlayer's TS, H.264 and ADTS readers take, and cuts any MPEG-TS clip into HLS segments at the PAT
// packets about every 2 s, timed by the PES time stamps.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MediaClip {
  private static final int SEGMENT = 2;
  private static final int PMT = 0x1000;
  private static final int VIDEO = 0x100;
  private static final int AUDIO = 0x101;
  /** PTS of the first frame (1 s). */
  private static final long BASE = 90000;
  /** Ticks (90 kHz) of one AAC frame: 1024 samples at 48 kHz. */
  private static final int AAC_TICKS = 1920;

  /** Segment k is bytes offsets[k] to offsets[k + 1] and lasts durations[k] seconds. */
  final long[] offsets;
  final double[] durations;

  private MediaClip(long[] offsets, double[] durations) {
    this.offsets = offsets;
    this.durations = durations;
  }

  static MediaClip read(File file) throws IOException {
    byte[] b = Files.readAllBytes(file.toPath());
    List<Long> cuts = new ArrayList<>();
    List<Long> starts = new ArrayList<>();
    long last = -1;
    for (int p = 0; p + 188 <= b.length; p += 188) {
      int pid = (b[p + 1] & 0x1F) << 8 | b[p + 2] & 0xFF;
      if (pid == 0 && (cuts.isEmpty() || starts.size() == cuts.size() && last - starts.get(starts.size() - 1)
          >= 90000L * SEGMENT * 19 / 20)) {
        cuts.add((long) p);
      }
      int o = p + 4 + ((b[p + 3] & 0x20) != 0 ? 1 + (b[p + 4] & 0xFF) : 0);
      if ((b[p + 1] & 0x40) == 0 || pid == 0 || o + 14 > p + 188 || b[o] != 0 || b[o + 1] != 0 || b[o + 2] != 1
          || (b[o + 7] & 0x80) == 0) {
        continue;
      }
      long pts = ((long) (b[o + 9] & 0x0E) << 29) | (b[o + 10] & 0xFF) << 22 | (b[o + 11] & 0xFE) << 14
          | (b[o + 12] & 0xFF) << 7 | (b[o + 13] & 0xFF) >> 1;
      last = Math.max(last, pts);
      if (starts.size() < cuts.size()) starts.add(pts);
    }
    if (starts.isEmpty()) throw new IOException("no time stamps in " + file);
    int n = starts.size();
    long[] offsets = new long[n + 1];
    double[] durations = new double[n];
    for (int k = 0; k < n; k++) {
      offsets[k] = cuts.get(k);
      durations[k] = Math.max(1, (k + 1 < n ? starts.get(k + 1) : last) - starts.get(k)) / 90000.0;
    }
    offsets[n] = b.length;
    return new MediaClip(offsets, durations);
  }

  /** A clip of seconds at fps frames a second, mbWide x mbHigh macroblocks of 16 x 16 pixels. */
  static byte[] generate(int fps, int seconds, int mbWide, int mbHigh) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] counters = new int[0x2000];
    int frameTicks = 90000 / fps;
    byte[] sps = new Bits().u(8, 66).u(8, 0xC0).u(8, 13).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mbWide - 1)
        .ue(mbHigh - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).nal(0x67);
    byte[] pps = new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0)
        .u(1, 1).u(1, 0).u(1, 0).nal(0x68);
    byte[] aud = new Bits().u(3, 7).nal(0x09);
    // One silent mono frame: a single channel element with no scale factor bands, then the end element.
    byte[] raw = new Bits().u(3, 0).u(4, 0).u(8, 100).u(1, 0).u(2, 0).u(1, 0).u(6, 0).u(1, 0).u(3, 0).u(3, 7)
        .bytes();
    int length = 7 + raw.length;
    byte[] adts = {(byte) 0xFF, (byte) 0xF1, (byte) (1 << 6 | 3 << 2), (byte) (1 << 6 | length >> 11),
        (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC, raw[0], raw[1], raw[2], raw[3]};
    long audioTime = BASE;
    int frames = fps * seconds;
    int frameNum = 0;
    for (int f = 0; f < frames; f++) {
      long pts = BASE + (long) f * frameTicks;
      boolean idr = f % (fps * SEGMENT) == 0;
      ByteArrayOutputStream au = new ByteArrayOutputStream();
      au.writeBytes(aud);
      if (idr) {
        // PAT and PMT start every segment.
        packets(out, counters, 0, section(new int[] {0, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | PMT >> 8, PMT & 0xFF}),
            -1, false);
        packets(out, counters, PMT, section(new int[] {2, 0, 1, 0xC1, 0, 0, 0xE0 | VIDEO >> 8, VIDEO & 0xFF, 0xF0, 0,
            0x1B, 0xE0 | VIDEO >> 8, VIDEO & 0xFF, 0xF0, 0, 0x0F, 0xE0 | AUDIO >> 8, AUDIO & 0xFF, 0xF0, 0}),
            -1, false);
        au.writeBytes(sps);
        au.writeBytes(pps);
        Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(f / (fps * SEGMENT) % 256).u(1, 0).u(1, 0).se(0).ue(1);
        for (int mb = 0; mb < mbWide * mbHigh; mb++) {
          // I_16x16, DC prediction, no coded blocks: mb_type 3, chroma DC, qp delta 0, empty DC block.
          slice.ue(3).ue(0).se(0).u(1, 1);
        }
        au.writeBytes(slice.nal(0x65));
        frameNum = 0;
      } else {
        frameNum = (frameNum + 1) % 16;
        au.writeBytes(new Bits().ue(0).ue(5).ue(0).u(4, frameNum).u(1, 0).u(1, 0).u(1, 0).se(0).ue(1)
            .ue(mbWide * mbHigh).nal(0x41));
      }
      // The PCR rides only on the first packet of each IDR frame, so once every 2 s, where MPEG-TS
      // asks for one at least every 100 ms.
      packets(out, counters, VIDEO, pes(0xE0, pts, au.toByteArray()), pts - 4500, idr);
      if (f % 5 == 4 || f == frames - 1) {
        // The audio up to the next video frame, in one PES.
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        long start = audioTime;
        for (; audioTime < pts + frameTicks; audioTime += AAC_TICKS) audio.writeBytes(adts);
        packets(out, counters, AUDIO, pes(0xC0, start, audio.toByteArray()), -1, false);
      }
    }
    return out.toByteArray();
  }

  /** A PSI section (table id first, with its length and CRC added) after a pointer field, padded to 184. */
  private static byte[] section(int[] fields) {
    byte[] s = new byte[184];
    Arrays.fill(s, (byte) 0xFF);
    s[0] = 0;
    int len = fields.length + 2 + 4;
    s[1] = (byte) fields[0];
    s[2] = (byte) (0xB0 | (len - 3) >> 8);
    s[3] = (byte) (len - 3);
    for (int i = 1; i < fields.length; i++) s[3 + i] = (byte) fields[i];
    int crc = -1;
    for (int i = 1; i < len - 3; i++) {
      crc ^= (s[i] & 0xFF) << 24;
      for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
    }
    for (int i = 0; i < 4; i++) s[len - 3 + i] = (byte) (crc >> 24 - 8 * i);
    return s;
  }

  private static byte[] pes(int streamId, long pts, byte[] payload) {
    int length = payload.length + 8 > 0xFFFF ? 0 : payload.length + 8;
    byte[] h = {0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length,
        (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | (pts >> 29 & 0x0E)), (byte) (pts >> 22),
        (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)};
    byte[] all = new byte[h.length + payload.length];
    System.arraycopy(h, 0, all, 0, h.length);
    System.arraycopy(payload, 0, all, h.length, payload.length);
    return all;
  }

  /** TS packets of data on pid; the first carries the PCR when pcr >= 0, and marks a random access if key. */
  private static void packets(ByteArrayOutputStream out, int[] counters, int pid, byte[] data, long pcr, boolean key) {
    for (int pos = 0; pos < data.length; ) {
      boolean withPcr = pos == 0 && pcr >= 0;
      int n = Math.min(data.length - pos, withPcr ? 176 : 184);
      int field = 184 - n;
      out.write(0x47);
      out.write((pos == 0 ? 0x40 : 0) | pid >> 8);
      out.write(pid);
      out.write((field > 0 ? 0x30 : 0x10) | counters[pid]++ & 15);
      if (field > 0) {
        out.write(field - 1);
        if (field > 1) {
          out.write((withPcr ? 0x10 : 0) | (pos == 0 && key ? 0x40 : 0));
          int used = 2;
          if (withPcr) {
            out.writeBytes(new byte[] {(byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1),
                (byte) ((pcr & 1) << 7 | 0x7E), 0});
            used += 6;
          }
          for (; used < field; used++) out.write(0xFF);
        }
      }
      out.write(data, pos, n);
      pos += n;
    }
  }

  /** A bit writer for H.264 and AAC syntax. */
  private static final class Bits {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int current;
    private int count;

    Bits u(int bits, int value) {
      for (int i = bits - 1; i >= 0; i--) {
        current = current << 1 | value >> i & 1;
        if (++count == 8) {
          out.write(current);
          current = 0;
          count = 0;
        }
      }
      return this;
    }

    Bits ue(int value) {
      int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
      return u(bits - 1, 0).u(bits, value + 1);
    }

    Bits se(int value) {
      return ue(value <= 0 ? -2 * value : 2 * value - 1);
    }

    /** The bytes so far, the last one filled with zero bits. */
    byte[] bytes() {
      while (count != 0) u(1, 0);
      return out.toByteArray();
    }

    /** A NAL unit with a start code: header, these bits, the stop bit, with emulation prevention. */
    byte[] nal(int header) {
      byte[] rbsp = u(1, 1).bytes();
      ByteArrayOutputStream nal = new ByteArrayOutputStream();
      nal.writeBytes(new byte[] {0, 0, 0, 1, (byte) header});
      int zeros = 0;
      for (byte b : rbsp) {
        if (zeros >= 2 && (b & 0xFF) <= 3) {
          nal.write(3);
          zeros = 0;
        }
        nal.write(b);
        zeros = b == 0 ? zeros + 1 : 0;
      }
      return nal.toByteArray();
    }
  }
}

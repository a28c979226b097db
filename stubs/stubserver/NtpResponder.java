// Stands in for time.google.com's NTP service (udp 123): answers each client request (NTP v1-v4, mode 3)
// with a server reply (mode 4, stratum 1) whose originate stamp is the client's transmit stamp and whose
// receive and transmit stamps are this machine's clock.
package stubserver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.time.Instant;

final class NtpResponder implements Runnable {
  /** Seconds from 1900 (NTP's era 0) to 1970. */
  private static final long EPOCH = 2208988800L;

  private final DatagramSocket socket;

  NtpResponder(DatagramSocket socket) {
    this.socket = socket;
  }

  @Override
  public void run() {
    byte[] in = new byte[512];
    while (!socket.isClosed()) {
      try {
        DatagramPacket request = new DatagramPacket(in, in.length);
        socket.receive(request);
        long received = now();
        if (request.getLength() < 48 || (in[0] & 7) != 3) continue;
        ByteBuffer out = ByteBuffer.allocate(48);
        out.put((byte) (in[0] & 0x38 | 4)).put((byte) 1).put(in[2]).put((byte) -20);
        out.putInt(0).putInt(0).put("LOCL".getBytes());
        // The reference stamp is the receive time, where an RFC 5905 server sends the time its
        // clock was last set.
        out.putLong(received).put(in, 40, 8).putLong(received).putLong(now());
        socket.send(new DatagramPacket(out.array(), 48, request.getSocketAddress()));
      } catch (Exception e) {
        if (!socket.isClosed()) e.printStackTrace();
      }
    }
  }

  /** This machine's clock as a 64-bit NTP time stamp. */
  private static long now() {
    Instant now = Instant.now();
    return (now.getEpochSecond() + EPOCH) << 32 | ((long) now.getNano() << 32) / 1_000_000_000L;
  }
}

/*
 * Converts between millisecond timestamps and an 8-byte big-endian layout: a 32-bit seconds count
 * shifted by a fixed offset, followed by a 32-bit binary fraction of a second.
 */
package app.core;

public class NtpTimestampCodec {
	public long lastTimestamp;
	public NtpClock clock;

	public NtpTimestampCodec(NtpClock clock) {
		this.clock = clock;
	}

	public final long readUInt32(byte[] byteArray, int offset)
	{
		// Java bytes are signed, so a byte with its top bit set is turned into 128 to 255; for
		// example, -16 becomes 112 + 128 = 240.
		long b0 = byteArray[offset];
		long b1 = byteArray[offset+1];
		long b2 = byteArray[offset+2];
		long b3 = byteArray[offset+3];
		if ((b0 & 0x80) == 0x80)
			b0 = (b0 & 0x7F) + 128;
		if ((b1 & 0x80) == 0x80)
			b1 = (b1 & 0x7F) + 128;
		if ((b2 & 0x80) == 0x80)
			b2 = (b2 & 0x7F) + 128;
		if ((b3 & 0x80) == 0x80)
			b3 = (b3 & 0x7F) + 128;
		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	public final long readTimestamp(byte[] byteArray, int offset)
	{
		long seconds = readUInt32(byteArray, offset);
		long secondsfraction = readUInt32(byteArray, offset+4);
		// The fraction is scaled from units of 1/4294967296 s to milliseconds; for example,
		// 2147483648 gives 500.
		return ((seconds - 2208988800L) * 1000) + (secondsfraction * 1000 / 4294967296L);
	}

	public final void writeTimestamp(byte[] byteArray, int offset, long timestamp)
	{
		long seconds = timestamp / 1000L;
		// Example: 1500 ms gives seconds 1 and fraction 500 * 4294967296 / 1000 = 2147483648.
		long secondsfraction = ((timestamp - (seconds*1000L)) * 4294967296L) / 1000L;
		seconds += 2208988800L;
		byteArray[offset++] = (byte) (seconds >> 24);
		byteArray[offset++] = (byte) (seconds >> 16);
		byteArray[offset++] = (byte) (seconds >> 8);
		byteArray[offset++] = (byte) (seconds >> 0);
		byteArray[offset++] = (byte) (secondsfraction >> 24);
		byteArray[offset++] = (byte) (secondsfraction >> 16);
		byteArray[offset++] = (byte) (secondsfraction >> 8);
		// The lowest byte is filled with a random value
		byteArray[offset++] = (byte) (Math.random() * 255.0);
	}

	public interface NtpClock {}
}

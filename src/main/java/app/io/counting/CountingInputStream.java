package app.io.counting;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an {@link InputStream} in order to count the number of bytes which have been read, and
 * makes that information available through {@link #byteCount}.
 */
public class CountingInputStream extends FilterInputStream
{
    /**
     * Plain field with no synchronization; bytes skipped with skip() are not counted and reset()
     * does not roll it back.
     */
    public long byteCount;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read(byte b[]) throws IOException {
        // Routed through the three-argument read so each byte is counted once.
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        // A zero-length request returns 0 without touching the wrapped stream, as the InputStream
        // contract allows.
        if (len == 0) {
            return 0;
        }
        int res = in.read(bytes, off, len);
        // End of stream (-1) leaves the count unchanged.
        if (res >= 0) {
            byteCount += res;
        }
        return res;
    }

    @Override
    public int read() throws IOException {
        int res = in.read();
        if (res >= 0) {
            byteCount += 1L;
        }
        return res;
    }

}

/*
 * Collects an input stream into memory in 8 KB chunks and decodes it once as UTF-8.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a whole stream as UTF-8 text.
 */
public class StreamUtils {

    /**
     * Reads until the end of the stream and closes it.
     */
    public String readString(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding only after the full copy keeps multi-byte characters that straddle chunk
            // borders intact; invalid bytes become replacement characters.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

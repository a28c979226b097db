package app.io.base;

import java.io.InputStream;

/**
 * Base class for input streams that keep a count of the bytes read.
 */
public abstract class BaseCountingInputStream extends InputStream {
    /**
     * Starts at zero; this class never changes it, so subclasses must add each byte they return.
     */
    public long bytesRead;

    public BaseCountingInputStream() {
        this.bytesRead = 0;
    }
}

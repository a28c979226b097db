package app.io.counting;

/**
 * One array for the whole process; final fixes only the reference, so two callers using it at once
 * overwrite each other's bytes.
 */
public final class IoBuffers
{
    // Shared scratch buffer
    public static final byte buffer[] = new byte[4096];
}

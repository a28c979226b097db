/*
 * Accepts gzip levels -1 through 9 and throws IllegalArgumentException otherwise, so 10 or -2
 * fail.
 */
package app.io.base.gzip;

public class GzipLevelChecker
{
    public void validateLevel(int level) {
        if (level < -1 || level > 9) {
            throw new IllegalArgumentException("Invalid gzip compression level: " + level);
        }
    }
}

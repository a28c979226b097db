/*
 * Holds lazily created caches in static fields, shared across the process: an ExoPlayer
 * SimpleCache with its database provider, and an OkHttp Cache. getCache builds the SimpleCache on
 * its first call and returns the same instance afterwards. releaseCache empties and closes the
 * OkHttp cache, or deletes the directory's files when none is open. Both methods use
 * context.getNoBackupFilesDir() and a size taken from AppState.bufferKb.
 */
package app.core;

import android.content.Context;

import okhttp3.Cache;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import app.util.ErrorLogger;

public class MediaCache {
    public static ExoDatabaseProvider databaseProvider;
    public static SimpleCache simpleCache;
    public static Cache httpCache;

    /**
     * The context is used only on the call that creates the instance. Later calls ignore it and
     * return the stored cache.
     */
    public static SimpleCache getCache(Context context) {
        if (MediaCache.simpleCache == null) {
            if (MediaCache.databaseProvider == null) {
                MediaCache.databaseProvider = new ExoDatabaseProvider(context);
            }
            // The evictor limit is AppState.bufferKb * 1024 * 1024 bytes, computed in int. For
            // example, bufferKb 64 gives 67,108,864 bytes before least recently used entries are
            // evicted.
            MediaCache.simpleCache = new SimpleCache(context.getNoBackupFilesDir(), new LeastRecentlyUsedCacheEvictor(AppState.bufferKb * 1024 * 1024), MediaCache.databaseProvider);
            try {
                // An initialization failure is only logged. The instance stays in simpleCache and
                // is still returned.
                MediaCache.simpleCache.checkInitialization();
            } catch (Exception ex) {
                StringBuilder errorMsg = ErrorLogger.newMessage("Simple Cache init error: ");
                ErrorLogger.logError(ex, errorMsg, true);
            }
        }
        return MediaCache.simpleCache;
    }

    /**
     * Any exception is caught and logged, so the caller gets no sign of failure.
     */
    public static void releaseCache(Context context) {
        try {
            if (MediaCache.httpCache != null) {
                // Entries are evicted before the close. The field is then cleared, so a later call
                // takes the delete branch.
                MediaCache.httpCache.evictAll();
                MediaCache.httpCache.close();
                MediaCache.httpCache = null;
            } else {
                // No open cache: delete the cache directory's contents
                Cache tmpCache = new Cache(context.getNoBackupFilesDir(), AppState.bufferKb * 1024 * 1024);
                // OkHttp's Cache.delete closes this temporary instance and removes every file in
                // the no-backup directory, including files the cache did not create.
                tmpCache.delete();
            }
        } catch (Exception ex) {
            StringBuilder errorMsg = ErrorLogger.newMessage("Error releasing OkHttp cache: ");
            ErrorLogger.logError(ex, errorMsg, true);
        }
    }
}

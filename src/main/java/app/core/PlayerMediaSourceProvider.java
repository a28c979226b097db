/*
 * ExoPlayer DataSource factory that routes reads through the shared MediaCache. Cached data is
 * read from file, misses go to mediaSourceFactory, and fetched data is written into the cache in
 * fragments of up to 64 MiB. Flag 3 is FLAG_BLOCK_ON_CACHE (1) plus FLAG_IGNORE_CACHE_ON_ERROR
 * (2), and no event listener is set.
 */
package app.core;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import org.galletor.ace.PlayerActivity;

public final class PlayerMediaSourceProvider implements DataSource.Factory {
    public final PlayerActivity activity;
    /**
     * Every source that is created wraps this same upstream instance.
     */
    public final DataSource mediaSourceFactory;

    public PlayerMediaSourceProvider(PlayerActivity activity, DataSource mediaSourceFactory) {
        this.activity = activity;
        this.mediaSourceFactory = mediaSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        // Each call wraps mediaSourceFactory with the cache from MediaCache.getCache(activity),
        // which is fetched twice. 67108864 is 64 × 1024 × 1024.
        return new CacheDataSource(
                MediaCache.getCache(activity),
                mediaSourceFactory,
                new FileDataSource(),
                new CacheDataSink(MediaCache.getCache(activity), 67108864L),
                3,
                null
        );
    }
}

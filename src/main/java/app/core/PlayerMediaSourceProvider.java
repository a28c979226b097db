package app.core;

import org.galletor.ace.PlayerActivity;

public final class PlayerMediaSourceProvider implements c.e.a.a.v2.m.a_2 {
    public final PlayerActivity activity;
    public final c.e.a.a.v2.m mediaSourceFactory;

    public PlayerMediaSourceProvider(PlayerActivity activity, c.e.a.a.v2.m mediaSourceFactory) {
        this.activity = activity;
        this.mediaSourceFactory = mediaSourceFactory;
    }

    @Override
    public c.e.a.a.v2.m a() {
        // Each call wraps mediaSourceFactory with the cache from PlayerCache.getCache(activity),
        // which is fetched twice. 67108864 is 64 × 1024 × 1024.
        return new c.e.a.a.v2.j0.e_2(
                PlayerCache.getCache(activity),
                mediaSourceFactory,
                new c.e.a.a.v2.x(),
                new c.e.a.a.v2.j0.d_2(PlayerCache.getCache(activity), 67108864L),
                3,
                null
        );
    }
}

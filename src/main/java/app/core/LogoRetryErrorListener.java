package app.core;

/**
 * When the retry fails, the card is refreshed anyway, as on success.
 */
public class LogoRetryErrorListener implements c.a.c.q.a_2 {
    public final LogoFetchErrorListener fetchListener;

    public LogoRetryErrorListener(LogoFetchErrorListener fetchListener) {
        this.fetchListener = fetchListener;
    }

    @Override
    public void a(c.a.c.u error) {
        LogoFetchErrorListener listener = fetchListener;
        listener.outer.startChannelPlayback(listener.channel, listener.context);
    }
}

package app.core;

import java.util.List;

/**
 * Shared filter whose a() returns true for every request it is given.
 */
public final class AcceptAllPredicate implements c.a.c.p.b_2 {
    public static final AcceptAllPredicate instance = new AcceptAllPredicate();

    @Override
    public final boolean a(c.a.c.o request) {
        // Reads ChannelStore's static state so that it is initialised; every request matches
        final List<Channel> all = ChannelStore.channels;
        return true;
    }
}

package app.core;

/**
 * Shared filter that matches every request given to it.
 */
public final class AcceptAllFilter implements c.a.c.p.b_2 {
    public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

    @Override
    public final boolean a(c.a.c.o request) {
        return true;
    }
}

// Stand-in for Google DataTransport's DefaultScheduler (obfuscated e3.a_2): c finds a backend by
// name, e guards the event store, f is its logger.
package e3;

import java.util.logging.Logger;

public class a_2 {
    /** Stand-in for DataTransport's BackendRegistry: a() finds a backend by name. */
    public interface Backends {
        Object a(String name);
    }

    public static final Logger f = Logger.getLogger("DefaultScheduler");
    public final Backends c;
    public final Object e;

    public a_2(Backends backends, Object guard) {
        this.c = backends;
        this.e = guard;
    }
}

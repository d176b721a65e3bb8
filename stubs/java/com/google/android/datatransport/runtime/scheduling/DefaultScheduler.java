// Stand-in for Google DataTransport's DefaultScheduler: its backend registry, the guard of the
// event store, and its logger.
package com.google.android.datatransport.runtime.scheduling;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import java.util.logging.Logger;

public class DefaultScheduler {
    public static final Logger LOGGER = Logger.getLogger("DefaultScheduler");
    public final BackendRegistry backendRegistry;
    public final Object guard;

    public DefaultScheduler(BackendRegistry backendRegistry, Object guard) {
        this.backendRegistry = backendRegistry;
        this.guard = guard;
    }
}

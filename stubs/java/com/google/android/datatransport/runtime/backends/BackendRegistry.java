// Stand-in for Google DataTransport's BackendRegistry: get() finds a backend by name.
package com.google.android.datatransport.runtime.backends;

public interface BackendRegistry {
    Object get(String name);
}

// Stand-in for Google DataTransport's TransportContext: its backend name.
package com.google.android.datatransport.runtime;

public class TransportContext {
    private final String backendName;

    public TransportContext(String backendName) { this.backendName = backendName; }

    public String getBackendName() { return backendName; }
}

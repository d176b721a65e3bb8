// Stand-in for an AndroidX core trace helper (an obfuscated library class):
// truncate() shortens a section name to the length that Trace accepts.
package compat;

public final class TraceNames {
    private TraceNames() {}

    /**
     * Returns the name as given, however long.
     */
    public static String truncate(String sectionName) { return sectionName; }
}

// Stand-in for an R8-outlined helper of Cloud Firestore's Logger: ordinalOf() turns R8's 1-based
// level number into the enum ordinal (DEBUG 0, WARN 1, NONE 2).
package logging;

public final class LevelOrdinals {
    private LevelOrdinals() {}

    public static int ordinalOf(int level) { return level - 1; }
}

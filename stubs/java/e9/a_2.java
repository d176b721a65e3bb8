// Stand-in for ML Kit's TextRecognizerOptions (obfuscated e9.a_2); c = DEFAULT_OPTIONS (Latin script).
package e9;

public final class a_2 {
    public static final a_2 c = new a_2();

    private a_2() {}
}

// Stand-in for ML Kit's GmsDocumentScannerOptions.Builder (obfuscated a9.a_2): page limit,
// result formats and the allowed enhancements.
package a9;

public final class a_2 {
    public int a;
    public int[] b;
    public boolean c;
    public boolean d;
    public boolean e;
    public boolean f;
}

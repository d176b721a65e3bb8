// Stand-in for ML Kit's GmsDocumentScannerOptions (obfuscated a9.b_2), built from a9.a_2.
package a9;

public final class b_2 {
    public final int a;
    public final int[] b;
    public final boolean c;
    public final boolean d;
    public final boolean e;
    public final boolean f;
    public final boolean g;

    public b_2(a_2 builder) {
        a = builder.a;
        b = builder.b;
        c = builder.c;
        d = builder.d;
        e = builder.e;
        f = builder.f;
        g = false;
    }
}

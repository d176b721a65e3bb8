// Stand-in for ML Kit's GmsDocumentScannerOptions and its Builder: page limit, result formats and
// the allowed enhancements.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScannerOptions {
    public static final class Builder {
        public int a;
        public int[] b;
        public boolean c;
        public boolean d;
        public boolean e;
        public boolean f;
    }

    public final int a;
    public final int[] b;
    public final boolean c;
    public final boolean d;
    public final boolean e;
    public final boolean f;
    public final boolean g;

    public GmsDocumentScannerOptions(Builder builder) {
        a = builder.a;
        b = builder.b;
        c = builder.c;
        d = builder.d;
        e = builder.e;
        f = builder.f;
        g = false;
    }
}

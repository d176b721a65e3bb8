// Stand-in for ML Kit's GmsDocumentScannerImpl (obfuscated b9.b_2): its options, and the event log
// (d, here the scanner itself) that records the UI start and each reason the scanner can't run.
package b9;

import android.util.Log;

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;

public final class b_2 {
    public static boolean f;
    public static int k;

    public final GmsDocumentScannerOptions a;
    public final Object b = "document-scanner";
    public final Object c;
    public final b_2 d = this;

    public b_2(GmsDocumentScannerOptions options) {
        this.a = options;
        this.c = options;
    }

    public void a(m1.a_2 event, s4.lc type) { Log.i("GmsDocumentScannerImpl", "event " + type); }

    public void a(s4.kc reason, long elapsedRealtime, long currentTimeMillis) {
        Log.i("GmsDocumentScannerImpl", "unavailable: " + reason);
    }
}

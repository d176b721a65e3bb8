// Stand-in for Play services' PendingIntent flag helper (obfuscated s4.p1_2): a(flags, flag) says
// whether flag is set; a is the empty ClipData for mutable intents.
package s4;

import android.content.ClipData;
import android.net.Uri;

public final class p1_2 {
    public static final ClipData a = ClipData.newRawUri(null, Uri.EMPTY);

    private p1_2() {}

    public static boolean a(int flags, int flag) { return (flags & flag) == flag; }
}

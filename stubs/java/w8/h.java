// Stand-in for ML Kit's one-time feature setup (obfuscated w8.h); nothing to set up here.
package w8;

import android.content.Context;

public final class h {
    private h() {}

    public static void b(Context context, Object feature) {}
}

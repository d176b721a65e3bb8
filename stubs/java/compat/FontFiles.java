// Stand-in for AndroidX core's TypefaceCompatUtil (an obfuscated library class): mmap() maps a
// font file into memory.
package compat;

import android.content.Context;
import android.net.Uri;

import java.nio.ByteBuffer;

public final class FontFiles {
    private FontFiles() {}

    /**
     * Always null here, as though the file could not be mapped.
     */
    public static ByteBuffer mmap(Context context, Uri uri) { return null; }
}

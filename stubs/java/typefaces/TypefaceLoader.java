// Stand-in for AndroidX core's TypefaceCompat (an obfuscated library class): impl builds a
// Typeface from fetched font files.
package typefaces;

import android.content.Context;
import android.graphics.Typeface;

import androidx.emoji2.text.s_2;

public class TypefaceLoader {
    public static final TypefaceLoader impl = new TypefaceLoader();

    public Typeface createFromFontInfo(Context context, s_2.FontInfo[] fonts, int style) { return null; }
}

// Stand-in for AndroidX core's TypefaceCompat (an obfuscated library class): impl builds a
// Typeface from fetched font files.
package typefaces;

import android.content.Context;
import android.graphics.Typeface;

import androidx.emoji2.text.FontRequestEmojiCompatConfig.FontRequestMetadataLoader;

public class TypefaceLoader {
    public static final TypefaceLoader impl = new TypefaceLoader();

    /**
     * Always null here; no Typeface is built from the fonts.
     */
    public Typeface createFromFontInfo(Context context, FontRequestMetadataLoader.FontInfo[] fonts, int style) { return null; }
}

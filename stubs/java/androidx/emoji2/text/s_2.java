// Stand-in for AndroidX Emoji2's FontRequestEmojiCompatConfig loader (obfuscated
// androidx.emoji2.text.s_2): d is its lock, l the load callback, a the context; c() fetches the
// font, a() cleans up.
package androidx.emoji2.text;

import android.content.Context;
import android.net.Uri;

import shared.CompositeObject;

public class s_2 {
    /** Stand-in for AndroidX core's FontsContractCompat.FontInfo. */
    public static class FontInfo {
        public final Uri uri;
        public final int resultCode;

        public FontInfo(Uri uri, int resultCode) {
            this.uri = uri;
            this.resultCode = resultCode;
        }
    }

    /** Stand-in for Emoji2's MetadataRepoLoaderCallback. */
    public interface LoaderCallback {
        void onLoaded(CompositeObject metadataRepo);

        void onFailed(Throwable error);
    }

    public final Context a;
    public final Object d = new Object();
    public LoaderCallback l;

    public s_2(Context context) { this.a = context; }

    public FontInfo c() { return null; }

    public void a() {}
}

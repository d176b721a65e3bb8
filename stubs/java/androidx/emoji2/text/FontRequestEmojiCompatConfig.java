// Stand-in for AndroidX Emoji2's FontRequestEmojiCompatConfig: its metadata loader, with its lock,
// load callback and context; retrieveFontInfo() fetches the font, cleanUp() cleans up.
package androidx.emoji2.text;

import android.content.Context;
import android.net.Uri;

import shared.CompositeObject;

public final class FontRequestEmojiCompatConfig {
    private FontRequestEmojiCompatConfig() {}

    public static class FontRequestMetadataLoader {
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

        public final Context context;
        public final Object lock = new Object();
        public LoaderCallback callback;

        public FontRequestMetadataLoader(Context context) { this.context = context; }

        /**
         * Always null here, whereas AndroidX fetches the font from its provider and throws when
         * that fetch fails or finds nothing.
         */
        public FontInfo retrieveFontInfo() { return null; }

        public void cleanUp() {}
    }
}

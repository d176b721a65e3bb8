// Stand-in for AndroidX LocaleListCompat.forLanguageTags (startup.LocaleListCalls).
package startup;

import android.os.LocaleList;

public final class LocaleListCalls {
    private LocaleListCalls() {}

    /**
     * Returns a platform LocaleList directly, unlike AndroidX, which wraps it in a
     * LocaleListCompat.
     */
    public static LocaleList fromTags(String tags) { return LocaleList.forLanguageTags(tags); }
}

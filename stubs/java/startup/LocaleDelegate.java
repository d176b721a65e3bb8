// Stand-in for AndroidX AppCompat's AppCompatDelegate, its per-app locale part
// (startup.LocaleDelegate): the locales set through AppCompat, and the once-per-process sync flag.
// The app sets none, so the list stays empty.
package startup;

import android.os.LocaleList;

public final class LocaleDelegate {
    public static volatile boolean syncChecked;
    /**
     * Never set here, so currentLocales always wraps an empty list.
     */
    private static volatile LocaleList applicationLocales = LocaleList.getEmptyLocaleList();

    private LocaleDelegate() {}

    public static Locales currentLocales() { return new Locales(new Wrapper(applicationLocales)); }

    /** LocaleListCompat. */
    public static final class Locales {
        public final Wrapper wrapper;

        Locales(Wrapper wrapper) { this.wrapper = wrapper; }
    }

    /** LocaleListCompat's platform wrapper. */
    public static final class Wrapper {
        public final LocaleList localeList;

        Wrapper(LocaleList localeList) { this.localeList = localeList; }
    }
}

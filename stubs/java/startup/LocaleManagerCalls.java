// Stand-in for AndroidX AppCompat's API 33 LocaleManager calls (startup.LocaleManagerCalls).
package startup;

import android.app.LocaleManager;
import android.os.LocaleList;

public final class LocaleManagerCalls {
    private LocaleManagerCalls() {}

    public static void setLocales(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}

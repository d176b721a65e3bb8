// Stand-in for AndroidX AppCompat's AppLocalesStorageHelper (storage.LocaleStorage): reads the
// per-app locale tags that AppCompat stores in its record file ("" when there are none).
package storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocaleStorage {
    static final String RECORD_FILE = "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file";
    private static final Pattern LOCALES = Pattern.compile("application_locales=\"([^\"]*)\"");

    private LocaleStorage() {}

    public static String readLocales(Context context) {
        File file = new File(context.getFilesDir(), RECORD_FILE);
        try {
            // Takes the first application_locales="..." text anywhere in the file, without an XML
            // parser.
            Matcher match = LOCALES.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return match.find() ? match.group(1) : "";
        } catch (IOException missing) {
            return "";
        }
    }
}

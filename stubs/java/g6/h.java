// Stand-in for Firebase Crashlytics' MetaDataStore (obfuscated g6.h): session files under a folder
// (a), key data written as JSON (h), rollout state to JSON (e), file deletion (f, g).
package g6;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class h {
    public static final Charset b = StandardCharsets.UTF_8;

    /** Stand-in for Crashlytics' FileStore: g() is a session's file of that name. */
    public static class Files {
        private final File root;

        public Files(File root) { this.root = root; }

        public File g(String sessionId, String name) {
            File folder = new File(root, String.valueOf(sessionId));
            folder.mkdirs();
            return new File(folder, name);
        }
    }

    public final Files a;

    public h(Files files) { this.a = files; }

    public void h(String sessionId, Map<?, ?> keyData, boolean isInternal) {
        File file = a.g(sessionId, isInternal ? "internal-keys" : "keys");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), b)) {
            writer.write(new JSONObject(keyData).toString());
        } catch (IOException e) {
            Log.w("FirebaseCrashlytics", "Error serializing key/value metadata.", e);
            f(file);
        }
    }

    public static String e(List<?> rollouts) {
        return new g_2().put("rolloutsState", new JSONArray(rollouts)).toString();
    }

    public static void f(File file) {
        if (file.exists() && !file.delete()) Log.w("FirebaseCrashlytics", "Could not delete " + file);
    }

    public static void g(File file, String message) {
        Log.d("FirebaseCrashlytics", message);
        f(file);
    }
}

// Stand-in for Firebase Crashlytics' MetaDataStore: session files in its file store, key data
// written as JSON, rollout state to JSON, and the deletion of a corrupt file.
package com.google.firebase.crashlytics.internal.metadata;

import android.util.Log;

import com.google.firebase.crashlytics.internal.persistence.FileStore;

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

import g6.g_2;

public class MetaDataStore {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    public final FileStore fileStore;

    public MetaDataStore(FileStore fileStore) { this.fileStore = fileStore; }

    public void writeKeyData(String sessionId, Map<?, ?> keyData, boolean isInternal) {
        File file = fileStore.getSessionFile(sessionId, isInternal ? "internal-keys" : "keys");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), UTF_8)) {
            writer.write(new JSONObject(keyData).toString());
        } catch (IOException e) {
            Log.w("FirebaseCrashlytics", "Error serializing key/value metadata.", e);
            safeDeleteCorruptFile(file);
        }
    }

    public static String rolloutsStateToJson(List<?> rollouts) {
        return new g_2().put("rolloutsState", new JSONArray(rollouts)).toString();
    }

    public static void safeDeleteCorruptFile(File file) {
        if (file.exists() && !file.delete()) Log.w("FirebaseCrashlytics", "Could not delete " + file);
    }

    public static void safeDeleteCorruptFile(File file, String message) {
        Log.d("FirebaseCrashlytics", message);
        safeDeleteCorruptFile(file);
    }
}

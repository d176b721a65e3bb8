// Stand-in for Firebase Crashlytics' MetaDataStore (an obfuscated library class): writeKeyData()
// writes a session's keys.
package metadata;

import java.util.Map;

public class MetadataWriter {
    public void writeKeyData(String sessionId, Map<String, String> keys, boolean isInternal) {}
}

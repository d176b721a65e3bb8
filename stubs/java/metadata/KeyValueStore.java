// Stand-in for Firebase Crashlytics' KeysMap (an obfuscated library class): the custom keys.
package metadata;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStore {
    public final Map<String, String> keyValues = new HashMap<>();
}

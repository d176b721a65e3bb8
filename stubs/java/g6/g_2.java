// Stand-in for a Firebase Crashlytics JSON object (obfuscated g6.g_2): put() does not throw.
package g6;

import org.json.JSONException;
import org.json.JSONObject;

public class g_2 extends JSONObject {
    @Override
    public g_2 put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}

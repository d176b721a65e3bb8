// Stand-in for AndroidX WebKit's WebViewCompat on the platform WebView. It keeps the message
// listeners and document-start scripts that each WebView is given, with their origin rules. A run
// or test plays the page's side: documentStartScripts gives the scripts a page of an origin gets,
// and postMessageFromPage posts a message as that page's script does.
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    private static final Map<WebView, List<Listener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<Script>> SCRIPTS = new WeakHashMap<>();

    private WebViewCompat() {}

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    private static final class Listener {
        final String name;
        final Set<String> origins;
        final WebMessageListener listener;

        Listener(String name, Set<String> origins, WebMessageListener listener) {
            this.name = name;
            this.origins = origins;
            this.listener = listener;
        }
    }

    private static final class Script {
        final String source;
        final Set<String> origins;

        Script(String source, Set<String> origins) {
            this.source = source;
            this.origins = origins;
        }
    }

    /**
     * Only "*" and exact origins match here, whereas AndroidX also takes subdomain wildcard rules
     * and rejects malformed ones.
     */
    private static boolean allowed(Set<String> rules, String origin) {
        return rules.contains("*") || rules.contains(origin);
    }

    public static synchronized void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebMessageListener listener) {
        // Nothing here checks that the WebView supports message listeners, whereas AndroidX throws
        // UnsupportedOperationException when it does not.
        LISTENERS.computeIfAbsent(webView, key -> new ArrayList<>()).add(new Listener(jsObjectName, allowedOriginRules, listener));
    }

    public static synchronized void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        // Returns nothing, whereas AndroidX returns a ScriptHandler whose remove() withdraws the
        // script.
        SCRIPTS.computeIfAbsent(webView, key -> new ArrayList<>()).add(new Script(script, allowedOriginRules));
    }

    public static PackageInfo getCurrentWebViewPackage(Context context) { return WebView.getCurrentWebViewPackage(); }

    /** Stand-in only: the scripts that run at the start of a page from origin. */
    public static synchronized List<String> documentStartScripts(WebView webView, String origin) {
        List<String> result = new ArrayList<>();
        for (Script script : SCRIPTS.getOrDefault(webView, new ArrayList<>())) {
            if (allowed(script.origins, origin)) result.add(script.source);
        }
        return result;
    }

    /** Stand-in only: a main-frame page of origin posts data on jsObjectName; false when no listener is there. */
    public static boolean postMessageFromPage(WebView webView, String jsObjectName, String origin, String data) {
        List<Listener> targets = new ArrayList<>();
        synchronized (WebViewCompat.class) {
            for (Listener entry : LISTENERS.getOrDefault(webView, new ArrayList<>())) {
                if (entry.name.equals(jsObjectName) && allowed(entry.origins, origin)) targets.add(entry);
            }
        }
        JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {};
        for (Listener entry : targets) entry.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), true, reply);
        return !targets.isEmpty();
    }
}

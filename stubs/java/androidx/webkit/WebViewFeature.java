// Stand-in for AndroidX WebKit's WebViewFeature: the features that the WebViewCompat stand-in
// provides are supported, no others.
package androidx.webkit;

/**
 * Support is fixed here; AndroidX asks the installed WebView.
 */
public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        return WEB_MESSAGE_LISTENER.equals(feature) || DOCUMENT_START_SCRIPT.equals(feature);
    }
}

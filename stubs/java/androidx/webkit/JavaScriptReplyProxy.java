// Stand-in for AndroidX WebKit's JavaScriptReplyProxy: the way back to the posting page (the
// registration page is answered by evaluated script instead).
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
}

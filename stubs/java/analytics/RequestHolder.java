// Stand-in for an obfuscated library class that holds a pending token request (a merged runnable,
// androidx.activity.n kind 19, starts it).
package analytics;

public class RequestHolder {
    /** The held request: b is its token state, h() starts it. */
    public static class Request {
        public Object b;

        public void h() {}
    }

    public Request request;
    public Object pending;
}

// Stand-in for Firebase Crashlytics' UserMetadata (an obfuscated library class): its writer and
// session id.
package sessions;

public class SessionContext {
    public Object writer;
    public Object sessionId;
}

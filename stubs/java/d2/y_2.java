// Stand-in for AndroidX WorkManager's Logger (obfuscated d2.y_2): e() is the logger, a() its debug
// line.
package d2;

public class y_2 {
    public static y_2 e() { return null; }

    public void a(String tag, String message) {}
}

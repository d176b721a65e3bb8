// Stand-in for an obfuscated library class whose dispatch() a merged runnable (androidx.activity.n
// kind 20) calls.
package analytics;

public class Dispatcher {
    public void dispatch() {}
}

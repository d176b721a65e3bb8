// Stand-in for an obfuscated library class whose cancel() a merged runnable (androidx.activity.n
// kind 11) calls.
package concurrent;

public class ExitClickListener {
    public void cancel(Object reason) {}
}

// Stand-in for a Cloud Firestore merged lambda (an obfuscated library class): a queued step or a
// transaction body, picked by kind.
package actions;

import java.util.function.Supplier;

public class IndexedAction implements Runnable, Supplier<Object> {
    public IndexedAction(Object target, int kind) {}

    @Override
    public void run() {}

    @Override
    public Object get() { return null; }
}

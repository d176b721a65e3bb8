// Stand-in for a Cloud Firestore merged lambda (an obfuscated library class): a transaction body.
package store;

import java.util.function.Supplier;

public class StoreAction implements Supplier<Object> {
    public StoreAction(int kind, Object target, Object argument) {}

    @Override
    public Object get() { return null; }
}

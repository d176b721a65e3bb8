// Stand-in for an obfuscated library class (a refresh scheduler): pending count, the scheduled flag,
// its owner's scope and the dispatcher.
package sync;

import java.util.concurrent.atomic.AtomicBoolean;

public class RefreshController {
    /** The owner, with the coroutine scope that refreshes run in. */
    public interface Owner {
        Object scope();
    }

    public int pendingCount;
    public final AtomicBoolean scheduled = new AtomicBoolean();
    public Owner owner;
    public Object dispatcher;
}

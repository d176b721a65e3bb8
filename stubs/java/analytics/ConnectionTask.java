// Stand-in for an obfuscated library class: its owner posts steps on executor.
package analytics;

import android.os.Handler;

public class ConnectionTask {
    /** The owner, with the handler its steps run on. */
    public static class Owner {
        public Handler executor;
    }

    public Owner owner;
}

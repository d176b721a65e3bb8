// Stand-in for Cloud Firestore's MutationBatch (an obfuscated library class): keys() are the
// documents it touches.
package batches;

import java.util.Collections;
import java.util.Set;

public class PendingBatch {
    /**
     * Always empty here; Firestore's MutationBatch gives the keys of the documents its mutations
     * touch.
     */
    public Set<Object> keys() { return Collections.emptySet(); }
}

// Stand-in for library classes that R8 merged under one name (Emoji2's MetadataRepo, Firestore's
// LocalDocumentsView and a queued Firestore step): delegate is the step's queue,
// recalculateOverlays() rebuilds document overlays.
package shared;

import java.util.Map;

public class CompositeObject {
    public Object delegate;

    public CompositeObject(Object first, Object second) {}

    public CompositeObject(Object documentCache, Object mutationQueue, Object overlayCache, Object indexManager, int kind) {}

    /**
     * Empty here: no overlays are rebuilt or saved.
     */
    public void recalculateOverlays(Map<?, ?> documents) {}
}

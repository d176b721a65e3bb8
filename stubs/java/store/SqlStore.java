// Stand-in for Cloud Firestore's SQLitePersistence (an obfuscated library class): queries,
// statements, transactions and the per-user caches.
package store;

import android.database.Cursor;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import users.UserId;

/**
 * No database stands behind this stub: queries, transactions and caches all come back null, and
 * execute runs nothing.
 */
public class SqlStore {
    /** Stand-in for SQLitePersistence.Query. */
    public interface Query {
        void forEachRow(RowConsumer consumer);

        Cursor startCursor();
    }

    /** Stand-in for Firestore's RemoteDocumentCache. */
    public interface DocumentCache {
        Map<Object, Object> getAll(Iterable<?> keys);
    }

    /** Stand-in for Firestore's MutationQueue. */
    public interface MutationQueue {
        List<Object> allBatches();
    }

    public DocumentCache documentCache;

    public Query query(String sql) { return null; }

    public void execute(String sql, Object... args) {}

    public Object runTransaction(String action, Supplier<?> operation) { return null; }

    public MutationQueue mutationQueue(UserId user, Object indexManager) { return null; }

    public Object indexManager(UserId user) { return null; }

    public Object overlayCache(UserId user) { return null; }
}

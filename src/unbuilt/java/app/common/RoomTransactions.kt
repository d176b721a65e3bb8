package app.common

import androidx.room.RoomDatabase
import androidx.room.TransactionElement
import androidx.sqlite.SQLiteConnection
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Compatibility mode keeps an inherited transaction's dispatcher; without one it uses the
 * transaction context only when inTransaction is true, and the scope's context otherwise; other
 * modes always use the scope's context.
 */
suspend fun databaseContext(db: RoomDatabase, inTransaction: Boolean): CoroutineContext {
    if (db.inCompatibilityMode()) {
        // An inherited transaction element routes the work back to the transaction's dispatcher.
        val transactionDispatcher = coroutineContext[TransactionElement]?.transactionDispatcher
        if (transactionDispatcher != null) {
            return db.coroutineScope.coroutineContext + transactionDispatcher
        }
        return if (inTransaction) db.transactionContext else db.coroutineScope.coroutineContext
    }
    return db.getCoroutineScope().coroutineContext
}

fun <R> runBlockingOnDatabase(
    db: RoomDatabase,
    isReadOnly: Boolean,
    inTransaction: Boolean,
    block: (SQLiteConnection) -> R,
): R {
    // This blocks the calling thread, so it is rejected on the main thread.
    db.assertNotMainThread()
    if (db.inCompatibilityMode() && !db.inTransaction() && db.suspendingTransactionId.get() != null) {
        throw IllegalStateException("Cannot access database on a different coroutine context inherited from a suspending transaction.")
    }
    // runBlocking holds this thread until the connection is released and block returns.
    return runBlocking {
        db.useConnection(isReadOnly) { transactor ->
            runOnTransactor(db, transactor, isReadOnly, inTransaction, block)
        }
    }
}

suspend fun <R> withTransaction(
    db: RoomDatabase,
    isReadOnly: Boolean,
    inTransaction: Boolean,
    block: (SQLiteConnection) -> R,
): R {
    if (db.inCompatibilityMode() && db.isOpenInternal && db.inTransaction()) {
        // Already inside a transaction: use the current connection without switching context
        return db.useConnection(isReadOnly) { transactor ->
            runOnTransactor(db, transactor, isReadOnly, inTransaction, block)
        }
    }
    // Outside an open transaction, the work switches to the database context before taking a
    // connection.
    val context = databaseContext(db, inTransaction)
    return withContext(context) {
        db.useConnection(isReadOnly) { transactor ->
            runOnTransactor(db, transactor, isReadOnly, inTransaction, block)
        }
    }
}

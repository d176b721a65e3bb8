package app.migration

import androidx.room.driver.SupportSQLiteConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Describes one schema step from startVersion to endVersion; a subclass has to override at least
 * one of the two migrate functions.
 */
abstract class Migration(
    @JvmField public val startVersion: Int,
    @JvmField public val endVersion: Int
) {

    /**
     * Override this function to execute the migration logic. This function is invoked when
     * the database is built with a SQLiteDriver.
     *
     * By default only connections that wrap a [SupportSQLiteDatabase] are handled, by passing
     * that database on to [migrate]; any other connection requires overriding this function.
     *
     * @param connection The connection that can be used to execute the migration.
     */
    public open fun migrate(connection: SQLiteConnection) {
        // A driver connection that wraps a support database reuses migrate(SupportSQLiteDatabase),
        // so one override covers both build modes.
        if (connection is SupportSQLiteConnection) {
            // Run the SQL against the database wrapped by the connection
            migrate(connection.db)
        } else {
            throw NotImplementedError(
                "Migration functionality with a provided SQLiteDriver requires overriding the migrate(SQLiteConnection) function."
            )
        }
    }

    /**
     * Override this function to execute the migration logic. This function is invoked when
     * the database is built without a SQLiteDriver.
     *
     * @param db The database instance.
     */
    public open fun migrate(db: SupportSQLiteDatabase) {
        // If neither function is overridden, a wrapped connection ends here too and fails with
        // this error.
        throw NotImplementedError(
            "Migration functionality with a SupportSQLiteDatabase (without a provided SQLiteDriver) requires overriding the migrate(SupportSQLiteDatabase) function."
        )
    }
}

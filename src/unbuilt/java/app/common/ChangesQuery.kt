/*
 * Returns SQLite changes(): the rows modified by the connection's most recent INSERT, UPDATE or
 * DELETE.
 */
package app.common

import androidx.sqlite.SQLiteConnection

fun getChangesCount(connection: SQLiteConnection): Int {
    return connection.prepare("SELECT changes()").use { stmt ->
        stmt.step()
        val changesCount = stmt.getLong(0).toInt()
        changesCount
    }
}

/*
 * Builds EnumEntries from an enum array, using an internal Kotlin class that the suppression makes
 * reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.common

import kotlin.enums.EnumEntries
import kotlin.enums.EnumEntriesList

fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> {
    return EnumEntriesList(entries)
}

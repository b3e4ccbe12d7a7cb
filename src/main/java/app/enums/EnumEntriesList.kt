/*
 * Presents an enum's entries as a read-only list. A provider fetches the array lazily, and the
 * result is cached in a volatile field. Because entries sit at their ordinal, contains and indexOf
 * check only that one slot instead of scanning. Serialization writes a proxy that holds the
 * entries array.
 */
package app.enums

import java.io.Serializable
import kotlin.enums.EnumEntriesSerializationProxy

internal class EnumEntriesList<T : Enum<T>>(private val entriesProvider: () -> Array<T>) :
    AbstractList<T>(), EnumEntries<T>, Serializable {

    @Volatile
    private var cachedEntries: Array<T>? = null

    /**
     * Racing first calls may each run the provider, and the last write is kept.
     */
    private fun entries(): Array<T> = cachedEntries
        ?: entriesProvider().also { cachedEntries = it }

    override val size: Int
        get() = entries().size

    override fun get(index: Int): T {
        val values = entries()
        if (index < 0 || index >= values.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${values.size}")
        }
        return values[index]
    }

    // An entry belongs to the list only if it sits at its own ordinal
    override fun contains(element: T): Boolean {
        return entries().getOrNull(element.ordinal) === element
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries().getOrNull(ordinal) !== element) -1 else ordinal
    }

    override fun lastIndexOf(element: T): Int = indexOf(element)

    private fun writeReplace(): Any {
        return EnumEntriesSerializationProxy(this.entries())
    }
}

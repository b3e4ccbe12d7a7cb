package app.enums

/**
 * Wraps the given [entries] in a read-only list of enum entries.
 */
public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> {
    // The list keeps this same array, so later writes to it show through.
    val list = EnumEntriesList { entries }
    // Reading the size caches the entries right away
    list.size
    return list
}

package ru.norledex.app.ui

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ResultsItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items, so callers pass only in-range
     * indices.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

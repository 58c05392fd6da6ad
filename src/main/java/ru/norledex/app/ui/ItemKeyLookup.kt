package ru.norledex.app.ui

internal class ItemKeyLookup<T>(
    private val lookup: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Indexes items, so an index outside its range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = lookup(items[index])
}
